// Replacement of the cn.cerc web framework's class of the same name: a grid column without a data
// field, its content written by createText.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }

    @Override
    protected String display(DataRow record) {
        return "";
    }
}
