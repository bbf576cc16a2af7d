/*
 * Renders a div with class blockHeader holding one inner div, whose text setHeader sets after
 * escaping it.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;

/**
 * 手机页面内容区顶部的标题块
 */
public class BlockHeader extends UIComponent {
    private final UIDiv title;

    public BlockHeader(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("blockHeader");
        // The title div is created here, so it is the first child and already exists when
        // setHeader is called.
        title = new UIDiv(this);
    }

    public BlockHeader setHeader(String header) {
        title.setText(escape(header));
        return this;
    }
}
