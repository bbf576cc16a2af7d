// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 最后修改人与日期 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LastModified {
    /** 主要负责人 */
    String main() default "";

    String name();

    String date();
}
