package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

/**
 * 页尾：操作按钮（a.button 链接），按加入顺序排列
 */
public class UIFooter extends UIComponent {

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
    }

    /** 全选框：勾选时同时勾选 name 为 targetId 的各框 */
    public void setCheckAllTargetId(String targetId) {
        new UIComponent(this).setRootLabel("input").setProperty("type", "checkbox").setProperty("onclick",
                String.format("document.getElementsByName('%s').forEach(item => item.checked = this.checked)", targetId));
    }

    public void addButton(String caption, String url) {
        new UIUrl(this).setHref(url).setText(escape(caption)).setCssClass("button");
    }

    /** 按钮以按钮组的样式显示 */
    public void setButtonStyle() {
        setCssClass("buttonStyle");
    }
}
