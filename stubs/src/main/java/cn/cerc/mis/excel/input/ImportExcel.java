// Replacement of the cn.cerc web framework's class of the same name: reads an upload form (its
// fields into the head of dataSet(), each uploaded file as a record) and the Excel files in it by a
// template whose columns are listed in the resource excel/templates.properties
// (templateId=code:name,code:name,...; the first sheet row holds the names).
package cn.cerc.mis.excel.input;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.ByteArrayInputStream;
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
    private final List<byte[]> files = new ArrayList<>();
    private String templateId;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** 读入请求：一般栏位写入表头，每个非空的上传文件一笔记录（FieldName_、FileName_、Index_） */
    public ImportExcel init() throws FileUploadException, IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
            return this;
        }
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString(StandardCharsets.UTF_8.name()));
            else if (item.getSize() > 0) {
                dataSet.append().setValue("FieldName_", item.getFieldName()).setValue("FileName_", item.getName())
                        .setValue("Index_", files.size());
                files.add(item.get());
            }
        }
        dataSet.first();
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** 写出只有标题行的模板文件 */
    public void exportTemplate() throws IOException, WriteException {
        List<String[]> columns = columns();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=template.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int col = 0; col < columns.size(); col++)
            sheet.addCell(new Label(col, 0, columns.get(col)[1]));
        workbook.write();
        workbook.close();
    }

    /** 上传文件 record 首个工作表的各行（标题行之后），按模板各列的代码取值；标题与模板不符时拒绝 */
    public DataSet readFileData(DataRow record) throws IOException, BiffException, ColumnValidateException {
        List<String[]> columns = columns();
        Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(files.get(record.getInt("Index_"))));
        try {
            Sheet sheet = workbook.getSheet(0);
            for (int col = 0; col < columns.size(); col++) {
                String title = col < sheet.getColumns() ? sheet.getCell(col, 0).getContents().trim() : "";
                if (!columns.get(col)[1].equals(title))
                    throw new ColumnValidateException(String.format("栏位名称应为「%s」", columns.get(col)[1]), 1, col);
            }
            DataSet result = new DataSet();
            for (int row = 1; row < sheet.getRows(); row++) {
                result.append();
                for (int col = 0; col < columns.size(); col++)
                    result.setValue(columns.get(col)[0], sheet.getCell(col, row).getContents().trim());
            }
            result.first();
            return result;
        } finally {
            workbook.close();
        }
    }

    /** 模板各列的代码与名称 */
    private List<String[]> columns() throws IOException {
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
        return columns;
    }
}
