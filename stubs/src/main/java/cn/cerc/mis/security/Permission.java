// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 访问权限："guest" 所有人，"users" 已登录用户，"admin" 管理员，其它为权限代码 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Permission {
    String guest = "guest";
    String users = "users";
    String admin = "admin";

    String value() default users;
}
