/*
 * Placeholder block that writes a fixed no-data notice inside a div with class noData and does not
 * output any children.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 无数据时的提示
 */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("noData");
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("暂无数据");
        endOutput(html);
    }
}
