// Replacement of the cn.cerc web framework's class of the same name: a line of a DataGrid written for
// each record, the master line of its columns or another line below it (its fields are its children,
// each a cell that may span several columns).
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGridLine extends UIComponent {
    private final DataGrid grid;
    private final Map<Integer, GridCell> cells = new HashMap<>();
    private boolean visible = true;

    /** 字段自行写出其在表格行中的单元内容 */
    public interface IOutputOfGridLine {
        void outputOfGridLine(HtmlWriter html);
    }

    /** 一个单元：所跨的列数 */
    public static class GridCell {
        private int colSpan = 1;

        public int getColSpan() {
            return colSpan;
        }

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    public AbstractGridLine(DataGrid grid, UIComponent owner) {
        super(owner);
        this.grid = grid;
    }

    /** 本行的字段 */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : this)
            if (child instanceof AbstractField && !((AbstractField) child).isHidden())
                fields.add((AbstractField) child);
        return fields;
    }

    /** 第 index 个字段（自 0 起）的单元 */
    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, key -> new GridCell());
    }

    public boolean isVisible() {
        return visible;
    }

    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** 表格的数据集，位于正输出的记录 */
    public DataSet dataSet() {
        return grid.getDataSet();
    }

    /** 以记录 record 写出本行 */
    public void outputRow(HtmlWriter html, DataRow record) {
        html.print("<tr>");
        List<AbstractField> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            int colSpan = getCell(i).getColSpan();
            html.print("<td");
            if (colSpan > 1)
                html.print(" colspan=\"%d\"", colSpan);
            if (field.getAlign() != null)
                html.print(" style=\"text-align:%s\"", field.getAlign());
            html.print(">");
            if (field instanceof IOutputOfGridLine)
                ((IOutputOfGridLine) field).outputOfGridLine(html);
            else
                field.outputCell(html, record);
            html.print("</td>");
        }
        html.println("</tr>");
    }
}
