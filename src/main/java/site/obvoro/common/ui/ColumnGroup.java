/*
 * Grid column that stacks several fields in one cell. For each visible child field, outputCell
 * writes a div holding the field's escaped name followed by that field's own cell output; children
 * that are not fields are ignored.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 表格中的一组栏位：以组名为栏位标题，在一格之内依次显示其下各栏位的标题与内容
 */
public class ColumnGroup extends AbstractField {

    public ColumnGroup(UIComponent owner, String name, int width) {
        super(owner, name, "", width);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        for (UIComponent child : this) {
            if (child instanceof AbstractField field && !field.isHidden()) {
                html.print("<div>%s：", escape(field.getName()));
                field.outputCell(html, record);
                html.print("</div>");
            }
        }
    }
}
