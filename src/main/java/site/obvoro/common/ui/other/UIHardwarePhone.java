/*
 * Renders a div with class hardware: init adds a title row with an image and an escaped name, then
 * attaches a content div that collects the components passed to addContent.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

/**
 * 手机版硬件配置页的一类设备：图标与名称，其下为各设备的说明
 */
public class UIHardwarePhone extends UIComponent {
    private final UIDiv content;

    public UIHardwarePhone(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("hardware");
        // content starts without an owner, so it only joins this component when init attaches it,
        // which places it after the title row.
        content = new UIDiv(null).setCssClass("hardwareContent");
    }

    public UIHardwarePhone init(String image, String title) {
        UIDiv head = new UIDiv(this).setCssClass("hardwareTitle");
        new UIImage(head).setSrc(image);
        new UISpan(head).setText(escape(title));
        content.setOwner(this);
        return this;
    }

    public UIHardwarePhone addContent(UIComponent component) {
        // Moves the component under content; this also works before init, but content is not part
        // of this component until init runs.
        component.setOwner(content);
        return this;
    }
}
