/*
 * Base for post forms that keep a current DataRow, an optional button area and an optional
 * MemoryBuffer. readFields walks the component tree and copies each field's request parameter into
 * the record and the buffer, falling back to the buffer's saved value when the request lacks the
 * field. Output writes every child except the button area first and the button area last, whatever
 * order they were created in.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.mvc.AbstractPage;

import javax.servlet.http.HttpServletRequest;

/**
 * 表单（post）：各字段按其当前记录写成一行，其后为按钮区；readFields 以请求参数（无则以缓存中上次的值）填入当前记录
 */
public abstract class UIAbstractForm extends UIComponent implements DataSource {
    /**
     * Never null: setRecord replaces null with an empty row.
     */
    private DataRow record = new DataRow();
    private UIComponent buttons;
    private MemoryBuffer buffer;

    protected UIAbstractForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setProperty("method", "post");
    }

    public UIAbstractForm setAction(String action) {
        setProperty("action", action);
        return this;
    }

    /** 提交的编码，如上传文件时为 multipart/form-data */
    public UIAbstractForm setEnctype(String enctype) {
        setProperty("enctype", enctype);
        return this;
    }

    public String getAction() {
        Object action = getProperty("action");
        return action == null ? "" : action.toString();
    }

    public UIAbstractForm setCSSClass(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIAbstractForm setRecord(DataRow record) {
        this.record = record == null ? new DataRow() : record;
        return this;
    }

    /** 按钮区，首次调用时建立 */
    public UIComponent getButtons() {
        // Until this is first called, readFields detects no button and output writes no button
        // area.
        if (buttons == null)
            buttons = new UIComponent(this).setRootLabel("div").setCssClass("buttons");
        return buttons;
    }

    /** 保存查询条件的缓存，可为 null */
    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public UIAbstractForm setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /** 表单所在页面的请求，不在页面中时为 null */
    protected HttpServletRequest getRequest() {
        AbstractPage page = AbstractPage.pageOf(this);
        // Null when the form is not inside a page or the page has no form; readFields then returns
        // null without touching the record.
        return page == null || page.getForm() == null ? null : page.getForm().getRequest();
    }

    /**
     * 将请求中与字段同名的参数写入当前记录（及缓存）；请求中没有的字段取缓存中上次的值，但已提交（按下按钮或带有 opera）
     * 的表单中没有的勾选框（只读者除外）为未勾选（浏览器不送出未勾选或停用的框）。返回请求中有其参数的按钮，无则为 null
     */
    protected ButtonField readFields() {
        HttpServletRequest request = getRequest();
        if (request == null)
            return null;
        ButtonField result = null;
        if (buttons != null) {
            for (UIComponent child : buttons) {
                if (child instanceof ButtonField && request.getParameter(((ButtonField) child).getField()) != null) {
                    // 同名的按钮以其值区分：值与提交的值相同者优先
                    if (result == null || !request.getParameter(result.getField()).equals(result.getData()))
                        result = (ButtonField) child;
                    record.setValue(result.getField(), request.getParameter(result.getField()));
                }
            }
        }
        // The form counts as submitted when a button matched or an opera parameter exists; only
        // then are missing checkboxes treated as unchecked.
        readFields(this, request, result != null || request.getParameter("opera") != null);
        return result;
    }

    private void readFields(UIComponent parent, HttpServletRequest request, boolean submitted) {
        for (UIComponent child : parent) {
            if (child == buttons)
                continue;
            // Fields are read directly, and any other component is searched recursively through
            // the else branch, so fields nested in containers are read too.
            if (child instanceof AbstractField) {
                String field = ((AbstractField) child).getField();
                String value = request.getParameter(field);
                if (value == null && submitted && child instanceof BooleanField && !((AbstractField) child).isReadonly())
                    value = "";
                // A request value updates both record and buffer; without one, a non-empty
                // buffered value is copied into the record, and an empty one leaves the record
                // unchanged.
                if (value != null) {
                    record.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (buffer != null && !buffer.getString(field).isEmpty())
                    record.setValue(field, buffer.getString(field));
            } else
                readFields(child, request, submitted);
        }
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        for (UIComponent child : this) {
            if (child != buttons)
                child.output(html);
        }
        if (buttons != null)
            buttons.output(html);
        endOutput(html);
        html.println("");
    }
}
