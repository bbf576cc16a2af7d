/*
 * Serves the admin pages that list, add, edit and delete client application records held by a
 * remote client-management service. The list page (execute) sends its search row to the service
 * and renders the result as a grid whose links lead to the append, modify and delete actions. The
 * append and modify pages only render multipart forms, which post to upload and updateXinxi. Those
 * two handlers parse the multipart body, send accepted files to object storage, call the service,
 * then redirect. Pages share state through per-user memory buffers keyed by page name: a handler
 * writes a "msg" entry into the target page's buffer before redirecting, and the target page shows
 * it once and then blanks it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registered as a prototype-scoped Spring component, so every lookup yields a new instance, and
 * access requires the service.book.manage permission.
 */
@Webform(module = "admin", name = "客户端管理", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmClientManage extends CustomForm {

    /**
     * Builds the list page by reading search criteria into a form backed by this page's buffer,
     * asking the service for matching records, and rendering one grid row per record. If the
     * service call fails, its message is shown and no grid is built.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmClientManage.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击应用名称可管理应用版本");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.setCaption("相关操作");
        section2.addUrl().setName("系统版本日志").setSite("FrmVersionLogsManage").setTarget("_blank");

        // This buffer uses the same key that upload and delete write their "msg" into, so their
        // result messages appear here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmClientManage").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // The application-type filter maps "false" to standard and "true" to custom. "false"
            // is preset on the data row before the saved config and the request are read, so a
            // fresh visit starts on standard apps.
            search.addBlock(formStyle.getString("应用类型", "Custom_").toMap("false", "标准").toMap("true", "客制"));
            search.dataRow().setValue("Custom_", "false");
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row, including SearchText_ and Custom_, is sent to the service as
            // the query.
            ServiceSign svr = AdminServices.SvrClientManage.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            ItField it = new ItField(grid);//序号
            AbstractField col1 = new StringField(grid, "logo ", "LogoUrl_", 2);
            // The logo column prints the stored LogoUrl_ into an img tag instead of showing the
            // URL as text.
            col1.createText((record, html) -> html.print("<img src='%s' style='width: 2.5em;'>", record.getString("LogoUrl_")));
            AbstractField col2 = new StringField(grid, "应用名称 ", "Name_", 4).setShortName("");
            // Clicking an application name opens the version page for that record's AppCode_.
            col2.createUrl((record, url) -> {
                url.setSite("FrmClientVersion");
                url.putParam("appCode", record.getString("AppCode_"));
            });
            AbstractField col3 = new StringField(grid, "应用代码 ", "AppCode_", 6);
            AbstractField col4 = new StringField(grid, "应用简介 ", "Remark_", 12);
            RadioField col5 = new RadioField(grid, "适配版本 ", "SupportOS_", 4);
            col5.add("Android", "iOS", "Windows");
            StringField col7 = new StringField(grid, "类型", "Custom_", 3);
            // The type column does not read Custom_. It derives its text from CustomCorpNo_: an
            // empty value shows 标准 (standard), and any other value, such as a corp number, shows
            // 客制 (custom).
            col7.createText((record, html) -> html.println(!"".equals(record.getString("CustomCorpNo_")) ? "客制" : "标准"));
            AbstractField col6 = new StringField(grid, "创建时间 ", "CreateDate_", 4);
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            opera1.setValue("删除");
            // Delete links carry the record's UID_ and a confirmation hint that names the record
            // before FrmClientManage.delete is requested.
            opera1.createUrl((record, url) -> {
                url.setSite("FrmClientManage.delete");
                url.putParam("uid", record.getString("UID_"));
                url.setHintMsg(String.format("请注意：您正在删除【%s】应用项目，是否继续？", record.getString("Name_")));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue("修改");
            opera2.createUrl((record, url) -> {
                url.setSite("FrmClientManage.modify");
                url.putParam("uid", record.getString("UID_"));
            });
            // On phones each record is laid out as one line with the index, name and both actions,
            // followed by one stacked line for each remaining column. For other clients no lines
            // are added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera1, opera2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // A message left by an earlier action is shown once and then cleared, so a refresh
            // does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Renders the edit form for one record and posts it as multipart to updateXinxi. The uid is
     * read through jspPage.getValue with this method's buffer; updateXinxi redirects back here
     * with no uid parameter.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmClientManage", "客户端管理");
        header.setPageTitle("修改");
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改项目信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage.modify")) {
            UIFormVertical upload = new UIFormVertical(jspPage.getContent());
            upload.setAction("FrmClientManage.updateXinxi");
            upload.setId("modify");
            upload.setEnctype("multipart/form-data");
            String uid = jspPage.getValue(buff, "uid");
            // Without a uid there is no record to load, so the page stops and shows a message.
            if ("".equals(uid)) {
                jspPage.setMessage("uid为空，无法修改");
                return jspPage;
            }
            // The search service is reused with only UID_ set, and the current row of its result
            // fills the form.
            ServiceSign svr = AdminServices.SvrClientManage.search.callRemote(
                    new CenterToken(this), DataRow.of("UID_", uid));

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow head = svr.dataOut().current();
            upload.setRecord(head);
            // UID_ travels as a hidden field so that updateXinxi can tell the service which record
            // to change.
            new StringField(upload, "id", "UID_").setHidden(true);
            new StringField(upload, "应用代码", "AppCode_");
            new StringField(upload, "应用名称 ", "Name_");
            new TextAreaField(upload, "应用简介", "Remark_");
            // The supported operating systems are submitted as the codes 0, 1 and 2.
            OptionField fdType = new OptionField(upload, "适配版本", "SupportOS_");
            fdType.put("0", "Android");
            fdType.put("1", "iOS");
            fdType.put("2", "Windows");
            // The custom corp number is only displayed. updateXinxi reads no CustomCorpNo_ part,
            // so editing cannot change it.
            new StringField(upload, "客制帐套", "CustomCorpNo_").setReadonly(true);
            new UploadField(upload, "logo", "LogoUrl_");
            upload.readAll();
            // The save button submits the form by its id, modify.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", upload.getId()));
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Renders the empty add form and posts it as multipart to upload. It uses the same form id,
     * modify, as the edit page. Its buffer is the one upload writes to when the service rejects a
     * new record.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmClientManage", "客户端管理");
        header.setPageTitle("增加");
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增项目");
        section.addLine("特别注意：新增标准应用项目时，客制帐套栏位不需要填写！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage.append")) {
            UIFormVertical upload = new UIFormVertical(jspPage.getContent());
            upload.setAction("FrmClientManage.upload");
            upload.setId("modify");
            upload.setEnctype("multipart/form-data");
            new StringField(upload, "应用代码", "AppCode_");
            new StringField(upload, "应用名称", "Name_");
            new TextAreaField(upload, "应用简介", "Remark_");
            OptionField fdType = new OptionField(upload, "适配版本", "SupportOS_");
            fdType.put("0", "Android");
            fdType.put("1", "iOS");
            fdType.put("2", "Windows");
            new StringField(upload, "客制帐套", "CustomCorpNo_").setPlaceholder("标准应用此项不需要填写！");
            new UploadField(upload, "logo", "LogoUrl_");
            upload.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", upload.getId()));
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles the add form. It walks every multipart part, keeps the known text fields and uploads
     * each accepted file; the key of the last accepted file becomes the logo. It then calls the
     * append service and redirects.
     */
    public IPage upload() throws Exception {
        String fileKey = null;
        String remark = "";
        String name = "";
        String appCode = "";
        String supportOS = "";
        String customCorpNo = "";

        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Parts larger than 20480 bytes are kept in temporary files rather than in memory.
        factory.setSizeThreshold(20480);
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<?> uploadFiles = upload.parseRequest(getRequest());
        for (int i = 0; i < uploadFiles.size(); i++) {
            FileItem fileItem = (FileItem) uploadFiles.get(i);
            if (!fileItem.isFormField()) {
                // Empty file inputs, as sent when no logo is chosen, are skipped, and fileKey
                // stays null.
                if (fileItem.getSize() > 0) {
                    String fileName = fileItem.getName().toLowerCase();
                    // The stored name is a random UUID with the dashes removed, plus an extension
                    // taken from the lowercased upload name. Files with any other extension are
                    // skipped without an error.
                    String fileUName = UUID.randomUUID().toString().replace("-", "");
                    if (!((fileName.endsWith(".jpg") || fileName.endsWith(".png")) || fileName.endsWith(".gif")
                            || fileName.endsWith(".zip") || fileName.endsWith(".rar"))) {
                        continue;
                    }
                    if (fileName.endsWith(".jpg")) {
                        fileUName += ".jpg";
                    } else if (fileName.endsWith("png")) {
                        fileUName += ".png";
                    } else if (fileName.endsWith(".gif")) {
                        fileUName += ".gif";
                    } else if (fileName.endsWith(".zip")) {
                        fileUName += ".zip";
                    } else if (fileName.endsWith(".rar")) {
                        fileUName += ".rar";
                    }
                    // The key embeds appCode as read so far, so it contains the code only if the
                    // AppCode_ part comes before the file part. The add form places the upload
                    // field last, so a logo for code APP01 is stored under
                    // client/APP01/logn/<uuid>.png.
                    fileKey = String.format("client/%s/logn/%s", appCode, fileUName);
                    try (InputStream in = fileItem.getInputStream()) {
                        MongoOSS.upload(fileKey, in, null);
                    }
                }
            } else {
                if ("Name_".equals((fileItem).getFieldName())) {
                    // Text parts without a declared charset arrive decoded as ISO-8859-1. Turning
                    // them back into those bytes and decoding as UTF-8 recovers non-Latin text
                    // such as Chinese names.
                    name = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("Remark_".equals((fileItem).getFieldName())) {
                    remark = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("AppCode_".equals((fileItem).getFieldName())) {
                    appCode = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("SupportOS_".equals((fileItem).getFieldName())) {
                    supportOS = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("CustomCorpNo_".equals((fileItem).getFieldName())) {
                    customCorpNo = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        // path is built even when no file was accepted, but it is stored only when fileKey is set.
        String path = ObvoroOss.host() + "/" + fileKey;
        // 保存数据信息
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage.append");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage")) {
            DataRow headIn = new DataRow();
            headIn.setValue("Name_", name);
            headIn.setValue("Remark_", remark);
            headIn.setValue("AppCode_", appCode);
            headIn.setValue("SupportOS_", supportOS);
            // Without an uploaded file, LogoUrl_ is left out of the row sent to the service.
            if (fileKey != null && !"".equals(fileKey)) {
                headIn.setValue("LogoUrl_", path);
            }
            headIn.setValue("CustomCorpNo_", customCorpNo);
            // 呼叫本机或远程服务
            ServiceSign svr = AdminServices.SvrClientManage.append.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmClientManage.append");
            }
            buff2.setValue("msg", String.format("新增【%s】成功！", name));
            return new RedirectPage(this, "FrmClientManage");
        }
    }

    /**
     * Deletes the record whose UID_ comes from the uid request parameter. Both outcomes return to
     * the list page, with either the service's error message or a success message in the list
     * buffer.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage")) {
            String uid = getRequest().getParameter("uid");
            // 呼叫本机或远程服务
            ServiceSign svr = AdminServices.SvrClientManage.delete.callRemote(
                    new CenterToken(this), DataRow.of("UID_", uid));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmClientManage");
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmClientManage");
        }
    }

    /**
     * Handles the edit form the same way as upload, with three differences: it also reads UID_, it
     * ignores CustomCorpNo_, and it calls the modify service. The stored file name here keeps the
     * UUID dashes. Both outcomes redirect back to the edit page with the message in that page's
     * buffer.
     */
    public IPage updateXinxi() throws Exception {
        String fileKey = null;
        String name = "";
        String appCode = "";
        String supportOS = "";
        String uid = "";
        String remark = "";

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(20480);
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<?> uploadFiles = upload.parseRequest(getRequest());
        for (int i = 0; i < uploadFiles.size(); i++) {
            FileItem fileItem = (FileItem) uploadFiles.get(i);
            if (!fileItem.isFormField()) {
                if (fileItem.getSize() > 0) {
                    String fileName = fileItem.getName().toLowerCase();
                    String fileUName = UUID.randomUUID().toString();
                    if (!((fileName.endsWith(".jpg") || fileName.endsWith(".png")) || fileName.endsWith(".gif")
                            || fileName.endsWith(".zip") || fileName.endsWith(".rar"))) {
                        continue;
                    }
                    if (fileName.endsWith(".jpg")) {
                        fileUName += ".jpg";
                    } else if (fileName.endsWith("png")) {
                        fileUName += ".png";
                    } else if (fileName.endsWith(".gif")) {
                        fileUName += ".gif";
                    } else if (fileName.endsWith(".zip")) {
                        fileUName += ".zip";
                    } else if (fileName.endsWith(".rar")) {
                        fileUName += ".rar";
                    }
                    // As in upload, appCode here is whatever the loop has read before reaching
                    // this file part.
                    fileKey = String.format("client/%s/logn/%s", appCode, fileUName);
                    try (InputStream in = fileItem.getInputStream()) {
                        MongoOSS.upload(fileKey, in, null);
                    }
                }
            } else {
                if ("Name_".equals((fileItem).getFieldName())) {
                    name = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("UID_".equals((fileItem).getFieldName())) {
                    uid = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("Remark_".equals((fileItem).getFieldName())) {
                    remark = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("AppCode_".equals((fileItem).getFieldName())) {
                    appCode = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if ("SupportOS_".equals((fileItem).getFieldName())) {
                    supportOS = new String((fileItem).getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        String path = ObvoroOss.host() + "/" + fileKey;
        // 保存数据信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientManage.modify")) {
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            headIn.setValue("Name_", name);
            headIn.setValue("Remark_", remark);
            headIn.setValue("AppCode_", appCode);
            headIn.setValue("SupportOS_", supportOS);
            // Without a new file, LogoUrl_ is omitted, so the row sent to modify carries no logo
            // value.
            if (fileKey != null && !"".equals(fileKey)) {
                headIn.setValue("LogoUrl_", path);
            }
            // 呼叫本机或远程服务
            ServiceSign svr = AdminServices.SvrClientManage.modify.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmClientManage.modify");
            }
            buff.setValue("msg", "修改成功！");
            return new RedirectPage(this, "FrmClientManage.modify");
        }
    }

    /**
     * Passes the requested function id straight to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
