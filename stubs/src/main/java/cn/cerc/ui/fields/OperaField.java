// Replacement of the cn.cerc web framework's class of the same name: the operation column, its value (内容 unless set) shown as a link.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setValue("内容");
    }
}
