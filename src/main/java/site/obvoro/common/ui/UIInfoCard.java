/*
 * Info card list. addInfoLine queues caption and value pairs in order, and output writes each pair
 * as an li holding a caption span and a value span inside the ul.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 资料卡：每行一个标题与其值，二者均按 HTML 原样写出
 */
public class UIInfoCard extends UIComponent {
    private final List<String[]> lines = new ArrayList<>();

    public UIInfoCard(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
        setCssClass("infoCard");
    }

    public UIInfoCard addInfoLine(String caption, String value) {
        // Insertion order is output order, and duplicate captions are kept as separate lines.
        lines.add(new String[] { caption, value });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // A null caption or value becomes empty text; all other text is written as given, without
        // escaping.
        for (String[] line : lines)
            html.print("<li><span class=\"caption\">%s</span><span class=\"value\">%s</span></li>",
                    line[0] == null ? "" : line[0], line[1] == null ? "" : line[1]);
        // Children added directly to the card follow the lines.
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
