// Replacement of the cn.cerc web framework's class of the same name: a date and time field (yyyy-MM-dd HH:mm:ss).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }
}
