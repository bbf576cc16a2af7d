/*
 * Shared base for template-driven pages. The constructor checks permission, derives funcId from
 * the request path, loads the template FormId.funcId, and records the table and the map from
 * column to parameter. It also prepares a UICustomPage with a VuiForm that posts back to the same
 * funcId. Subclasses then build their result in getPage from readColumns, columns and table.
 * message passes one-time text across a redirect through a buffer kept per user and per form.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.page.VuiEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.obvoro.common.core.BufferType;

/**
 * 由页面设置生成的页面（表单 FormId 的 funcId）：设置是表单类旁的模板 FormId.funcId.html，其中名为 table 的块是页面所用的表，
 * 名以 _ 结尾的块是该表同名栏位的输入（块中第一个 input、select 或 textarea 的 name 为其请求参数），其余的块（按钮、说明）照样输出
 */
abstract class VuiPageEnvironment extends VuiEnvironment {
    /**
     * Captures the quoted name attribute of the first input, select or textarea; a name that
     * contains $ or a quote does not match.
     */
    private static final Pattern INPUT_NAME = Pattern.compile("<(?:input|select|textarea)[^>]*\\sname=[\"']([^\"'$]+)[\"']");
    protected final CustomForm form;
    protected final String funcId;
    protected final UICustomPage page;
    protected final VuiForm vuiForm;
    protected final String table;
    /** 栏位与其请求参数 */
    protected final Map<String, String> columns = new LinkedHashMap<>();

    protected VuiPageEnvironment(CustomForm form) throws PassportCheckException {
        this(form, funcId(form));
    }

    private VuiPageEnvironment(CustomForm form, String funcId) throws PassportCheckException {
        super(form, form.getId() + "." + funcId);
        // Permission is checked before the template is read, so a user without access gets
        // PassportCheckException and nothing is built.
        if (!SecurityPolice.check(form, form.getClass()))
            throw new PassportCheckException(String.format("您没有 %s 的使用权限", form.getName()));
        this.form = form;
        this.funcId = funcId;
        this.page = new UICustomPage(form);
        page.getHeader().setPageTitle(form.getName());
        this.vuiForm = new VuiForm(page.getContent(), form.getClass(), funcId);
        vuiForm.strict(false);
        vuiForm.action(form.getId() + "." + funcId);
        String table = "";
        for (SsrBlock block : vuiForm.template().blocks()) {
            if ("table".equals(block.id()))
                table = block.text().trim();
            else {
                // Every block other than table becomes a form column, so buttons and notes render
                // too. Only ids that end in _ and contain a matching tag are stored as data
                // columns.
                vuiForm.addColumn(block.id());
                Matcher matcher = INPUT_NAME.matcher(block.text());
                if (block.id().endsWith("_") && matcher.find())
                    columns.put(block.id(), matcher.group(1));
            }
        }
        // The table must be a single word of letters, digits or underscores, since it is placed
        // directly into SQL text; a missing or empty table block fails here.
        if (!table.matches("\\w+"))
            throw new IllegalStateException("页面设置缺少表名：" + form.getId() + "." + funcId);
        this.table = table;
    }

    private static String funcId(CustomForm form) {
        String path = Utils.isEmpty(form.getRequest().getPathInfo()) ? "" : form.getRequest().getPathInfo();
        // Only a dot after the last slash counts: /forms/FrmX.append gives append, while
        // /forms/FrmX or an empty path gives execute.
        int point = path.indexOf('.', path.lastIndexOf('/') + 1);
        return point > 0 ? path.substring(point + 1) : "execute";
    }

    /** 请求中各栏位的值 */
    protected DataRow readColumns() {
        DataRow row = new DataRow();
        // A missing or empty parameter becomes "", and any other value is trimmed.
        columns.forEach((column, param) -> row.setValue(column, Utils.isEmpty(form.getRequest().getParameter(param)) ? ""
                : form.getRequest().getParameter(param).trim()));
        return row;
    }

    /** 表单的一次性消息：存入时 text 非 null，取出时清除 */
    protected String message(String text) {
        // Returns the previous value and replaces it: message("x") stores x and returns the older
        // text, and message(null) reads the text and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), form.getId())) {
            String msg = buff.getString("msg");
            buff.setValue("msg", text == null ? "" : text);
            return msg;
        }
    }
}
