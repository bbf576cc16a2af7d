// Replacement of the cn.cerc web framework's class of the same name: an HTML form of blocks (inputs
// made by its style, or text templates) over one data row. readAll takes the submitted values
// into the row and keeps them in the form's buffer, or, when nothing was submitted, takes the row
// back from the buffer. A form made from a class and an id reads its blocks from the template file
// ClassName.id.html beside the class, each block starting with a line ${define name}.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrTemplate;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VuiForm extends UIComponent {
    private static final Pattern INPUT_NAME = Pattern.compile("name=[\"']([^\"'$]+)[\"']");
    private static final Pattern CHECKBOX_NAME = Pattern.compile("<input(?=[^>]*type=[\"']checkbox[\"'])[^>]*name=[\"']([^\"'$]+)[\"']");
    private final SsrTemplate template;
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private String action;
    private String templateId;
    private boolean strict = true;
    private List<String> columns;
    private final List<SsrBlock> added = new ArrayList<>();

    public VuiForm(UIComponent owner) {
        super(owner);
        this.template = new SsrTemplate();
    }

    public VuiForm(UIComponent owner, Class<?> clazz, String id) {
        super(owner);
        this.template = new SsrTemplate(clazz, id);
        this.templateId = clazz.getSimpleName() + "_" + id;
        for (SsrBlock block : template.blocks())
            block.rowSource(() -> dataRow);
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public SsrTemplate template() {
        return template;
    }

    /** 加入一个块，返回它以便继续设置 */
    public SsrBlock addBlock(ISupplierBlock block) {
        SsrBlock item = (SsrBlock) block;
        item.rowSource(() -> dataRow);
        if (!strict)
            item.strict(false);
        template.add(item);
        added.add(item);
        if (columns != null && item.id() != null && !columns.contains(item.id()))
            columns.add(item.id());
        return item;
    }

    /** 输出名为 id 的块；一经调用，表单只输出由此选定或由 addBlock 加入的块 */
    public VuiForm addColumn(String id) {
        if (columns == null) {
            columns = new ArrayList<>();
            for (SsrBlock block : added)
                columns.add(block.id());
        }
        if (!columns.contains(id))
            columns.add(id);
        return this;
    }

    /** 块 id 输出之前调用 onGetHtml */
    public VuiForm onGetHtml(String id, Consumer<SsrBlock> onGetHtml) {
        template.get(id).ifPresent(block -> ((SsrBlock) block).onGetHtml(onGetHtml));
        return this;
    }

    /** 加入一个以模板 text 输出、名为 id 的块 */
    public SsrBlock addBlock(String id, String text) {
        return addBlock(new SsrBlock(id, text));
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public String action() {
        return action;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm strict(boolean strict) {
        this.strict = strict;
        for (SsrBlock block : template.blocks())
            block.strict(strict);
        return this;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** 载入页面 form 的显示设置：手机上可选显示的块默认收起 */
    public VuiForm loadConfig(IForm form) {
        if (form.getClient() != null && form.getClient().isPhone()) {
            for (SsrBlock block : template.blocks())
                if (block.display() == 1)
                    block.display(2);
        }
        return this;
    }

    /** 各块由请求取回的字段 */
    private List<String> fields(SsrBlock block) {
        List<String> fields = new ArrayList<>();
        if (block instanceof FormStringField)
            fields.addAll(((FormStringField) block).fields());
        else if (block.text() != null)
            fields.addAll(names(INPUT_NAME, block.text()));
        return fields;
    }

    /** 文字块 text 中 pattern 找到的输入框名称（如勾选框：浏览器不送出未勾选者） */
    private static List<String> names(Pattern pattern, String text) {
        List<String> names = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find())
            names.add(matcher.group(1));
        return names;
    }

    /**
     * 读取请求：若提交了 submitNames 中任一按钮，将各块的值写入数据行与缓存（未送出的勾选框为空值，即未勾选）并返回 true；
     * 否则请求中带有的值写入数据行，其余由缓存取回，返回 false
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        boolean submitted = false;
        for (String name : submitNames)
            if (request.getParameter(name) != null)
                submitted = true;
        for (SsrBlock block : template.blocks()) {
            for (String field : fields(block)) {
                if (block instanceof FormStringField) {
                    DataRow one = new DataRow();
                    ((FormStringField) block).read(request, one, submitted);
                    if (one.has(field))
                        dataRow.setValue(field, one.getValue(field));
                } else if (request.getParameter(field) != null)
                    dataRow.setValue(field, request.getParameter(field));
                else if (submitted && names(CHECKBOX_NAME, block.text()).contains(field))
                    dataRow.setValue(field, "");
                if (buffer != null) {
                    if (submitted && dataRow.has(field))
                        buffer.setValue(field, dataRow.getValue(field));
                    else if (!submitted && request.getParameter(field) == null) {
                        String value = buffer.getString(field);
                        if (!value.isEmpty())
                            dataRow.setValue(field, value);
                    }
                }
            }
        }
        return submitted;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\"");
        if (action != null)
            html.print(" action=\"%s\"", escape(action));
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        if (templateId != null)
            html.print(" data-template=\"%s\"", escape(templateId));
        html.println(" class=\"vuiForm\">");
        html.println("<ul>");
        for (SsrBlock block : template.blocks())
            if (columns == null || added.contains(block) || columns.contains(block.id()))
                html.println(block.html());
        html.println("</ul>");
        for (UIComponent child : this)
            child.output(html);
        html.println("</form>");
    }
}
