// Replacement of the cn.cerc web framework's class of the same name: the Spring context of the
// program, scanning site.obvoro and the framework replacement's beans.
package cn.cerc.mis.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Application {
    private static AnnotationConfigApplicationContext context;

    public static synchronized ApplicationContext init() {
        if (context == null)
            context = new AnnotationConfigApplicationContext("site.obvoro", "cn.cerc");
        return context;
    }

    public static ApplicationContext getContext() {
        return context;
    }
}
