// Replacement of the cn.cerc web framework's class of the same name: makes the blocks of a VuiChunk's
// card; the ...2 and Row... forms differ only in layout (a Row block takes a whole line).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.SsrField.Kind;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** 序号 */
    public SsrField getIt() {
        return new SsrField(Kind.序号, "序", null);
    }

    public SsrField getString(String title, String field) {
        return new SsrField(Kind.文本, title, field);
    }

    public SsrField getString2(String title, String field) {
        return new SsrField(Kind.文本, title, field);
    }

    public SsrField getRowString2(String title, String field) {
        return new SsrField(Kind.文本, title, field).row();
    }

    public SsrField getNumber(String title, String field) {
        return new SsrField(Kind.数值, title, field);
    }

    public SsrField getRowNumber(String title, String field) {
        return new SsrField(Kind.数值, title, field).row();
    }

    public SsrField getBoolean(String title, String field) {
        return new SsrField(Kind.逻辑, title, field);
    }

    public SsrField getRowBoolean(String title, String field) {
        return new SsrField(Kind.逻辑, title, field).row();
    }

    /** 操作链接，链接于输出每笔记录时取得 */
    public SsrField getOpera(Supplier<String> url) {
        return new SsrField(Kind.操作, "操作", null).url(url);
    }

    /** 名为 name 的勾选框，值取自字段 field，后接序号 */
    public SsrField getCheckboxIt(String name, String field) {
        return new SsrField(Kind.勾选, "", name).field2(field);
    }

    /** 名为 name 的勾选框，值于输出每笔记录时取得，后接序号 */
    public SsrField getCheckboxIt(String name, Supplier<String> value) {
        return new SsrField(Kind.勾选, "", name).custom(value);
    }
}
