/*
 * Content-area component whose root element is labelled main, added under its owner.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 页面的内容区（main）
 */
public class UIContent extends UIComponent {

    public UIContent(UIComponent owner) {
        super(owner);
        setRootLabel("main");
    }
}
