// Replacement of the cn.cerc web framework's class of the same name: a table of a UIDataStyle's data
// set; the editable columns are inputs that the owning UIForm gathers back (UIForm.gatherRequest).
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.UIDataStyle.FieldStyle;

import java.util.ArrayList;
import java.util.List;

public class UIGridView extends UIComponent {
    private UIDataStyle dataStyle;
    private boolean columnItHidden;

    public UIGridView(UIComponent owner) {
        super(owner);
    }

    public UIGridView setDataStyle(UIDataStyle dataStyle) {
        this.dataStyle = dataStyle;
        return this;
    }

    public UIDataStyle getDataStyle() {
        return dataStyle;
    }

    /** 不显示序号列 */
    public UIGridView setColumnItHidden(boolean columnItHidden) {
        this.columnItHidden = columnItHidden;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        List<FieldStyle> columns = new ArrayList<>();
        int total = 0;
        for (FieldStyle column : dataStyle.fields()) {
            if (columnItHidden && "it".equals(column.field()))
                continue;
            columns.add(column);
            total += column.width();
        }
        html.println("<table class=\"dbgrid\">");
        html.print("<tr>");
        for (FieldStyle column : columns)
            html.print("<th style=\"width:%d%%\">%s</th>", total > 0 ? column.width() * 100 / total : 0, escape(column.name()));
        html.println("</tr>");
        DataSet dataSet = dataStyle.dataSet();
        for (boolean ok = dataSet != null && dataSet.first(); ok; ok = dataSet.next()) {
            html.print("<tr>");
            for (FieldStyle column : columns) {
                html.print(column.align() == null ? "<td>" : "<td align=\"" + column.align() + "\">");
                html.print(column.html(dataSet.current()));
                html.print("</td>");
            }
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
