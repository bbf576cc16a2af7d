// Replacement of the cn.cerc web framework's class of the same name: an <input> with its type, name, id and value.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public UIInput setInputType(String inputType) {
        setProperty("type", inputType);
        return this;
    }

    public UIInput setName(String name) {
        setProperty("name", name);
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    public UIInput setPlaceholder(String placeholder) {
        setProperty("placeholder", placeholder);
        return this;
    }

    public UIInput setRequired(boolean required) {
        setProperty("required", required ? "required" : null);
        return this;
    }

    public UIInput setValue(String value) {
        setProperty("value", value);
        return this;
    }
}
