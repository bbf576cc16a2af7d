/*
 * Serves a company-settings web form with several pages: editing the main-products text through
 * remote service calls, managing company images kept in object storage with their URLs stored in
 * one Mongo book-info record per company number, and viewing or changing the attestation category.
 * The image pages form a cycle: ourImages lists five image kinds and posts uploads to uploadsImg,
 * each listed image links to delete with its field name and position, and both handlers redirect
 * back to ourImages. All three share a per-user MemoryBuffer under the key
 * "TFrmSetCorp.ourImages", whose "msg" value carries the outcome across the redirect and is
 * cleared once shown. The desktop and phone category pages read the current status from a remote
 * service and allow a change only while the company is not yet authenticated.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.phone.Block107;
import cn.cerc.ui.phone.Block111;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.core.agent.OurInfoAgent;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registered as a web form in the basic-settings menu group and gated by the "users" permission;
 * prototype scope makes Spring create a new instance for each bean lookup.
 */
@Webform(module = "it", name = "企业相关设置", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-09-26")
public class TFrmSetCorp extends CustomForm {

    /**
     * 主营商品设置
     *
     * @throws Exception 抛错
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("系统设置");
        header.setPageTitle("主营商品设置");

        // Loads the stored main-products text; a failed call aborts the page with the service's
        // own message instead of rendering an empty field.
        ServiceSign svr1 = AdminServices.TAppOurInfo.getBookReadme.callRemote(new CenterToken(this), new DataRow());
        if (svr1.isFail())
            throw new WorkingException(svr1.dataOut().message());

        UIForm aform = new UIForm(jspPage.getContent());
        aform.setAction("TFrmSetCorp");

        Block111 b111 = new Block111(aform);
        b111.getLabel().setText("主营商品：");
        // Pre-fills the input with the stored "readme_" value, so a plain visit shows the existing
        // text.
        b111.getInput().setText(svr1.dataOut().head().getString("readme_"));
        b111.getInput().setName("readme");
        b111.getSearch().setText("保存");
        b111.getSearch().setName("save");
        // The button is named "save", so this parameter exists only when the form was submitted
        // with it; a plain visit skips the update entirely.
        String submit = this.getRequest().getParameter("save");
        if (submit != null) {
            String readme = this.getRequest().getParameter("readme");
            // Sends the submitted text as "readme_"; on success the input shows the submitted text
            // directly rather than reloading it from the service.
            ServiceSign svr2 = AdminServices.TAppOurInfo.updateBookReadme.callRemote(new CenterToken(this), DataRow.of("readme_", readme));
            if (svr2.isFail())
                throw new WorkingException(svr2.dataOut().message());
            b111.getInput().setText(readme);
            jspPage.setMessage("保存成功！");
        }
        return jspPage;
    }

    /**
     * 企业图片管理
     */
    public IPage ourImages() throws WorkingException, ServiceExecuteException, CorpNotFindException {
        Vine012Upload jspPage = new Vine012Upload(this);
        jspPage.addCssFile("css/FrmJournalism_append.css");
        jspPage.addCssFile("css/TFrmSetCorp.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("企业图片管理");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        section.addLine("企业图片管理");
        section.addLine("商品默认图上传尺寸为：180*224");
        section.addLine("企业Logo上传尺寸为：210*95");
        section.addLine("看板Logo推荐尺寸为：40*40");

        // Opens the per-user buffer that uploadsImg and delete also write to; try-with-resources
        // closes it after the pending message has been read and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSetCorp.ourImages")) {
            UploadView upload = new UploadView(jspPage.getDocument().getContent());
            // The form posts to uploadsImg, and the five input names given below (iconFile,
            // productFile, ourFile, signatureFile, kanbanFile) are exactly the field names
            // uploadsImg branches on.
            upload.setAction("TFrmSetCorp.uploadsImg");
            new UploadField(upload, "商品默认图", "iconFile");
            new UploadField(upload, "企业logo", "productFile");
            new UploadField(upload, "证件", "ourFile");
            new UploadField(upload, "印章", "signatureFile");
            new UploadField(upload, "看板logo", "kanbanFile");

            new ButtonField(upload.getButtons(), "上传图片", "submit", "upload");
            upload.readAll();

            // Reads the book-info document for the current company; when none exists no image
            // lists are drawn, but a pending message is still shown further down.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.open();
            if (!mongo.eof()) {
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea image_block");
                var iconFiles = new UIImageList(group, "商品默认图");
                var productFiles = new UIImageList(group, "企业logo");
                var ourFiles = new UIImageList(group, "证件图片");
                var signatureFiles = new UIImageList(group, "印章图片");
                var kanbanFiles = new UIImageList(group, "看板logo");
                int i;

                // 处理默认图字段
                OurInfoEntity ourinfo = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
                // True when the company is not authenticated; the same flag is passed as the third
                // argument of every image entry added below.
                boolean Authentication_ = !ourinfo.getAuthentication_();
                i = 0;
                // Single-image fields hold one URL string, empty when unset; i is 0 here, so
                // fileNo is always "0" for these links, and delete does not read fileNo for them.
                if (!"".equals(mongo.getString("iconImage_"))) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmSetCorp.delete");
                    deleteUrl.putParam("fileField", "iconImage_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    iconFiles.add(mongo.getString("iconImage_"), deleteUrl.getUrl(),
                            Authentication_);
                }

                // 处理企业Logo字段
                i = 0;
                if (!"".equals(mongo.getString("productImage_"))) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmSetCorp.delete");
                    deleteUrl.putParam("fileField", "productImage_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    productFiles.add(mongo.getString("productImage_"), deleteUrl.getUrl(),
                            Authentication_);
                }

                // 处理证件字段
                i = 0;
                // License images are a list, so fileNo is the position in it; with three stored
                // URLs the links carry fileNo 0, 1 and 2, and delete with fileNo=1 removes the
                // middle one. The reset of i just above keeps these positions starting at 0.
                List<Object> ourImages = mongo.assignList("ourImages_");
                for (Object key : ourImages) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmSetCorp.delete");
                    deleteUrl.putParam("fileField", "ourImages_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    ourFiles.add(key.toString(), deleteUrl.getUrl(), Authentication_);
                }

                // 印章字段
                i = 0;
                if (!"".equals(mongo.getString("signature_"))) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmSetCorp.delete");
                    deleteUrl.putParam("fileField", "signature_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    signatureFiles.add(mongo.getString("signature_"), deleteUrl.getUrl(),
                            Authentication_);
                }

                // 看板Logo字段
                i = 0;
                if (!"".equals(mongo.getString("KanbanLogoImg_"))) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmSetCorp.delete");
                    deleteUrl.putParam("fileField", "KanbanLogoImg_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    kanbanFiles.add(mongo.getString("KanbanLogoImg_"), deleteUrl.getUrl(),
                            Authentication_);
                }
            }
            // 上传或删除操作留下的消息
            String msg = jspPage.getValue(buff, "msg"); // 取出来显示给用户
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 保存资料上传
     */
    public IPage uploadsImg() throws Exception {
        // Uses the same buffer key as ourImages, so a message written here appears on the page the
        // redirect leads to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSetCorp.ourImages")) {
            // 使用Apache文件上传组件处理文件上传步骤：
            // 1.创建一个DiskFileItemFactory工厂
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // 2.设置工厂的缓冲区的大小，当上传的文件大小超出设置的缓冲区大小就会生成一个临时文件
            factory.setSizeThreshold(5 * 1024);
            // 3.创建一个文件上传解析器
            ServletFileUpload upload = new ServletFileUpload(factory);
            // 4.使用ServletFileUpload解析器解析上传数据，解析结果返回的是一个List<FileItem>集合，每一个FileItem对应一个Form表单的输入项
            List<FileItem> fileItems = upload.parseRequest(getRequest());
            // 5.生成图片保存路径
            String path = getRequest().getServletContext().getRealPath("uploads");
            String filePath = path + "\\";
            // 判断存放上传文件的目录是否存在
            if (!new File(filePath).isDirectory()) {
                // 创建目录
                new File(filePath).mkdirs();
            }
            // Counts only items with a non-empty file name; plain form fields such as the button
            // have no file name, so with five file inputs left blank total stays 0.
            int total = 0;
            for (FileItem fileItem : fileItems) {
                String fileName = fileItem.getName();
                if (fileName != null && !"".equals(fileName)) {
                    total++;
                }
            }
            // 如果都未选择文件提示
            if (total == 0) {
                // Nothing is stored in the database or object storage in this case; the message
                // travels through the buffer and ourImages shows it after the redirect.
                buff.setValue("msg", "请选择需要上传的文件");
                return new RedirectPage(this, "TFrmSetCorp.ourImages");
            }
            // 6.遍历fileItems集合
            for (int i = 0; i < fileItems.size(); i++) {
                FileItem fileItem = fileItems.get(i);
                // 判断FileItem是否为上传文件项 如果不为空继续
                if (!fileItem.isFormField() && fileItem.getSize() != 0) {
                    // 判断是否为图片 只支持 .jpg,.png
                    String fileName = fileItem.getName().toLowerCase();
                    // The name is lower-cased first, so "SEAL.PNG" passes; any other extension
                    // throws and ends the loop, while items earlier in the list have already been
                    // uploaded and posted.
                    if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png")) {
                        throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
                    }
                    // 保存图片
                    if ("iconFile".equals(fileItem.getFieldName())) {
                        // 查询是否存在
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getBookInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.open();

                        // The first upload for a company creates its record and sets corpNo_,
                        // which is the key every later query in this class filters on.
                        if (mongo.eof()) {
                            mongo.append();
                            mongo.setValue("corpNo_", getCorpNo());
                        } else {
                            mongo.edit();
                        }
                        // The previous object is removed before the new one is uploaded, so the
                        // field only ever points at the latest icon; delete receives the stored
                        // string unchanged.
                        String iconImage = mongo.getString("iconImage_");
                        if (!"".equals(iconImage))
                            MongoOSS.delete(iconImage);

                        // Object key is company number, a new GUID and a fixed ".jpg" suffix, e.g.
                        // "C01/<guid>.jpg", regardless of whether the uploaded file was a .png or
                        // .jpg.
                        String ossFile = String.format("%s/%s.jpg", getCorpNo(), Utils.getGuid());
                        try (InputStream in = fileItem.getInputStream()) {
                            MongoOSS.upload(ossFile, in, null);
                        }

                        // The stored value is the storage host followed by the object key, which
                        // is the string ourImages displays and delete later passes back to
                        // storage.
                        mongo.setValue("iconImage_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                        mongo.post();
                    } else if ("signatureFile".equals(fileItem.getFieldName())) {
                        // 查询是否存在
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getBookInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.open();
                        // 是否新增状态
                        if (mongo.eof()) {
                            mongo.append();
                            mongo.setValue("corpNo_", getCorpNo());
                        } else {
                            mongo.edit();
                        }
                        String signature = mongo.getString("signature_");
                        if (!"".equals(signature))
                            MongoOSS.delete(signature);

                        // Unlike the other single-image fields, the seal is stored under a ".png"
                        // key.
                        String ossFile = String.format("%s/%s.png", getCorpNo(), Utils.getGuid());
                        try (InputStream in = fileItem.getInputStream()) {
                            MongoOSS.upload(ossFile, in, null);
                        }

                        mongo.setValue("signature_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                        mongo.post();
                    } else if ("ourFile".equals(fileItem.getFieldName())) {
                        // The license file is uploaded before the record is opened and lives under
                        // a "license" subfolder; it is appended to the list rather than replacing
                        // an entry, so licenses accumulate.
                        String ossFile = String.format("%s/license/%s", getCorpNo(), Utils.getGuid() + ".jpg");
                        try (InputStream in = fileItem.getInputStream()) {
                            MongoOSS.upload(ossFile, in, null);
                        }
                        // 查询是否存在
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getBookInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.open();
                        // 是否新增状态
                        if (mongo.eof()) {
                            mongo.append();
                            mongo.setValue("corpNo_", getCorpNo());
                        } else {
                            mongo.edit();
                        }
                        List<Object> items = mongo.assignList("ourImages_");
                        // The new host-prefixed URL goes to the end of "ourImages_", giving it the
                        // highest fileNo on the next listing; post then saves the record.
                        items.add(String.format("%s/%s", ObvoroOss.host(), ossFile));

                        mongo.post();
                    } else if ("productFile".equals(fileItem.getFieldName())) {
                        // 查询是否存在
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getBookInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.open();

                        if (mongo.eof()) {
                            mongo.append();
                            mongo.setValue("corpNo_", getCorpNo());
                        } else {
                            mongo.edit();
                        }
                        String productImage = mongo.getString("productImage_");
                        if (!"".equals(productImage))
                            MongoOSS.delete(productImage);

                        String ossFile = String.format("%s/%s.jpg", getCorpNo(), Utils.getGuid());
                        try (InputStream in = fileItem.getInputStream()) {
                            MongoOSS.upload(ossFile, in, null);
                        }

                        mongo.setValue("productImage_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                        mongo.post();
                    } else if ("kanbanFile".equals(fileItem.getFieldName())) {
                        // 查询是否存在
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getBookInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.open();

                        if (mongo.eof()) {
                            mongo.append();
                            mongo.setValue("corpNo_", getCorpNo());
                        } else {
                            mongo.edit();
                        }
                        String kanbanLogoImg = mongo.getString("KanbanLogoImg_");
                        if (!"".equals(kanbanLogoImg))
                            MongoOSS.delete(kanbanLogoImg);

                        String ossFile = String.format("%s/%s.jpg", getCorpNo(), Utils.getGuid());
                        try (InputStream in = fileItem.getInputStream()) {
                            MongoOSS.upload(ossFile, in, null);
                        }

                        mongo.setValue("KanbanLogoImg_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                        mongo.post();
                    }
                }
            }

            // Reached only when every item was processed without an exception; a validation
            // failure skips this message.
            buff.setValue("msg", "图片上传成功！");
        }
        // 重新刷新缓存
        ((OurInfoAgent) Application.getBean(OurInfoAgent.class)).flush(this);
        return new RedirectPage(this, "TFrmSetCorp.ourImages");
    }

    /**
     * 删除图片
     */
    public IPage delete() throws DataValidateException {
        String corpNo = getCorpNo();
        // Field name comes from the delete links built in ourImages and selects which stored image
        // is removed.
        String fileField = getRequest().getParameter("fileField");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSetCorp.ourImages")) {
            // 执行删除操作
            String msg = "";
            // 取得原图片名称
            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getBookInfo());
            ds.add("where corpNo_='%s'", corpNo);
            ds.open();
            // When the company has no record nothing is deleted or posted, yet the deletion
            // message below is still stored.
            if (!ds.eof()) {
                ds.edit();
                if ("iconImage_".equals(fileField)) {
                    // 默认图
                    String fileUrl = ds.getString("iconImage_");
                    MongoOSS.delete(fileUrl);
                    // 重置字段
                    ds.setValue("iconImage_", "");
                } else if ("ourImages_".equals(fileField)) {
                    // 证件
                    int fileNo = Integer.parseInt(getRequest().getParameter("fileNo"));
                    List<Object> items = ds.assignList(fileField);
                    String fileUrl = (String) items.get(fileNo);
                    MongoOSS.delete(fileUrl);
                    // 重置字段
                    items.remove(fileNo);
                } else if ("signature_".equals(fileField)) {
                    // 印章
                    String fileUrl = ds.getString("signature_");
                    MongoOSS.delete(fileUrl);
                    // 重置字段
                    ds.setValue("signature_", "");
                } else if ("productImage_".equals(fileField)) {
                    // 企业Logo
                    String fileUrl = ds.getString("productImage_");
                    MongoOSS.delete(fileUrl);
                    // 重置字段
                    ds.setValue("productImage_", "");
                } else if ("KanbanLogoImg_".equals(fileField)) {
                    // 看板Logo
                    String fileUrl = ds.getString("KanbanLogoImg_");
                    MongoOSS.delete(fileUrl);
                    // 重置字段
                    ds.setValue("KanbanLogoImg_", "");
                } else {
                    // An unrecognised field name throws before post, so the opened record is left
                    // unchanged and no message is written to the buffer.
                    throw new DataValidateException("不支持的字段名称：" + fileField);
                }
                ds.post();

            }
            // 处理返回值
            if ("".equals(msg)) {
                buff.setValue("msg", "该图片已删除！");
            } else {
                buff.setValue("msg", msg);
            }
        }

        // 重新刷新缓存
        ((OurInfoAgent) Application.getBean(OurInfoAgent.class)).flush(this);
        return new RedirectPage(this, "TFrmSetCorp.ourImages");
    }

    public IPage changeCategory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("变更认证类别");

        // Fetches the current company record; a failure shows the service message and returns the
        // page with no form.
        ServiceSign svr = AdminServices.TAppOurInfo.DownloadSingle.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        boolean authentication = svr.dataOut().head().getBoolean("Authentication_");
        int attestCategory = svr.dataOut().head().getInt("attestCategory_");
        String attestName = svr.dataOut().head().getString("attestName_");
        String attestDate = svr.dataOut().head().getString("attestDate_");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmSetCorp.changeCategory");

        UIFooter footer = jspPage.getFooter();
        // Only an unauthenticated company gets a save button; an authenticated one sees the
        // category read-only.
        if (!authentication)
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        Map<String, Integer> attestCategorys = getAttestCategoryList();
        if (!authentication) {
            OptionField fdOption = new OptionField(form1, "认证类别", "attestCategory");
            for (String key : attestCategorys.keySet()) {
                // Option keys are the numeric codes as text and labels are the names, and the
                // stored code is preselected; a stored 2 shows "店铺" selected under option "2".
                if (attestCategorys.get(key) == attestCategory)
                    form1.current().setValue(fdOption.getField(), attestCategorys.get(key));
                fdOption.put(Utils.intToStr(attestCategorys.get(key)), key);
            }
            section1.addLine("变更认证类别，根据实际情况选择相应的类别");
        } else {
            String attestCategoryName = "";
            // For an authenticated company the category is shown as a read-only text field holding
            // its name, alongside a notice with who attested it and when.
            StringField col1 = new StringField(form1, "认证类别", "attestCategory");
            col1.setReadonly(true);
            for (String key : attestCategorys.keySet()) {
                if (attestCategorys.get(key) == attestCategory) {
                    attestCategoryName = key;
                    form1.current().setValue(col1.getField(), key);
                }
            }
            section1.addLine(String.format(
                    "您的帐套类别已被云帆客服 %s 于%s 认证为 %s 类型，若有误，请您即联络客服修改，按此 <a href=\"TFrmContact\">查看客服联络方式</a>",
                    attestName, attestDate, attestCategoryName));
        }
        form1.readAll();

        String submit = this.getRequest().getParameter("opera");
        // A submission is applied only while not authenticated; the posted value is the numeric
        // code, so "4" parses to 4 and the message names "品牌商".
        if (submit != null && !authentication) {
            attestCategory = Integer.parseInt(this.getRequest().getParameter("attestCategory"));
            String name = "";
            // Maps the code back to its name for the confirmation; a code absent from the map
            // leaves the name empty.
            for (String key : attestCategorys.keySet()) {
                if (attestCategorys.get(key) == attestCategory)
                    name = key;
            }

            ServiceSign svr2 = AdminServices.TAppOurInfo.setCategory.callRemote(new CenterToken(this),
                    DataRow.of("attestCategory_", attestCategory));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("您已将认证类别设置为：" + name);
        }
        return jspPage;
    }

    public IPage changeCategory_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("变更认证类别");

        ServiceSign svr = AdminServices.TAppOurInfo.DownloadSingle.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        boolean authentication = svr.dataOut().head().getBoolean("Authentication_");
        int attestCategory = svr.dataOut().head().getInt("attestCategory_");
        String attestName = svr.dataOut().head().getString("attestName_");
        String attestDate = svr.dataOut().head().getString("attestDate_");

        UIGroupBox box1 = new UIGroupBox(jspPage.getContent());

        UIForm form = new UIForm(box1);
        form.setAction("TFrmSetCorp.changeCategory");
        form.setId("form");

        UIFooter footer = jspPage.getFooter();
        if (!authentication)
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        Map<String, Integer> attestCategorys = getAttestCategoryList();
        // Handled before the input block is built, so after a successful save the block below
        // preselects the newly chosen category.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !authentication) {
            // The phone form posts the category name, which the map turns back into its code;
            // "代理商" becomes 3.
            String name = this.getRequest().getParameter("attestCategory");
            attestCategory = attestCategorys.get(name);
            ServiceSign svr2 = AdminServices.TAppOurInfo.setCategory.callRemote(new CenterToken(this),
                    DataRow.of("attestCategory_", attestCategory));
            // A failed save only shows the message and the page is still built, unlike the desktop
            // version, which returns early.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
            } else {
                jspPage.setMessage("您已将认证类别设置为：" + name);
            }
        }

        if (!authentication) {
            Block107 block2 = new Block107(form);
            block2.getCaption().setText("认证类别：");
            block2.getInput().setName("attestCategory");
            block2.getInput().setPlaceholder("请点击选择认证类别");
            // Lists every category name as a choice and sets the input's value to the name
            // matching the current code.
            for (String key : attestCategorys.keySet()) {
                if (attestCategorys.get(key) == attestCategory)
                    block2.getInput().setValue(key);
                block2.getItems().add(key);
            }
        } else {
            String attestCategoryName = "";
            // Read-only line for an authenticated company, followed by the same attestation notice
            // as the desktop page.
            Block112 line12 = new Block112(box1);
            line12.setLeftText("认证类别：");
            for (String key : attestCategorys.keySet()) {
                if (attestCategorys.get(key) == attestCategory) {
                    attestCategoryName = key;
                    line12.setRightText(key);
                }
            }

            Block901 bk901 = new Block901(jspPage.getContent());
            bk901.addLine(
                    String.format(
                            "您的帐套类别已被云帆客服 %s 于%s 认证为 %s 类型，若有误，请您即联络客服修改，按此 <a href=\"TFrmContact\">查看客服联络方式</a>",
                            attestName, attestDate, attestCategoryName));
        }
        return jspPage;
    }

    /**
     * A LinkedHashMap keeps insertion order, so both pages list the categories from code 0 to 4;
     * each call builds a fresh map.
     */
    private Map<String, Integer> getAttestCategoryList() {
        Map<String, Integer> items = new LinkedHashMap<>();
        items.put("普通用户", 0);
        items.put("地藤会员", 1);
        items.put("店铺", 2);
        items.put("代理商", 3);
        items.put("品牌商", 4);
        return items;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
