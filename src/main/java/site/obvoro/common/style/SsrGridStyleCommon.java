/*
 * Builds grid columns whose cells are custom HTML, supplied as each row is output; the second
 * overload builds the same column and then sets its alignment.
 */
package site.obvoro.common.style;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.SsrField.Kind;

import java.util.function.Supplier;

/**
 * 表格（VuiGrid）的通用样式：内容于输出每行时自定义
 */
public class SsrGridStyleCommon {

    /** 宽 width 的一列，内容（HTML）由 html 取得 */
    public SsrField getCustomString(String title, String field, Supplier<String> html, int width) {
        return new SsrField(Kind.自定义, title, field).custom(html).width(width);
    }

    public SsrField getCustomString(String title, String field, Supplier<String> html, int width, String align) {
        return getCustomString(title, field, html, width).align(align);
    }
}
