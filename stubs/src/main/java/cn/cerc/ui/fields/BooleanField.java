// Replacement of the cn.cerc web framework's class of the same name: a check box, ticked when the
// record's value or the value given with setValue is true; as a browser does, a posted form sends
// it (as 1) only when ticked.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.function.Supplier;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";
    private boolean allowCheckedAll;
    private Supplier<String> customValue;
    private String boxText;

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    /** 表格中为真、为假时显示的文字 */
    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    public BooleanField setTrueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public BooleanField setFalseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    /** 表格标题中加一个全选的勾选框 */
    public BooleanField allowCheckedAll(boolean allowCheckedAll) {
        this.allowCheckedAll = allowCheckedAll;
        return this;
    }

    public boolean isAllowCheckedAll() {
        return allowCheckedAll;
    }

    /** 表格中为勾选框，勾选时提交此值（于输出每笔记录时取得） */
    public BooleanField setCustomValue(Supplier<String> customValue) {
        this.customValue = customValue;
        return this;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        if (customValue == null) {
            super.outputCell(html, record);
            return;
        }
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", escape(getField()), escape(customValue.get()));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        // 记录中此字段为真，或 setValue 给的值为真（true、1）时勾选；勾选时送出 1
        boolean checked = record.getBoolean(getField()) || DataRow.of(getField(), getValue()).getBoolean(getField());
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s>", escape(getField()), escape(getField()),
                checked ? " checked" : "", inputAttributes().replace(" readonly", " disabled"));
        if (boxText != null)
            html.print("<span>%s</span>", escape(boxText));
    }

    /** 此栏位在所在表单当前记录中的值，由其 setValue 设置（如新增时的默认值） */
    public Value value() {
        return value -> current().setValue(getField(), value);
    }

    public interface Value {
        void setValue(boolean value);
    }

    /** 表单中复选框之后的说明文字 */
    public BooleanField setName(String boxText) {
        this.boxText = boxText;
        return this;
    }

    @Override
    protected String display(DataRow record) {
        return record.getBoolean(getField()) ? trueText : falseText;
    }
}
