// Replacement of the cn.cerc web framework's annotation of the same name: an entity field whose changes are written to the
// entity's history logger; the master field names the record in each log line.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface History {
    boolean master() default false;
}
