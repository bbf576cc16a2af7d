// Replacement of the cn.cerc web framework's class of the same name: a data field shown as a grid column or a form line.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIUrl;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private int width;
    private boolean showStar;
    private String shortName;
    private boolean readonly;
    private boolean hidden;
    private boolean autofocus;
    private String value;
    private String placeholder;
    private boolean required;
    private UIComponent mark;
    private String dialog;
    private String onclick;
    private String[] dialogFields = {};
    private BuildText buildText;
    private BuildUrl buildUrl;
    private String align;
    private int wordId;
    private String pattern;
    private String contentClass;

    /** 自定义显示内容 */
    @FunctionalInterface
    public interface BuildText {
        void outputText(DataRow record, HtmlWriter html);
    }

    /** 自定义链接 */
    @FunctionalInterface
    public interface BuildUrl {
        void buildUrl(DataRow record, UIUrl url);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
        this.shortName = name;
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    /** 栏位的 id，未设置时为其字段名（输入框的 id 与 name） */
    @Override
    public String getId() {
        String id = super.getId();
        return id != null ? id : field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** 表单行所说明的系统名词（FrmDocWordManage 中的名词ID），写为行的 data-word 属性 */
    public AbstractField setWordId(int wordId) {
        this.wordId = wordId;
        return this;
    }

    /** 表格单元的对齐：left、center、right */
    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public int getWidth() {
        return width;
    }

    /** 手机版中的简称，为空时不显示标题 */
    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** 标题前显示必填的星号 */
    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public String getShortName() {
        return shortName;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public AbstractField readonly() {
        return setReadonly(true);
    }

    /** 表单行另加的样式类 */
    public AbstractField setContentClass(String contentClass) {
        this.contentClass = contentClass;
        return this;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** 固定的值，有则代替记录中的值 */
    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    /** 输入内容须符合的正则表达式 */
    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** 所在表单当前记录中此字段的值，不在表单中时为空字符串 */
    public String getString() {
        for (UIComponent item = getOwner(); item != null; item = item.getOwner()) {
            if (item instanceof DataSource)
                return ((DataSource) item).current().getString(field);
        }
        return "";
    }

    /** 所在表单当前记录中此字段的逻辑值 */
    public boolean getBoolean() {
        DataRow record = current();
        return record != null && record.getBoolean(field);
    }

    /** 所在表单当前记录中此字段的值，为空时为 def */
    public String getString(String def) {
        String value = getString();
        return value.isEmpty() ? def : value;
    }

    /** 输入框为空时的提示 */
    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /** 表单行中输入框之后的说明 */
    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    /** 输入框旁的选择窗：页面脚本中的函数名，以字段名调用 */
    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    /** 点击输入框时执行的脚本 */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** 选择窗 dialog，选定后另写入 fields 各输入框 */
    public AbstractField setDialog(String dialog, String... fields) {
        this.dialog = dialog;
        this.dialogFields = fields;
        return this;
    }

    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    public BuildText getBuildText() {
        return buildText;
    }

    public AbstractField createUrl(BuildUrl buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    /** 所在表单或表格的当前记录 */
    public DataRow current() {
        for (UIComponent owner = getOwner(); owner != null; owner = owner.getOwner())
            if (owner instanceof DataSource)
                return ((DataSource) owner).current();
        return null;
    }

    /** 表格单元内容：先建链接（可能改变固定值），再取文字 */
    public void outputCell(HtmlWriter html, DataRow record) {
        String href = null;
        UIUrl url = null;
        if (buildUrl != null) {
            url = new UIUrl(null);
            buildUrl.buildUrl(record, url);
            if (url.getProperty("href") != null && !url.getProperty("href").toString().isEmpty())
                href = url.getProperty("href").toString();
        }
        String text = text(record);
        if (href != null) {
            url.setText(text);
            url.output(html);
        } else
            html.print(text);
    }

    /** 表单行的开始：行与其标题 */
    public void beginOutput(HtmlWriter html) {
        html.print("<div class=\"line%s\"><label for=\"%s\">%s</label>", contentClass != null ? " " + escape(contentClass) : "",
                escape(field), escape(name));
    }

    /** 表单行的结束 */
    public void endOutput(HtmlWriter html) {
        html.println("</div>");
    }

    /** 表单行：标题与输入框，隐藏字段只写隐藏输入框 */
    public void outputLine(HtmlWriter html, DataRow record) {
        if (record == null)
            record = new DataRow();
        String data = escape(value != null ? value : record.getString(field));
        if (hidden) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(field), escape(field), data);
            return;
        }
        html.print("<div class=\"line\"%s><label for=\"%s\">%s%s</label>", wordId > 0 ? " data-word=\"" + wordId + "\"" : "",
                escape(field), showStar ? "<font>*</font>" : "", escape(name));
        if (buildText != null) {
            html.print("<span class=\"text\">%s</span>", text(record));
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(field), escape(field), data);
        } else
            outputInput(html, record, data);
        if (dialog != null)
            html.print("<a class=\"dialog\" href=\"javascript:%s('%s')\">…</a>", escape(dialog),
                    escape(String.join("','", java.util.stream.Stream.concat(java.util.stream.Stream.of(field),
                            java.util.Arrays.stream(dialogFields)).toList())));
        if (mark != null)
            mark.output(html);
        html.println("</div>");
    }

    /** 表单行的输入框（data 为已转义的值）：默认为文字输入框，由子类改写 */
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(field), escape(field), data,
                inputAttributes());
    }

    /** 输入框共有的属性：提示、格式、只读、必填、自动聚焦 */
    protected String inputAttributes() {
        return (placeholder != null ? " placeholder=\"" + escape(placeholder) + "\"" : "")
                + (pattern != null ? " pattern=\"" + escape(pattern) + "\"" : "") + (readonly ? " readonly" : "")
                + (required ? " required" : "") + (autofocus ? " autofocus" : "")
                + (onclick != null ? " onclick=\"" + escape(onclick) + "\"" : "");
    }

    /** 在表格中由表格输出；否则作为表单行输出，取所在表单的当前记录 */
    @Override
    public void output(HtmlWriter html) {
        if (!(getOwner() instanceof DataGrid))
            outputLine(html, current());
    }

    /** 当前记录的表格单元文字 */
    public String getText() {
        DataRow record = current();
        return record == null ? "" : text(record);
    }

    /** 表格单元的文字：自定义内容，或固定值，或记录中的值 */
    private String text(DataRow record) {
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.outputText(record, html);
            return html.toString();
        }
        return escape(value != null ? value : display(record));
    }

    /** 记录中此字段显示的文字（未转义），子类可改写，如选项显示其名称 */
    protected String display(DataRow record) {
        return record.getString(field);
    }
}
