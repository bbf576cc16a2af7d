// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 服务执行前检查 dataIn 表头的字段 value 不为空，否则以 message（%s 为 name，name 为空时为字段名）拒绝 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
@Repeatable(DataValidates.class)
public @interface DataValidate {
    String value();

    String name() default "";

    String message() default "%s 不允许为空";
}
