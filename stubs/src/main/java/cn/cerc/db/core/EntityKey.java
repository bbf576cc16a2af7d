// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 实体的业务主键字段，EntityOne.open(handle, class, values...) 按此顺序取值 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    /** 首个字段为帐套代码：按其余字段的值查找时，以当前帐套补上 */
    boolean corpNo() default false;
}
