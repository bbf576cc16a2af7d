// Replacement of the cn.cerc web framework's class of the same name: the Excel import of a form.
// init() reads the posted form (multipart): its fields become the head of dataSet(), each uploaded
// file one record. The template (addColumn, or setTemplateId) names the sheet's columns in order, as a line
// "<templateId>=<field>:<title>,..." of the resource excel/templates.properties; exportTemplate()
// writes an empty sheet with those titles, readFileData() reads an uploaded sheet into records.
package cn.cerc.mis.excel.input;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private String templateId;
    private final List<String[]> columns = new ArrayList<>();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** 直接给出模板的一栏（字段与名称），不用模板文件 */
    public void addColumn(String code, String name) {
        columns.add(new String[] { code, name });
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** 读取所提交的表单：栏位存入表头，每个上传的文件为一笔记录（_fieldName_、_fileName_） */
    public void init() throws FileUploadException, IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
            return;
        }
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString(StandardCharsets.UTF_8.name()));
            else if (item.getSize() > 0)
                dataSet.append().setValue("_fieldName_", item.getFieldName()).setValue("_fileName_", item.getName())
                        .setValue("_item_", item);
        }
        dataSet.first();
    }

    /** 以模板各栏的名称为首行，写出空白的导入模板 */
    public void exportTemplate() throws IOException, WriteException {
        String[][] columns = columns();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment;filename=" + templateId + ".xls");
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int col = 0; col < columns.length; col++)
            sheet.addCell(new Label(col, 0, columns[col][1]));
        workbook.write();
        workbook.close();
    }

    /** 读取上传的文件 file：首行须为模板各栏的名称，其后每行为一笔记录，栏位为模板的字段 */
    public DataSet readFileData(DataRow file) throws IOException, BiffException, ColumnValidateException {
        String[][] columns = columns();
        DataSet result = new DataSet();
        try (InputStream in = ((FileItem) file.getValue("_item_")).getInputStream()) {
            Sheet sheet = Workbook.getWorkbook(in).getSheet(0);
            for (int col = 0; col < columns.length; col++) {
                String title = col < sheet.getColumns() ? sheet.getCell(col, 0).getContents().trim() : "";
                if (!columns[col][1].equals(title))
                    throw new ColumnValidateException(String.format("栏位名称应为 %s", columns[col][1]), 1, col);
            }
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                boolean empty = true;
                for (Cell cell : cells)
                    empty = empty && cell.getContents().isBlank();
                if (empty)
                    continue;
                result.append();
                for (int col = 0; col < columns.length; col++)
                    result.setValue(columns[col][0], col < cells.length ? cells[col].getContents().trim() : "");
            }
        }
        result.first();
        return result;
    }

    /** 模板各栏的字段与名称 */
    private String[][] columns() throws IOException {
        if (!this.columns.isEmpty())
            return this.columns.toArray(new String[0][]);
        Properties templates = new Properties();
        try (InputStream in = ImportExcel.class.getResourceAsStream("/excel/templates.properties")) {
            if (in != null)
                templates.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String text = templates.getProperty(templateId);
        if (text == null)
            throw new IOException("导入模板不存在：" + templateId);
        List<String[]> columns = new ArrayList<>();
        for (String item : text.split(","))
            columns.add(item.trim().split(":", 2));
        return columns.toArray(new String[0][]);
    }
}
