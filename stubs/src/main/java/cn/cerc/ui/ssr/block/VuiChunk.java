// Replacement of the cn.cerc web framework's class of the same name: the records of a data set as
// cards (the phone's list), each card made of the lines (VuiBlock...) added to the chunk. While a
// card is written the data set stands on its record, so blocks may read the data set directly.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrField;

import java.util.ArrayList;
import java.util.List;

public class VuiChunk extends UIComponent {
    private final List<VuiBlock> lines = new ArrayList<>();
    private final List<SsrBlock> blocks = new ArrayList<>();
    private DataSet dataSet;
    private boolean strict = true;
    private String templateId;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        for (SsrBlock block : blocks)
            block.strict(strict);
        return this;
    }

    public VuiChunk templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** 载入页面的显示设置：卡片的各行均显示 */
    public VuiChunk loadConfig(IForm form) {
        return this;
    }

    void addLine(VuiBlock line) {
        lines.add(line);
    }

    void join(SsrBlock block) {
        block.rowSource(this::current);
        if (!strict)
            block.strict(false);
        blocks.add(block);
    }

    private DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"vuiChunk\"");
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        if (templateId != null)
            html.print(" data-template=\"%s\"", escape(templateId));
        html.println(">");
        if (dataSet != null) {
            for (boolean ok = dataSet.first(); ok; ok = dataSet.next()) {
                for (SsrBlock block : blocks)
                    if (block instanceof SsrField)
                        ((SsrField) block).it(dataSet.recNo());
                html.println("<div class=\"card\">");
                for (VuiBlock line : lines)
                    html.println(line.html());
                html.println("</div>");
            }
        }
        for (UIComponent child : this)
            child.output(html);
        html.println("</div>");
    }
}
