// Replacement of the cn.cerc web framework's class of the same name: a file chosen for upload in a form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\"%s>", escape(getField()), escape(getField()), inputAttributes());
    }
}
