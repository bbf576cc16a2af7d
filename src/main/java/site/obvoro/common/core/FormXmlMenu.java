package site.obvoro.common.core;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

import site.obvoro.common.admin.menus.MenuMetadata;

/**
 * 程序提供的菜单：带 @Webform 的各表单，以表单代码为键
 */
public class FormXmlMenu {

    public static Map<String, MenuMetadata> getItems() {
        ApplicationContext context = Application.init();
        Map<String, MenuMetadata> items = new TreeMap<>();
        for (String name : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(name);
            if (clazz.getAnnotation(Webform.class) != null)
                items.put(formId(name, clazz), new MenuMetadata(formId(name, clazz)));
        }
        return items;
    }

    /** 系统菜单表为每个带 @Webform 的表单登记一行（使用中，编号排在最后），已登记的不变；程序启动时执行 */
    public static void register() {
        ApplicationContext context = Application.getContext();
        for (String name : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(name);
            Webform webform = clazz.getAnnotation(Webform.class);
            Permission permission = clazz.getAnnotation(Permission.class);
            if (webform != null)
                MysqlQuery.execute("insert ignore into s_menus (Code_,Name_,Module_,ProcCode_,Group_,Status_,FormNo_)"
                        + " select ?,?,?,?,?,1,max(FormNo_)+1 from s_menus",
                        Arrays.asList(formId(name, clazz), webform.name(), webform.module(),
                                permission == null ? null : permission.value(), webform.group().name()));
        }
    }

    /** 表单代码：@Component 所给的名称，未给时为类名 */
    private static String formId(String beanName, Class<?> clazz) {
        return beanName.equals(Introspector.decapitalize(clazz.getSimpleName())) ? clazz.getSimpleName() : beanName;
    }
}
