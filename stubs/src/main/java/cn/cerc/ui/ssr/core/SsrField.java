// Part of the replacement of the cn.cerc web framework's server-side blocks: a block that shows one
// field of the current record (text, number, flag, row number, link, check box or custom HTML),
// as a cell of a chunk's card, or as a column of a grid. The styles create it; a template set by
// text() replaces the block's own output, with ${_field}, ${_title}, ${_align} and ${_value}.
package cn.cerc.ui.ssr.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class SsrField extends SsrBlock {

    /** 字段的种类 */
    public enum Kind {
        文本, 数值, 逻辑, 日期, 序号, 操作, 勾选, 人员, 自定义, 隐藏, 日期范围, 代码名称, 搜索, 提交, 页签;
    }

    private final Kind kind;
    private String title;
    private String field;
    private int width;
    private String align;
    private String formatStyle;
    private String trueText = "是";
    private String falseText = "否";
    private Supplier<String> custom;
    private boolean hideTitle;
    private boolean row;
    private String nameField;
    private int it;
    private String field2;
    private String placeholder;
    private boolean required;
    private boolean autofocus;
    private boolean readonly;
    private String maxRecord;
    private String[] dialog;

    public SsrField(Kind kind, String title, String field) {
        this.kind = kind;
        this.title = title;
        this.field = field;
        id(title);
    }

    public Kind kind() {
        return kind;
    }

    public String title() {
        return title;
    }

    public SsrField title(String title) {
        this.title = title;
        return this;
    }

    public String field() {
        return field;
    }

    /** 字段；"代码,名称" 为一对字段：代码为本字段，名称为 nameField */
    public SsrField field(String field) {
        String[] pair = field == null ? new String[] { null } : field.split(",", 2);
        this.field = pair[0];
        if (pair.length > 1)
            this.nameField = pair[1];
        return this;
    }

    public int width() {
        return width;
    }

    public SsrField width(int width) {
        this.width = width;
        return this;
    }

    public String align() {
        return align;
    }

    public SsrField align(String align) {
        this.align = align;
        return this;
    }

    public SsrField align(AlginEnum align) {
        return align(align.name());
    }

    /** 数值的显示格式，如 0.00 */
    public SsrField formatStyle(String formatStyle) {
        this.formatStyle = formatStyle;
        return this;
    }

    /** 值的链接，于输出每笔记录时取得 */
    public SsrField url(Supplier<String> url) {
        onCallback("url", url);
        return this;
    }

    /** 于窗口 target 打开的链接 */
    public SsrField url(String target, Supplier<String> url) {
        option("_target", target);
        return url(url);
    }

    /** 逻辑值为真时的显示 */
    public SsrField trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public SsrField falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    /** 自定义的显示内容（HTML），于输出每笔记录时取得 */
    public SsrField custom(Supplier<String> custom) {
        this.custom = custom;
        return this;
    }

    public SsrField hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    /** 独占一行显示 */
    public SsrField row() {
        this.row = true;
        return this;
    }

    public String nameField() {
        return nameField;
    }

    /** 人员字段中存放姓名的字段，代码名称字段中存放名称的字段 */
    public SsrField nameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    /** 第二个字段：日期范围的截止字段，搜索页签的查询字段 */
    public String field2() {
        return field2;
    }

    public SsrField field2(String field2) {
        this.field2 = field2;
        return this;
    }

    public String placeholder() {
        return placeholder;
    }

    public SsrField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public boolean required() {
        return required;
    }

    public SsrField required(boolean required) {
        this.required = required;
        return this;
    }

    public boolean autofocus() {
        return autofocus;
    }

    public SsrField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public SsrField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** 搜索框旁的最大笔数字段 */
    public String maxRecord() {
        return maxRecord;
    }

    public SsrField maxRecord(String maxRecord) {
        this.maxRecord = maxRecord;
        return this;
    }

    /** 输入值须符合的正则 */
    public SsrField patten(String pattern) {
        return option("pattern", pattern);
    }

    public SsrField pattern(String pattern) {
        return option("pattern", pattern);
    }

    /** 选择代码的对话框（页面脚本的函数名与参数） */
    public String[] dialog() {
        return dialog;
    }

    public SsrField dialog(String... dialog) {
        this.dialog = dialog;
        return this;
    }

    @Override
    public SsrField id(String id) {
        super.id(id);
        return this;
    }

    @Override
    public SsrField text(String text) {
        super.text(text);
        return this;
    }

    @Override
    public SsrField option(String key, String value) {
        super.option(key, value);
        return this;
    }

    @Override
    public SsrField toMap(Map<String, String> items) {
        super.toMap(items);
        return this;
    }

    @Override
    public SsrField toMap(String key, String value) {
        super.toMap(key, value);
        return this;
    }

    @Override
    public SsrField toList(Object... items) {
        super.toList(items);
        return this;
    }

    @Override
    public SsrField toList(List<?> items) {
        super.toList(items);
        return this;
    }

    @Override
    public SsrField strict(boolean strict) {
        super.strict(strict);
        return this;
    }

    @Override
    public SsrField display(int display) {
        super.display(display);
        return this;
    }

    /** 所在容器当前记录的序号 */
    public void it(int it) {
        this.it = it;
    }

    /** 当前记录的显示值（HTML） */
    public String value() {
        beforeHtml();
        DataRow record = currentRow();
        String html;
        if (kind == Kind.勾选) {
            String value = custom != null ? custom.get() : record == null ? "" : record.getString(field2);
            html = String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\">%d", UIComponent.escape(field),
                    UIComponent.escape(value), it);
        } else if (custom != null)
            html = custom.get();
        else if (kind == Kind.序号)
            html = String.valueOf(it);
        else if (kind == Kind.操作)
            html = text() != null ? render(text(), new HashMap<>()) : "内容";
        else {
            String value = record == null || field == null ? "" : record.getString(field);
            if (kind == Kind.人员 && nameField != null && record != null && record.hasValue(nameField))
                value = record.getString(nameField);
            if (!map().isEmpty())
                value = map().getOrDefault(value, value);
            else if (!list().isEmpty()) {
                try {
                    int index = Integer.parseInt(value);
                    if (index >= 0 && index < list().size())
                        value = list().get(index);
                } catch (NumberFormatException e) {
                    // 非序号的值原样显示
                }
            } else if (kind == Kind.逻辑 && record != null)
                value = record.getBoolean(field) ? trueText : falseText;
            else if (formatStyle != null && !value.isEmpty() && record != null)
                value = new DecimalFormat(formatStyle).format(record.getDouble(field));
            html = UIComponent.escape(value);
        }
        Supplier<String> url = callback("url");
        if (url != null) {
            String href = url.get();
            if (href != null && !href.isEmpty()) {
                String target = option("_target");
                html = String.format("<a href=\"%s\"%s>%s</a>", UIComponent.escape(href),
                        target != null ? " target=\"" + UIComponent.escape(target) + "\"" : "", html);
            }
        }
        return html;
    }

    /** 模板中可用的本字段的值 */
    protected Map<String, String> vars() {
        Map<String, String> vars = new HashMap<>();
        vars.put("_field", field == null ? "" : field);
        vars.put("_title", title == null ? "" : title);
        vars.put("_align", align == null ? "" : align);
        return vars;
    }

    /** 作为表格的一格输出 */
    public String cell() {
        if (text() != null && kind != Kind.操作) {
            Map<String, String> vars = vars();
            vars.put("_value", value());
            return render(text(), vars);
        }
        return String.format("<td%s%s>%s</td>", align != null ? " align=\"" + align + "\"" : "",
                field != null ? " role=\"" + UIComponent.escape(field) + "\"" : "", value());
    }

    /** 作为区块中的一格输出：标题与值 */
    @Override
    public String html() {
        if (text() != null && kind != Kind.操作) {
            Map<String, String> vars = vars();
            vars.put("_value", value());
            return render(text(), vars);
        }
        StringBuilder html = new StringBuilder();
        html.append(row ? "<div class=\"row\"" : "<span");
        if (field != null)
            html.append(" role=\"").append(UIComponent.escape(field)).append("\"");
        html.append(">");
        if (!hideTitle && title != null && !title.isEmpty() && kind != Kind.序号 && kind != Kind.操作)
            html.append("<label>").append(UIComponent.escape(title)).append("</label>");
        html.append("<em>").append(value()).append("</em>");
        html.append(row ? "</div>" : "</span>");
        return html.toString();
    }
}
