// Replacement of the cn.cerc web framework's class of the same name: a clickable card (<ul>) whose
// lines (<li>) are added one by one.
package cn.cerc.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILi;

public class UIInfoList extends UIComponent {

    public UIInfoList(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    /** 卡片所代表的对象，写入 role 属性 */
    public UIInfoList setRole(String role) {
        setProperty("role", role);
        return this;
    }

    public UIInfoList setOnClick(String onclick) {
        setProperty("onclick", onclick);
        return this;
    }

    /** 加入新的一行 */
    public UILi newLine() {
        return new UILi(this);
    }
}
