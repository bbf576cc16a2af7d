// Replacement of the cn.cerc web framework's class of the same name: a <table>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITable extends UIComponent {

    public UITable(UIComponent owner) {
        super(owner);
        setRootLabel("table");
    }
}
