package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.mvc.AbstractPage;

import javax.servlet.http.HttpServletRequest;

/**
 * 表单（post）：各字段按其当前记录写成一行，其后为按钮区；readAll 以请求参数填入当前记录
 */
public class UIFormHorizontal extends UIComponent implements DataSource {
    private DataRow record = new DataRow();
    private UIComponent buttons;

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setProperty("method", "post");
    }

    public UIFormHorizontal setAction(String action) {
        setProperty("action", action);
        return this;
    }

    public UIFormHorizontal setCSSClass(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIFormHorizontal setRecord(DataRow record) {
        this.record = record == null ? new DataRow() : record;
        return this;
    }

    /** 按钮区，首次调用时建立 */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this).setRootLabel("div").setCssClass("buttons");
        return buttons;
    }

    /** 将请求中与字段（含按钮）同名的参数写入当前记录 */
    public void readAll() {
        AbstractPage page = AbstractPage.pageOf(this);
        HttpServletRequest request = page == null || page.getForm() == null ? null : page.getForm().getRequest();
        if (request == null)
            return;
        readFields(this, request);
        if (buttons != null)
            readFields(buttons, request);
    }

    private void readFields(UIComponent parent, HttpServletRequest request) {
        for (UIComponent child : parent) {
            if (child instanceof AbstractField) {
                String field = ((AbstractField) child).getField();
                String value = request.getParameter(field);
                if (value != null)
                    record.setValue(field, value);
            }
        }
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        for (UIComponent child : this) {
            if (child == buttons)
                continue;
            if (child instanceof AbstractField)
                ((AbstractField) child).outputLine(html, record);
            else
                child.output(html);
        }
        if (buttons != null)
            buttons.output(html);
        endOutput(html);
        html.println("");
    }
}
