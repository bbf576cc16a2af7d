// Replacement of the cn.cerc web framework's class of the same name: a table of a data set, one
// column per block added; while a row is written the data set stands on its record, so blocks may
// read the data set directly. Columns shown as hidden by default (ViewDisplay.默认隐藏) are left out.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrField;

import java.util.ArrayList;
import java.util.List;

public class VuiGrid extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private DataSet dataSet;
    private boolean strict = true;
    private String templateId;

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid strict(boolean strict) {
        this.strict = strict;
        for (SsrBlock block : blocks)
            block.strict(strict);
        return this;
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** 载入页面的显示设置：各列按其显示方式 */
    public VuiGrid loadConfig(IForm form) {
        return this;
    }

    /** 加入一列，返回它以便继续设置 */
    public SsrBlock addBlock(ISupplierBlock block) {
        SsrBlock item = (SsrBlock) block;
        item.rowSource(() -> dataSet == null ? null : dataSet.current());
        if (!strict)
            item.strict(false);
        blocks.add(item);
        return item;
    }

    @Override
    public void output(HtmlWriter html) {
        List<SsrBlock> columns = new ArrayList<>();
        int total = 0;
        for (SsrBlock block : blocks) {
            if (block.display() != 2) {
                columns.add(block);
                if (block instanceof SsrField)
                    total += ((SsrField) block).width();
            }
        }
        html.print("<table class=\"vuiGrid\"");
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        if (templateId != null)
            html.print(" data-template=\"%s\"", escape(templateId));
        html.println(">");
        html.print("<tr>");
        for (SsrBlock column : columns) {
            SsrField field = column instanceof SsrField ? (SsrField) column : null;
            if (field != null && total > 0 && field.width() > 0)
                html.print("<th style=\"width:%d%%\">", field.width() * 100 / total);
            else
                html.print("<th>");
            html.print(escape(field != null && field.title() != null ? field.title() : column.id() == null ? "" : column.id()));
            html.print("</th>");
        }
        html.println("</tr>");
        if (dataSet != null) {
            for (boolean ok = dataSet.first(); ok; ok = dataSet.next()) {
                html.print("<tr>");
                for (SsrBlock column : columns) {
                    if (column instanceof SsrField) {
                        ((SsrField) column).it(dataSet.recNo());
                        html.print(((SsrField) column).cell());
                    } else
                        html.print("<td>" + column.html() + "</td>");
                }
                html.println("</tr>");
            }
        }
        html.println("</table>");
    }
}
