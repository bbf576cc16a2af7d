// Replacement of the cn.cerc web framework's class of the same name: makes the lines of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField.Kind;

public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(Kind.文本, title, field);
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(Kind.数值, title, field);
    }

    public FormStringField getBoolean(String title, String field) {
        return new FormStringField(Kind.逻辑, title, field);
    }

    public FormStringField getDate(String title, String field) {
        return new FormStringField(Kind.日期, title, field).setKind(DatetimeKindEnum.Date);
    }

    public FormStringField getDatetime(String title, String field) {
        return new FormStringField(Kind.日期, title, field).setKind(DatetimeKindEnum.Datetime);
    }

    /** 起止日期：两个输入框 */
    public FormStringField getDateRange(String title, String fieldFrom, String fieldTo) {
        FormStringField result = new FormStringField(Kind.日期范围, title, fieldFrom);
        result.field2(fieldTo);
        return result;
    }

    /** 代码输入框，旁有选择代码的对话框 */
    public FormStringField getCodeName(String title, String field, String... dialog) {
        FormStringField result = new FormStringField(Kind.代码名称, title, field);
        result.dialog(dialog);
        return result;
    }

    public FormStringField getHiddenField(String title, String field) {
        return new FormStringField(Kind.隐藏, title, field);
    }

    /** 查询框与查询按钮 */
    public FormStringField getSearchTextButton() {
        FormStringField result = new FormStringField(Kind.搜索, "", "SearchText_");
        result.id("查询");
        return result;
    }

    public FormStringField getSubmitButton() {
        FormStringField result = new FormStringField(Kind.提交, "", null);
        result.id("提交");
        return result;
    }
}
