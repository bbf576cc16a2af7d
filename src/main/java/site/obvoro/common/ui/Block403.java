/*
 * Mobile list row rendered as a div: an optional checkbox followed by lines, each line a div of
 * spans holding one escaped text per span.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/**
 * 手机的选择行：可带一个勾选框，其后为各行内容（每行若干栏）
 */
public class Block403 extends UIComponent {

    public Block403(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block403");
    }

    /** 勾选框：表单提交时以 name 送出所勾选各行的 value */
    public void setCheckBox(String name, String value) {
        // Each call adds another input, so calling twice gives two checkboxes.
        new UIComponent(this).setRootLabel("input").setProperty("type", "checkbox").setProperty("name", name)
                .setProperty("value", value);
    }

    public Line addLine() {
        return new Line(this);
    }

    /** 一行，各栏依次排列 */
    public static class Line extends UIComponent {

        public Line(UIComponent owner) {
            super(owner);
            setRootLabel("div");
            setCssClass("line");
        }

        public Line setLineContent(String... texts) {
            for (String text : texts)
                new UISpan(this).setText(escape(text));
            return this;
        }
    }
}
