/*
 * Renders a footer element whose children are link buttons, checkboxes and an operation span,
 * written in the order they are added. The no-argument addButton returns a Button whose caption
 * and url the caller sets; the two-argument form builds a UIBottom instead.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIBottom;

/**
 * 页尾：操作按钮（a.button 链接），按加入顺序排列
 */
public class UIFooter extends UIComponent {
    private Operation operation;

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
    }

    /** 全选框：勾选时同时勾选 name 为 targetId 的各框 */
    public void setCheckAllTargetId(String targetId) {
        // Each call adds another checkbox; with targetId items, clicking it sets every element
        // named items to the checkbox's own checked state.
        new UIComponent(this).setRootLabel("input").setProperty("type", "checkbox").setProperty("onclick",
                String.format("document.getElementsByName('%s').forEach(item => item.checked = this.checked)", targetId));
    }

    /** 页尾的操作区（全选框） */
    public Operation getOperation() {
        // Created on the first call and reused after that.
        if (operation == null)
            operation = new Operation(this);
        return operation;
    }

    public static class Operation extends UIComponent {

        public Operation(UIComponent owner) {
            super(owner);
            setRootLabel("span");
        }

        /** 全选框之后的说明文字 */
        public CheckAll getCheckAll() {
            // Each setCaption on the returned object adds one more escaped span to this Operation.
            return caption -> new UISpan(this).setText(escape(caption));
        }
    }

    public interface CheckAll {
        void setCaption(String caption);
    }

    /** 加入一个按钮，由调用者设置其标题与地址 */
    public Button addButton() {
        Button button = new Button(this);
        // The button class is set here so callers only need setCaption and setUrl.
        button.setCssClass("button");
        return button;
    }

    /** 页尾的按钮（a.button 链接） */
    public static class Button extends UIUrl {

        public Button(UIComponent owner) {
            super(owner);
        }

        public Button setCaption(String caption) {
            setText(escape(caption));
            return this;
        }

        public Button setUrl(String url) {
            setHref(url);
            return this;
        }
    }

    public UIBottom addButton(String caption, String url) {
        UIBottom button = new UIBottom(this);
        button.setHref(url).setText(escape(caption));
        return button;
    }

    /** 按钮以按钮组的样式显示 */
    public void setButtonStyle() {
        // Replaces the footer's whole class with buttonStyle.
        setCssClass("buttonStyle");
    }
}
