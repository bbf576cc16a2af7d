/*
 * String field for a document number that renders as a link to the modify page for the document's
 * type.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * 单据编号栏位：链接到该单据（其类别为单号的前两位）的修改页，有单序栏位时一并带上
 */
public class TBLinkField extends StringField {

    public TBLinkField(UIComponent owner, String name, String tbNoField) {
        this(owner, name, tbNoField, null);
    }

    public TBLinkField(UIComponent owner, String name, String tbNoField, String itField) {
        super(owner, name, tbNoField, 6);
        createUrl((record, url) -> {
            String tbNo = record.getString(tbNoField);
            // A number shorter than two characters gets no link target.
            if (tbNo.length() < 2)
                return;
            // For example, tbNo "AB123" gives site TFrmTranAB.modify with tbNo=AB123. The it
            // parameter is added only when an item field was given and its value is non-empty.
            url.setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2))).putParam("tbNo", tbNo);
            if (itField != null && !record.getString(itField).isEmpty())
                url.putParam("it", record.getString(itField));
        });
    }
}
