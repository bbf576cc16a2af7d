// Replacement of the cn.cerc web framework's annotation of the same name.
package cn.cerc.ui.ssr.page;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 插件适用的页面：页面 id（FormId.funcId）须完全匹配其一正则 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VuiMatches {
    String[] value();
}
