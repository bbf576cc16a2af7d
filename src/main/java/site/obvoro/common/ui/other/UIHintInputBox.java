/*
 * Builds a div holding a form of labelled input lines, a buttons div at the end of the form, and
 * an optional list of hint texts below the form. Each addLine variant puts a label and a text box
 * in a new div inside the form and returns the box; the send-code and verify-code variants add a
 * button or an image to that same line. The buttons div has no owner, so output writes it by hand
 * just before closing the form.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.util.ArrayList;
import java.util.List;

/**
 * 带提示的输入框：一个表单（各行为标题与输入框，其后为按钮），表单之下为提示文字
 */
public class UIHintInputBox extends UIComponent {
    private final UIForm form;
    private final UIDiv buttons;
    private final List<String> hints = new ArrayList<>();

    public UIHintInputBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("hintInputBox");
        form = new UIForm(this);
        // Created without an owner so it is not iterated as a form line; output places it after
        // the last line.
        buttons = new UIDiv(null);
        buttons.setCssClass("buttons");
    }

    public UIForm getForm() {
        return form;
    }

    /** 加入一行输入：标题、输入类型、名称与提示 */
    public UITextBox addLine(String caption, String type, String name, String placeholder) {
        UIDiv line = new UIDiv(form);
        line.setCssClass("line");
        // The label's for and the input's id both use name, so clicking the caption focuses the
        // input.
        new UILabel(line).setText(escape(caption)).setProperty("for", name);
        UITextBox input = new UITextBox(line).setType(type).setName(name).setPlaceholder(placeholder);
        input.setId(name);
        return input;
    }

    /** 加入一行输入：标题、输入类型、名称、初始值与提示 */
    public UITextBox addLine(String caption, String type, String name, String value, String placeholder) {
        // A null value is turned into an empty string before it is set.
        return addLine(caption, type, name, placeholder).setValue(value == null ? "" : value);
    }

    /** 加入一个隐藏的值 */
    public UITextBox addHiddenLine(String name, String value) {
        UITextBox input = new UITextBox(form).setType("hidden").setName(name).setValue(value == null ? "" : value);
        input.setId(name);
        return input;
    }

    /** 加入一行验证码输入，其后为发送验证码的按钮（点击时执行 onclick） */
    public UITextBox addSendCodeLine(String caption, String name, String value, String placeholder, String buttonText,
            String onclick) {
        UITextBox input = addLine(caption, "text", name, value, placeholder);
        // The button sits in the same line div as the input, and type button keeps a click from
        // submitting the form.
        new UIButton(input.getOwner()).setText(escape(buttonText)).setOnclick(onclick).setProperty("type", "button");
        return input;
    }

    /** 加入一个隐藏的值 */
    public UITextBox addHideLine(String name, String value) {
        return addHiddenLine(name, value);
    }

    /** 加入一行图形码输入，其后为图形码图片 imgSrc（点击时执行 onclick 换一张） */
    public UITextBox addVerifyCodeLine(String caption, String name, String value, String placeholder, String imgSrc,
            String onclick) {
        UITextBox input = addLine(caption, "text", name, value, placeholder);
        new UIImage(input.getOwner()).setSrc(imgSrc).setOnclick(onclick);
        return input;
    }

    /** 加入一行勾选框：标题、名称、勾选时的值与是否勾选 */
    public UITextBox addCheckLine(String caption, String name, String value, boolean checked) {
        // For a checkbox the value is what the browser sends when it is checked; the placeholder
        // is left empty.
        UITextBox input = addLine(caption, "checkbox", name, value, "");
        if (checked)
            input.setProperty("checked", "checked");
        return input;
    }

    public UIButton addButton(String caption) {
        return new UIButton(buttons).setText(escape(caption));
    }

    public UIHintInputBox addHint(String hint) {
        hints.add(hint);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        form.beginOutput(html);
        // Only the form's children are lines here; buttons and hints are not children of the form,
        // so they are written separately.
        for (UIComponent line : form)
            line.output(html);
        buttons.output(html);
        form.endOutput(html);
        if (!hints.isEmpty()) {
            html.print("<ul class=\"hints\">");
            for (String hint : hints)
                html.print("<li>%s</li>", escape(hint));
            html.print("</ul>");
        }
        endOutput(html);
        html.println("");
    }
}
