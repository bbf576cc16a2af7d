// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 表单（或其方法）作为另一表单（parent）的子菜单时的次序与名称 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Submenu {
    int order();

    String parent();

    String subname();
}
