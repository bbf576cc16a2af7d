// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 表单的模组、名称与菜单分组 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    String module();

    String name();

    MenuGroupEnum group();

    boolean autoHelper() default true;
}
