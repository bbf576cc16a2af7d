/*
 * Upload field whose input lets the browser pick several files at once.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.UploadField;

/**
 * 上传表单中可一次选择多个文件的栏位
 */
public class CustomUploadField extends UploadField {

    public CustomUploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        // The record and data arguments are ignored; the id and the name are both the escaped
        // field code, which is the request parameter name, and the multiple attribute allows
        // several files.
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\" multiple>", escape(getField()), escape(getField()));
    }
}
