/*
 * Renders a status picker in which a hidden input holds the current value and one span per option
 * marks the option whose key equals the current text as selected. Options come from copyValues,
 * either as a key-to-label map or as enum constants keyed by their ordinal. A remark textarea
 * follows the options.
 */
package site.obvoro.admin.issue.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import java.util.LinkedHashMap;
import java.util.Map;

public class IssueStatusField extends AbstractField {
    private String applyNo;
    /**
     * Insertion-ordered, so options render in the order they were copied; a later duplicate key
     * replaces the label but keeps its first position.
     */
    private final Map<String, String> items = new LinkedHashMap<>();

    public IssueStatusField(UIComponent owner, String name, String field, String applyNo) {
        super(owner, name, field);
        this.applyNo = applyNo;
        this.setContentClass("statusBox");
    }

    public IssueStatusField copyValues(Map<String, String> values) {
        for (var key : values.keySet()) {
            this.items.put(key, values.get(key));
        }
        return this;
    }

    public IssueStatusField copyValues(Enum<?>[] values) {
        for (var item : values) {
            // For example, the third constant becomes key 2, with its name as the label.
            this.items.put(String.valueOf(item.ordinal()), item.name());
        }
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        this.beginOutput(html);
        var curValue = this.getText();
        var fieldKey = this.getId();
        html.print("<input type='hidden' name=\"%s\" value=\"%s\"/>", fieldKey, curValue);
        this.endOutput(html);
    }

    @Override
    public void endOutput(HtmlWriter html) {
        super.endOutput(html);
        var curValue = this.getText();
        for (var key : this.items.keySet()) {
            var value = this.items.get(key);
            html.print("<span");
            if (key.equals(curValue)) {
                html.print(" class='statusBtn default selected'");
            } else {
                html.print(" class='statusBtn'");
            }
            // The key is written unquoted, so ordinal keys reach showStatusRemark as numbers.
            html.print(" onclick='showStatusRemark(this, %s);'", key);
            html.print(">");
            html.println(String.format("%s</span>", value));
        }

        html.print("<span class='textareaBox'>");
        html.print("<div>");
        html.print("<label>备注</label>");
        // The textarea name appends remark_ to the field, so a field status_ gives status_remark_.
        html.print("<textarea name='%sremark_'></textarea>", getField());
        html.print("</div>");
        html.print("</span>");
    }

}
