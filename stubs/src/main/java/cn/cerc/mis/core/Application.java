// Replacement of the cn.cerc web framework's class of the same name: the Spring context of the
// program, scanning site.obvoro and the framework replacement's beans.
package cn.cerc.mis.core;

import java.beans.Introspector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Application {
    private static AnnotationConfigApplicationContext context;

    public static synchronized ApplicationContext init() {
        if (context == null)
            context = new AnnotationConfigApplicationContext("site.obvoro", "cn.cerc");
        return context;
    }

    /** 以 id（类名，或 bean 名称）注册的 bean 名称：先按 id，再按其首字母小写；无则为 null */
    public static String beanName(String id) {
        for (String name : new String[] { id, Introspector.decapitalize(id) }) {
            if (!name.isEmpty() && context != null && context.containsBean(name))
                return name;
        }
        return null;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    /** 类型为 clazz 的 bean（handle 为调用者，原型 bean 每次为新的实例） */
    public static <T> T getBean(cn.cerc.db.core.IHandle handle, Class<T> clazz) {
        T bean = getBean(clazz);
        // 服务交给服务：以调用者的会话执行，输入输出为新的数据集
        if (bean instanceof CustomService)
            ((CustomService) bean).init(handle, new cn.cerc.db.core.DataSet(), new cn.cerc.db.core.DataSet());
        // 页面交给页面：带上调用者的请求、应答、会话与终端
        if (bean instanceof AbstractForm && handle instanceof AbstractForm) {
            AbstractForm form = (AbstractForm) bean, owner = (AbstractForm) handle;
            form.setRequest(owner.getRequest());
            form.setResponse(owner.getResponse());
            form.setSession(owner.getSession());
            form.setClient(owner.getClient());
        }
        return bean;
    }

    public static ISystemTable getSystemTable() {
        return getBean(ISystemTable.class);
    }

    public static ApplicationContext getContext() {
        return context;
    }
}
