/*
 * Builds an Excel import page for a form. Each request either streams a template whose header row
 * is the registered columns, or shows help, links and an upload form. On an import submit it reads
 * the uploaded sheet into rows and passes each row to the form's importExecute, so the form must
 * implement IimportExcel. It then writes one ImportFileEntity with the totals, lets importAfter
 * see the data and the summary, and shows the summary and a per-row result grid. The setters and
 * addColumn must run before show, since show reads menuCode, funcCode and the columns.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Excel 导入页面：下载以各栏名称为首行的模板、上传填好的文件；上传后首行须为各栏名称，其后每行交给表单（IimportExcel）的
 * importExecute，记下导入记录（ImportFileEntity），再交给 importAfter，并列出各行结果
 */
public class ImportExcelPage {
    private final IForm form;
    /**
     * Built from the form's request and response, so template export and file reading use the
     * current HTTP exchange; addColumn fills its columns.
     */
    private final ImportExcel importExcel;
    /**
     * Extra help lines, shown after the fixed first line in the order added.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Links for a separate toolbar sheet, which is created only when at least one link is added.
     */
    private final List<UrlRecord> urls = new ArrayList<>();
    /**
     * Joined with funcCode as menuCode.funcCode, which gives both the template id and the upload
     * form's action.
     */
    private String menuCode;
    private String funcCode;

    public ImportExcelPage(IForm form) {
        this.form = form;
        this.importExcel = new ImportExcel(form.getRequest(), form.getResponse());
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    /**
     * Returns the new record so the caller can fill in its address and caption after it has been
     * added.
     */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    public void addColumn(String code, String name) {
        importExcel.addColumn(code, name);
    }

    public IPage show() throws Exception {
        importExcel.setTemplateId(menuCode + "." + funcCode);
        importExcel.init();
        DataSet files = importExcel.dataSet();
        // The two submit buttons below are named exportTemplate and importFile with value true;
        // the head of the read data set tells which one was pressed.
        if ("true".equals(files.head().getString("exportTemplate"))) {
            importExcel.exportTemplate();
            // Null means no page is rendered, because the template has already been written to the
            // response.
            return null;
        }
        UICustomPage page = new UICustomPage(form);
        UIToolbar toolbar = page.getToolBar(form);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("先下载模板，按模板的栏位填写后再导入");
        lines.forEach(help::addLine);
        if (!urls.isEmpty()) {
            UISheetUrl sheet = new UISheetUrl(toolbar);
            urls.forEach(sheet::addUrl);
        }
        UIForm upload = new UIForm(page.getContent());
        upload.setAction(menuCode + "." + funcCode).setProperty("enctype", "multipart/form-data");
        new UITextBox(upload).setType("file").setName("file1");
        new UIButton(upload).setName("exportTemplate").setValue("true").setText("下载模版").setProperty("type", "submit");
        new UIButton(upload).setName("importFile").setValue("true").setText("导入").setProperty("type", "submit");

        if (!"true".equals(files.head().getString("importFile")))
            return page;
        // No current file row means the import button was pressed without choosing a file.
        if (files.eof())
            return page.setMessage("请先选择需要导入的文件！");
        DataSet data;
        try {
            data = importExcel.readFileData(files.current());
        } catch (ColumnValidateException e) {
            // The column is shown plus one, so index 0 reads as column 1; the row is shown as
            // given.
            return page.setMessage(String.format("第%d行第%d列：%s", e.getRow(), e.getCol() + 1, e.getMessage()));
        }
        // The cast throws ClassCastException if the form does not implement IimportExcel.
        IimportExcel target = (IimportExcel) form;
        target.importBefore(form);
        DataSet results = new DataSet();
        int success = 0;
        for (DataRow row : data) {
            ImportResult result = target.importExecute(form, row);
            if (result.isResult())
                success++;
            // results.size() is evaluated after append() has run, so it already counts the row
            // just appended; the first result is numbered 2, which is its line in the sheet below
            // the header.
            results.append().setValue("Row_", results.size() + 1).setValue("Result_", result.isResult() ? "成功" : "失败")
                    .setValue("Message_", result.getMessage());
        }
        // These are copied into new locals because the insert lambda can capture only effectively
        // final variables, and success was changed in the loop.
        int total = data.size();
        int ok = success;
        // The UID_=0 condition serves only to open the entity for inserting one new record; the
        // file name comes from the current uploaded file row.
        ImportFileEntity file = EntityMany.open(form, ImportFileEntity.class, where -> where.eq("UID_", 0)).insert(item -> {
            item.setCorpNo_(form.getCorpNo());
            item.setMenuCode_(menuCode);
            item.setFuncCode_(funcCode);
            item.setFileName_(files.getString("_fileName_"));
            item.setTotal_(total);
            item.setSuccess_(ok);
            item.setAppUser_(form.getUserCode());
            item.setAppDate_(new Datetime());
        });
        // The result is true only when every row succeeded; with zero rows 0 equals 0, so an empty
        // sheet also counts as success.
        ResultMessage message = new ResultMessage().setResult(ok == total)
                .setMessage(String.format("共导入 %d 笔，成功 %d 笔", total, ok));
        target.importAfter(form, data, file, message);
        // The message is read after importAfter, so any text it set on the ResultMessage is what
        // the page shows.
        page.setMessage(message.getMessage());
        // Moves the cursor back to the first row, because the append loop left it on the last one.
        results.first();
        var grid = page.createGrid(page.getContent(), results);
        new StringField(grid, "行号", "Row_", 2);
        new StringField(grid, "结果", "Result_", 2);
        new StringField(grid, "说明", "Message_", 10);
        return page;
    }
}
