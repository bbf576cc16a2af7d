/*
 * Renders a div with class sheetHelp: an optional escaped h3 caption, each added line in its own
 * paragraph, then the children.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面说明：可选标题，每行一个段落；行内容按 HTML 原样写出
 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption;

    public UISheetHelp(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheetHelp");
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** 在手机上默认收起 */
    public UISheetHelp setHideDocument(boolean hideDocument) {
        // Sets the whole class string, so any other class set earlier is overwritten.
        setCssClass(hideDocument ? "sheetHelp hideDocument" : "sheetHelp");
        return this;
    }

    /**
     * The line is stored as given and written unescaped, so it may carry markup.
     */
    public UISheetHelp addLine(String line) {
        lines.add(line);
        return this;
    }

    /** 按 format 加入一行，参数按文字转义（数值照用） */
    public UISheetHelp addLine(String format, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = args[i] == null ? "" : args[i] instanceof Number ? args[i] : escape(args[i].toString());
        lines.add(String.format(format, values));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (caption != null)
            html.print("<h3>%s</h3>", escape(caption));
        for (String line : lines)
            html.print("<p>%s</p>", line);
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
        html.println("");
    }
}
