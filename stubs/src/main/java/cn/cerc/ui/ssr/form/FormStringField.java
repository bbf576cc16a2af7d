// Replacement of the cn.cerc web framework's class of the same name: a line of a VuiForm, its title
// and input (text, choice list, check box, hidden, date range, code with its dialog, search box,
// tabs or submit button), filled from the form's data row and read back from the request.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormStringField extends SsrField {
    private DatetimeKindEnum datetimeKind;
    private boolean searchButton;

    public FormStringField(Kind kind, String title, String field) {
        super(kind, title, field);
    }

    public FormStringField setKind(DatetimeKindEnum datetimeKind) {
        this.datetimeKind = datetimeKind;
        return this;
    }

    public DatetimeKindEnum getKind() {
        return datetimeKind;
    }

    /** 输入框后接查询按钮 */
    public FormStringField searchButton(boolean searchButton) {
        this.searchButton = searchButton;
        return this;
    }

    /** 由请求取回的字段 */
    public List<String> fields() {
        List<String> fields = new ArrayList<>();
        if (field() != null && kind() != Kind.提交)
            fields.add(field());
        if (field2() != null)
            fields.add(field2());
        if (kind() == Kind.代码名称 && nameField() != null)
            fields.add(nameField());
        if (maxRecord() != null)
            fields.add(maxRecord());
        return fields;
    }

    /** 将请求中本行的值写入 row；submitted 为真时，未勾选（未送出）的勾选框记为空值，不作为条件 */
    public void read(HttpServletRequest request, DataRow row, boolean submitted) {
        for (String name : fields()) {
            String value = request.getParameter(name);
            if (kind() == Kind.逻辑 && name.equals(field())) {
                if (value != null)
                    row.setValue(name, !"false".equals(value) && !"0".equals(value));
                else if (submitted)
                    row.setValue(name, "");
            } else if (value != null)
                row.setValue(name, value);
        }
    }

    @Override
    public String html() {
        if (text() != null)
            return super.html();
        beforeHtml();
        DataRow row = currentRow();
        String field = field();
        Object data = row == null || field == null ? null : row.getValue(field);
        // 枚举值以其序号作为输入框与选项的值
        String value = data instanceof Enum<?> ? String.valueOf(((Enum<?>) data).ordinal()) : data == null ? "" : row.getString(field);
        StringBuilder html = new StringBuilder();
        if (kind() == Kind.隐藏) {
            input(html, "hidden", field, value);
            return html.toString();
        }
        html.append("<li role=\"").append(field == null ? "" : esc(field)).append("\"");
        if (display() == 2)
            html.append(" class=\"hidden\" style=\"display:none\"");
        html.append(">");
        if (kind() != Kind.提交 && title() != null && !title().isEmpty())
            html.append(String.format("<label for=\"%s\">%s</label>", esc(field), esc(title())));
        switch (kind()) {
        case 逻辑:
            html.append(String.format("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s>", esc(field),
                    esc(field), row != null && row.getBoolean(field) ? " checked" : "", readonly() ? " disabled" : ""));
            break;
        case 日期范围:
            input(html, "text", field, value);
            html.append("<span>-</span>");
            input(html, "text", field2(), row == null ? "" : row.getString(field2()));
            break;
        case 页签:
            html.append("<nav class=\"tabs\">");
            // 表单中名为 submit 的按钮遮住了表单的 submit 方法，故调用其原型上的方法
            for (Map.Entry<String, String> item : map().entrySet())
                html.append(String.format(
                        "<label%s><input type=\"radio\" name=\"%s\" value=\"%s\"%s onchange=\"HTMLFormElement.prototype.submit.call(this.form)\">%s</label>",
                        item.getKey().equals(value) ? " class=\"checked\"" : "", esc(field), esc(item.getKey()),
                        item.getKey().equals(value) ? " checked" : "", esc(item.getValue())));
            html.append("</nav>");
            if (field2() != null)
                input(html, "text", field2(), row == null ? "" : row.getString(field2()));
            break;
        case 提交:
            button(html, title() == null || title().isEmpty() ? "确定" : title());
            break;
        default:
            if (!map().isEmpty() || !list().isEmpty())
                select(html, field, value);
            else
                input(html, kind() == Kind.数值 ? "number" : "text", field, value);
            if (kind() == Kind.代码名称 && nameField() != null)
                input(html, "text", nameField(), row == null ? "" : row.getString(nameField()));
            if (dialog() != null && dialog().length > 0)
                html.append(String.format("<span role=\"dialog\" data-dialog=\"%s\">…</span>",
                        esc(String.join(",", dialog()))));
        }
        if (kind() == Kind.搜索 || searchButton)
            button(html, "查询");
        html.append("</li>");
        return html.toString();
    }

    private void input(StringBuilder html, String type, String name, String value) {
        html.append(String.format("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", type, esc(name), esc(name), esc(value)));
        if (!type.equals("hidden")) {
            if (placeholder() != null)
                html.append(" placeholder=\"").append(esc(placeholder())).append("\"");
            if (option("pattern") != null)
                html.append(" pattern=\"").append(esc(option("pattern"))).append("\"");
            html.append(readonly() ? " readonly" : "").append(required() ? " required" : "")
                    .append(autofocus() ? " autofocus" : "");
        }
        html.append(">");
    }

    private void select(StringBuilder html, String name, String value) {
        html.append(String.format("<select id=\"%s\" name=\"%s\"%s>", esc(name), esc(name), readonly() ? " disabled" : ""));
        if (!map().isEmpty())
            for (Map.Entry<String, String> item : map().entrySet())
                html.append(String.format("<option value=\"%s\"%s>%s</option>", esc(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", esc(item.getValue())));
        else
            for (int i = 0; i < list().size(); i++)
                html.append(String.format("<option value=\"%d\"%s>%s</option>", i,
                        String.valueOf(i).equals(value) ? " selected" : "", esc(list().get(i))));
        html.append("</select>");
    }

    private void button(StringBuilder html, String caption) {
        DataRow row = currentRow();
        if (maxRecord() != null)
            html.append(String.format("<input type=\"number\" name=\"%s\" value=\"%s\">", esc(maxRecord()),
                    esc(row == null ? "" : row.getString(maxRecord()))));
        html.append(String.format("<button type=\"submit\" name=\"submit\" value=\"submit\">%s</button>", esc(caption)));
    }

    private static String esc(String text) {
        return text == null ? "" : UIComponent.escape(text);
    }
}
