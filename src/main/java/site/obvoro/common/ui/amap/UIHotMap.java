/*
 * Renders a div with id and class hotMap that carries the data URL, and registers a page script
 * that calls showHotMap with that id, the escaped centre position and the kanban flag.
 */
package site.obvoro.common.ui.amap;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 热点地图：地图容器，页面脚本 showHotMap 以 dataUrl 取得各点（JSON 的 list）并以 position（经度,纬度）为中心画出
 */
public class UIHotMap extends UIComponent {
    private String position = "";
    private boolean kanban;

    public UIHotMap(AbstractPage page, UIComponent owner, String dataUrl) {
        super(owner);
        setRootLabel("div");
        setId("hotMap");
        setCssClass("hotMap");
        setProperty("data-url", dataUrl);
        // The lambda reads position and kanban when the page runs it, not when it is registered
        // here, so setPosition and setKanban called after construction still reach the script.
        page.addScriptCode(html -> html.println("showHotMap('%s', '%s', %s);", getId(), escape(position), kanban));
    }

    /** 地图中心，经度,纬度 */
    public UIHotMap setPosition(String position) {
        this.position = position;
        return this;
    }

    /** 看板模式 */
    public UIHotMap setKanban(boolean kanban) {
        this.kanban = kanban;
        return this;
    }
}
