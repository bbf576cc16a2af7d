// Replacement of the cn.cerc web framework's class of the same name: makes the columns of a VuiGrid;
// a width is the column's share of the table.
package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.SsrField.Kind;

public class SsrGridStyleDefault {

    /** 序号 */
    public SsrField getIt() {
        return getIt("序", 2);
    }

    public SsrField getIt(String title, int width) {
        return new SsrField(Kind.序号, title, null).width(width).align("center");
    }

    public SsrField getString(String title, String field, int width) {
        return new SsrField(Kind.文本, title, field).width(width);
    }

    public SsrField getString(String title, String field, int width, String align) {
        return getString(title, field, width).align(align);
    }

    public SsrField getNumber(String title, String field, int width) {
        return new SsrField(Kind.数值, title, field).width(width).align("right");
    }

    /** 操作列，链接由 onCallback("url", ...) 给出 */
    public SsrField getOpera(int width) {
        return new SsrField(Kind.操作, "操作", null).width(width).align("center");
    }

    public SsrField getBoolean(String title, String field, int width) {
        return new SsrField(Kind.逻辑, title, field).width(width).align("center");
    }
}
