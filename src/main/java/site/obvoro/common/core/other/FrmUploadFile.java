/*
 * Manages the attachments of one document tbNo for the page named by formId. execute lists the
 * s_file_attach rows for the corp, formId and tbNo, and adds delete links and an upload form
 * unless the page is view-only. upload stores each posted file in MongoOSS and then inserts its
 * row; deleteFile removes the stored object and then the row. Both redirect to formId.uploadFile
 * with status 0, so the owning page must expose that entry and route upload and deleteFile here.
 * addMenuPath and setFormId must be called before any of the three.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 单据附件：列出、上传与删除单据 tbNo 的附件（表 s_file_attach，文件存于 MongoOSS）；由单据页面取得后交给其
 * formId 的 upload、deleteFile 处理；status 非 0（已审核）时只能查看
 */
@Component
@Scope("prototype")
public class FrmUploadFile extends CustomForm {
    private static final String TABLE = "s_file_attach";
    /**
     * Header links held as url and caption pairs, added on the left in insertion order.
     */
    private final List<String[]> menus = new ArrayList<>();
    /**
     * Must be set before the page methods run, because every query, storage key and URL uses it.
     */
    private String formId;

    public void addMenuPath(String url, String caption) {
        menus.add(new String[] { url, caption });
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public IPage execute() {
        String tbNo = getRequest().getParameter("tbNo");
        // Only a status of exactly 0 allows editing; a missing or other value makes the page
        // view-only.
        boolean readonly = !"0".equals(getRequest().getParameter("status"));
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        for (String[] menu : menus)
            header.addLeftMenu(menu[0], menu[1]);
        header.setPageTitle("附件");
        new UISheetHelp(page.getToolBar(this)).addLine(readonly ? "单据已审核，附件只能查看" : "上传或删除单据的附件");
        DataSet files = new ParamQuery("select UID_,Name_,Size_,AppDate_ from " + TABLE
                + " where CorpNo_=? and FormId_=? and TBNo_=? order by UID_", getCorpNo(), formId, tbNo).open();
        StringBuilder html = new StringBuilder("<ul class=\"files\">");
        for (var file : files) {
            // Names come from uploaded file names and are written as raw HTML, so they are
            // escaped.
            html.append(String.format("<li>%s（%d 字节，%s）", UIText.escape(file.getString("Name_")), file.getInt("Size_"),
                    file.getString("AppDate_")));
            if (!readonly)
                html.append(String.format(" <a href=\"%s\">删除</a>", UIText.escape(UrlRecord.builder(formId + ".deleteFile")
                        .put("tbNo", tbNo).put("uid", file.getString("UID_")).build().getUrl())));
            html.append("</li>");
        }
        new UIText(page.getContent()).setText(html.append("</ul>").toString());
        if (!readonly) {
            UIForm form = new UIForm(page.getContent());
            form.setAction(UrlRecord.builder(formId + ".upload").put("tbNo", tbNo).build().getUrl());
            form.setEnctype("multipart/form-data");
            // The multiple attribute lets one submit send several files, and upload handles each
            // one.
            new UIText(form).setText("<input type=\"file\" name=\"file\" multiple>");
            new ButtonField(form, "上传", "upload", "true");
        }
        return page;
    }

    /** 存入提交的文件，回到附件列表 */
    public IPage upload() throws IOException, FileUploadException {
        String tbNo = getRequest().getParameter("tbNo");
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        for (FileItem item : upload.parseRequest(getRequest())) {
            try {
                // Form fields and empty file parts are skipped; the finally block still deletes
                // their temporary data.
                if (item.isFormField() || item.getSize() == 0)
                    continue;
                // Strips any directory part the browser sent, e.g. C:\docs\a.pdf or dir/a.pdf
                // becomes a.pdf.
                String name = item.getName().replaceAll(".*[/\\\\]", "");
                // The timestamp prefix keeps two uploads of the same name for one document apart
                // in storage, while Name_ keeps the plain name for display.
                String fileName = String.format("%s/%s/%s/%s-%s", getCorpNo(), formId, tbNo, new Datetime().getTimestamp(), name);
                try (InputStream in = item.getInputStream()) {
                    // The object is stored before the row is inserted, so a failed upload leaves
                    // no row pointing to a missing object.
                    MongoOSS.upload(fileName, in, null);
                }
                // FileName_ keeps the storage key, which deleteFile later uses to remove the
                // object.
                new ParamQuery("insert into " + TABLE + " (CorpNo_,FormId_,TBNo_,Name_,FileName_,Size_,AppUser_,AppDate_)"
                        + " values (?,?,?,?,?,?,?,?)", getCorpNo(), formId, tbNo, name, fileName, (int) item.getSize(),
                        getUserCode(), new Datetime()).execute();
            } finally {
                // Deletes the disk or memory copy kept by DiskFileItemFactory, whether or not
                // storing succeeded.
                item.delete();
            }
        }
        return new RedirectPage(this, UrlRecord.builder(formId + ".uploadFile").put("tbNo", tbNo).put("status", "0").build().getUrl());
    }

    /** 删除附件 uid，回到附件列表 */
    public IPage deleteFile() {
        String tbNo = getRequest().getParameter("tbNo");
        // The lookup also matches corp and formId, so a uid from another corp or page finds
        // nothing and the request only redirects.
        DataSet file = new ParamQuery("select FileName_ from " + TABLE + " where UID_=? and CorpNo_=? and FormId_=?",
                getRequest().getParameter("uid"), getCorpNo(), formId).open();
        if (!file.eof()) {
            MongoOSS.delete(file.getString("FileName_"));
            new ParamQuery("delete from " + TABLE + " where UID_=?", getRequest().getParameter("uid")).execute();
        }
        return new RedirectPage(this, UrlRecord.builder(formId + ".uploadFile").put("tbNo", tbNo).put("status", "0").build().getUrl());
    }
}
