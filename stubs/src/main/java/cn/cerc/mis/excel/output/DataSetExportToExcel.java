// Replacement of the cn.cerc web framework's class of the same name: writes a data set as an .xls
// workbook (jxl), one column per field.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import jxl.Workbook;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class DataSetExportToExcel {

    public static void output(DataSet dataSet, OutputStream os) throws IOException, WriteException {
        Set<String> fields = new LinkedHashSet<>();
        for (DataRow record : dataSet)
            fields.addAll(record.items().keySet());
        ExcelTemplate template = new ExcelTemplate();
        template.setColumns(new ArrayList<>());
        template.setDataSet(dataSet);
        for (String field : fields) {
            StringColumn column = new StringColumn();
            column.setCode(field);
            column.setName(field);
            template.addColumn(column);
        }
        WritableWorkbook workbook = Workbook.createWorkbook(os);
        template.output(workbook.createSheet("Sheet1", 0));
        workbook.write();
        workbook.close();
    }
}
