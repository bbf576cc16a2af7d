// Replacement of the cn.cerc web framework's class of the same name: the operation column, its value shown as a link.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, "操作", "_opera_", 3);
    }
}
