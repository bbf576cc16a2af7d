/*
 * Tile for one frequently used menu, filled through chained setters and rendered only in output. A
 * locked tile shows a lock icon and a link without an href. A collected tile adds the checked
 * collection icon. The code and the description appear only when set.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import site.obvoro.common.core.ImageConfig;

/**
 * 一个常用菜单的方块：名称（链接至菜单）、编号、说明，锁定时不可点入，收藏时带收藏标记
 */
public class UICommonMenu extends UIComponent {
    private String name;
    private String code;
    private String description;
    private String url;
    private boolean lock;
    private boolean collect;

    public UICommonMenu(UIComponent owner, DataRow record) {
        super(owner);
        setRootLabel("div");
        setCssClass("commonMenu");
    }

    public UICommonMenu setName(String name) {
        this.name = name;
        return this;
    }

    public UICommonMenu setCode(String code) {
        this.code = code;
        return this;
    }

    public UICommonMenu setDescription(String description) {
        this.description = description;
        return this;
    }

    public UICommonMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    public UICommonMenu setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public UICommonMenu setCollect(boolean collect) {
        this.collect = collect;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // The inner parts hang off a fresh component with no owner that is built on every call, so
        // repeated output does not pile extra children onto this tile.
        UIComponent box = new UIComponent(null);
        // A null name renders as empty link text.
        UIUrl link = new UIUrl(box).setText(escape(name == null ? "" : name));
        // A locked menu keeps its title but gets no href, so it cannot be opened.
        if (!lock)
            link.setHref(url);
        if (code != null)
            new UISpan(box).setText(escape(code)).setCssClass("menuCode");
        if (lock)
            new UIImage(box).setSrc(ImageConfig.icon_MenuDefault()).setCssClass("menuLock");
        if (collect)
            new UIImage(box).setSrc(ImageConfig.icon_Collect_Checked()).setCssClass("menuCollect");
        if (description != null)
            new UIDiv(box).setText(escape(description)).setCssClass("menuRemark");
        // The generated parts come first, then any children that callers added to the tile, all
        // inside the div opened by beginOutput.
        box.output(html);
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
