// Replacement of the cn.cerc web framework's class of the same name: the columns of an Excel
// sheet and the data set written under them, one row per record.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.List;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class ExcelTemplate {
    private String fileName;
    private List<StringColumn> columns;
    private DataSet dataSet;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<StringColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<StringColumn> columns) {
        this.columns = columns;
    }

    public void addColumn(StringColumn column) {
        columns.add(column);
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** 首行写各列名称，其下每笔记录一行 */
    public void output(WritableSheet sheet) throws WriteException {
        for (int col = 0; col < columns.size(); col++)
            sheet.addCell(new Label(col, 0, columns.get(col).getName()));
        int row = 1;
        for (DataRow record : dataSet) {
            for (int col = 0; col < columns.size(); col++) {
                Object value = record.getValue(columns.get(col).getCode());
                sheet.addCell(new Label(col, row, value == null ? "" : value.toString()));
            }
            row++;
        }
    }
}
