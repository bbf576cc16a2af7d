// Replacement of the cn.cerc web framework's class of the same name: a grid column whose link shows or hides the record's expanded row.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        createText((record, html) -> html.print("<a href=\"javascript:displaySwitch('%s')\">%s</a>", rowId(record), escape(name)));
    }

    private static String rowId(DataRow record) {
        return String.format("tr%d_1", record.dataSet() == null ? 0 : record.dataSet().recNo());
    }
}
