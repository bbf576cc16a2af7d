// Replacement of the cn.cerc web framework's class of the same name: a table of a data set, one column per field it owns.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.AbstractGridLine.IOutputOfGridLine;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class DataGrid extends UIComponent implements DataSource {
    private DataSet dataSet;
    private final List<DataGridLine> lines = new ArrayList<>();
    private SsrBlock block;
    private final List<AbstractGridLine> otherLines = new ArrayList<>();
    private Consumer<AbstractGridLine> beforeOutput;
    private final AbstractGridLine masterLine = new AbstractGridLine(this, null) {
        @Override
        public List<AbstractField> getFields() {
            List<AbstractField> fields = new ArrayList<>();
            for (UIComponent child : DataGrid.this)
                if (child instanceof AbstractField && !((AbstractField) child).isHidden())
                    fields.add((AbstractField) child);
            return fields;
        }
    };
    private final Pages pages = new Pages();
    private UIComponent expender;

    /** 分页：每页显示的记录数，表格只显示首页 */
    public static class Pages {
        private int pageSize = 100;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    /** 手机版的一行：若干字段，可排成表格 */
    public static class DataGridLine {
        private final List<AbstractField> fields = new ArrayList<>();
        private boolean table;
        private AbstractField expender;

        /** 加入各栏位，null（此情形下未建立的栏位）略过 */
        public DataGridLine addItem(AbstractField... fields) {
            Arrays.stream(fields).filter(Objects::nonNull).forEach(this.fields::add);
            return this;
        }

        public DataGridLine setTable(boolean table) {
            this.table = table;
            return this;
        }

        /** 本行默认隐藏，由 expender 的链接显示或隐藏 */
        public DataGridLine setExpender(AbstractField expender) {
            this.expender = expender;
            return this;
        }

        private void output(HtmlWriter html, DataRow record) {
            String hidden = expender == null ? ""
                    : String.format(" id=\"tr%d_1\" style=\"display:none\"", record.dataSet() == null ? 0 : record.dataSet().recNo());
            html.print(table ? "<table class=\"line\"%s><tr>" : "<div class=\"line\"%s>", hidden);
            for (AbstractField field : fields) {
                html.print(table ? "<td>" : "<span>");
                String caption = field.getShortName();
                if (caption != null && !caption.isEmpty())
                    html.print("<label>%s</label>", escape(caption));
                field.outputCell(html, record);
                html.print(table ? "</td>" : "</span>");
            }
            html.println(table ? "</tr></table>" : "</div>");
        }
    }

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    /** 表格的主行：各列的字段 */
    public AbstractGridLine getMasterLine() {
        return masterLine;
    }

    /** 第 index 行：0 为主行，其余写在每笔记录主行之下 */
    public AbstractGridLine getLine(int index) {
        if (index == 0)
            return masterLine;
        while (otherLines.size() < index)
            otherLines.add(new AbstractGridLine(this, this) {
            });
        return otherLines.get(index - 1);
    }

    /** 写出每笔记录的其余各行之前调用，如据记录决定行是否显示 */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    /** 每笔记录以模板块 block 输出 */
    public DataGrid setBlock(SsrBlock block) {
        this.block = block;
        return this;
    }

    public Pages getPages() {
        return pages;
    }

    /** 展开行：其中的字段写在各记录之下一行（id 为 tr序号_1，默认隐藏） */
    public UIComponent getExpender() {
        if (expender == null)
            expender = new UIComponent(null);
        return expender;
    }

    public DataGridLine addLine() {
        DataGridLine line = new DataGridLine();
        lines.add(line);
        return line;
    }

    @Override
    public void output(HtmlWriter html) {
        if (block != null) {
            html.println("<div class=\"dbgrid\">");
            for (boolean ok = dataSet != null && dataSet.first(); ok; ok = dataSet.next())
                html.println(block.dataRow(dataSet.current()).html());
            html.println("</div>");
            return;
        }
        List<AbstractField> columns = new ArrayList<>();
        int total = 0;
        for (UIComponent child : this) {
            if (child instanceof AbstractField && !((AbstractField) child).isHidden()) {
                columns.add((AbstractField) child);
                total += ((AbstractField) child).getWidth();
            }
        }
        setRootLabel(lines.isEmpty() ? "table" : "div");
        beginOutput(html);
        html.println("");
        if (lines.isEmpty()) {
            html.print("<tr>");
            for (AbstractField column : columns) {
                if (total > 0 && column.getWidth() > 0)
                    html.print("<th style=\"width:%d%%\">", column.getWidth() * 100 / total);
                else
                    html.print("<th>");
                if (column instanceof BooleanField && ((BooleanField) column).isAllowCheckedAll())
                    html.print("<input type=\"checkbox\" onclick=\"for (const e of document.getElementsByName('%s')) e.checked = this.checked\">",
                            escape(column.getField()));
                html.print("%s</th>", escape(column.getName()));
            }
            html.println("</tr>");
        }
        if (dataSet != null) {
            for (boolean ok = dataSet.first(); ok && dataSet.recNo() <= pages.getPageSize(); ok = dataSet.next()) {
                DataRow record = dataSet.current();
                if (lines.isEmpty()) {
                    html.print("<tr>");
                    for (AbstractField column : columns) {
                        html.print(column.getAlign() == null ? "<td>" : "<td style=\"text-align:%s\">", column.getAlign());
                        if (column instanceof IOutputOfGridLine)
                            ((IOutputOfGridLine) column).outputOfGridLine(html);
                        else
                            column.outputCell(html, record);
                        html.print("</td>");
                    }
                    html.println("</tr>");
                    for (AbstractGridLine line : otherLines) {
                        line.setVisible(true);
                        if (beforeOutput != null)
                            beforeOutput.accept(line);
                        if (line.isVisible())
                            line.outputRow(html, record);
                    }
                    if (expender != null) {
                        html.print("<tr id=\"tr%d_1\" style=\"display:none\"><td colspan=\"%d\">", dataSet.recNo(), columns.size());
                        for (UIComponent child : expender)
                            ((AbstractField) child).outputCell(html, record);
                        html.println("</td></tr>");
                    }
                } else {
                    html.println("<div class=\"record\">");
                    for (DataGridLine line : lines)
                        line.output(html, record);
                    html.println("</div>");
                }
            }
        }
        endOutput(html);
        html.println("");
    }
}
