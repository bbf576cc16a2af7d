// Replacement of the cn.cerc web framework's class of the same name: a text field.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
