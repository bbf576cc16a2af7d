// Replacement of the cn.cerc web framework's class of the same name: a <form> posted to its action.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setProperty("method", "post");
    }

    public UIForm setAction(String action) {
        setProperty("action", action);
        return this;
    }
}
