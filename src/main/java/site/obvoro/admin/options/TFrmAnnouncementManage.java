/*
 * Serves an admin web form for announcements: listing them with filters, creating one, editing
 * one, changing its state, and uploading images for it. All data work goes through the remote
 * SvrAnnouncementManage services. Each page opens a MemoryBuffer keyed by the user code and a page
 * name. Actions that redirect write a "msg" value into the buffer of the target page, which shows
 * it once and then clears it. The list and details pages link to each other, and modifyState acts
 * only on the code and state query parameters that the details page puts in its links. upImage
 * parses a multipart request on its own and answers with JSON instead of a page.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.AnnouncementState;
import site.obvoro.common.admin.bo.SystemBulletinAgent;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.FileUtils;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the form as 平台公告管理 under the "it" module and requires the base.account.manage
 * permission. Prototype scope gives each bean lookup a fresh instance.
 */
@Description("维护系统的公告")
@Webform(module = "it", name = "平台公告管理", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-07")
public class TFrmAnnouncementManage extends CustomForm {

    /**
     * The default entry renders the search form, calls the remote search with its values, and
     * draws the results as phone chunks or as a PC grid, each row linking to preview and details.
     */
    @Override
    public IPage execute() throws Exception {
        // 页头
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("公告管理");
        // 说明页面
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("公告查询发布维护!");
        // 底部按钮
        jspPage.getFooter().addButton("增加", "TFrmAnnouncementManage.append");
        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmAnnouncementManage"})) {
            // The search form gets the same buffer, keyed by user code and this class name, that
            // later holds the message passed in by other actions.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            var announcementStatus = TypeSet.getAnnouncementStatus();
            {
                // 要查询的关键字
                SsrFormStyleDefault style = search.defaultStyle();
                // A free-text search box bound to SearchText_ gets focus when the page loads.
                search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
                // On phones the state and platform filters start hidden with the phone search
                // template. Other clients switch both filters to 选择显示 and use the _pc template.
                int display = ViewDisplay.默认隐藏.ordinal();
                // 手机加载模板执行查找
                search.templateId(this.getClass().getSimpleName() + "_execute_search");

                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    // PC加载模板执行查找
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // 状态
                var stateMap = new LinkedHashMap<String, String>();
                // LinkedHashMap keeps insertion order, so the empty key labelled 全部 comes first
                // and selecting it sends an empty State_ to the search. The status entries follow
                // in their own map order.
                stateMap.put("", "全部");
                stateMap.putAll(announcementStatus);
                search.addBlock(style.getString("状态", "State_").toMap(stateMap)).display(display);

                // 发布平台
                var platformMap = new LinkedHashMap<String, String>();
                platformMap.put("", "全部");
                // The same empty-key-first layout is used for the platform filter.
                platformMap.putAll(SystemBulletinAgent.Platform.getPlatformMap());
                search.addBlock(style.getString("发布平台", "Platform_").toMap(platformMap)).display(display);

                search.loadConfig(this);
                // readAll runs after all blocks are added, so the submitted SearchText_, State_
                // and Platform_ values are read into searchCurrent before the search is called.
                search.readAll(getRequest(), "submit", "search");
            }
            // The form's data row is sent as the search criteria. On failure only the service
            // message is shown and no result list is drawn.
            ServiceSign svr = AdminServices.SvrAnnouncementManage.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 手机特殊化显示
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 标准样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 通用样式
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                {
                    VuiBlock310101 blockHead = new VuiBlock310101(chunk);
                    blockHead.slot0(chunkStyle.getIt());
                    blockHead.slot1(chunkStyle.getRowNumber("发布平台", "Platform_").toList(SystemBulletinAgent.Platform.values()));
                    // dataOut.getString reads the dataset's current record, so each card's links
                    // carry the Code_ of the record being drawn. Preview opens in a new tab
                    // (_blank), while 修改 opens details in the same window.
                    blockHead.slot2(chunkCommonStyle.getCustomString("", "", () -> {
                        UIDiv div = new UIDiv(null);
                        UIUrl preView = new UIUrl(div);
                        preView.setText("预览");
                        preView.setSite("TFrmAnnouncementShow.modify").putParam("code", dataOut.getString("Code_"))
                                .setTarget("_blank");
                        UIUrl update = new UIUrl(div);
                        update.setCssStyle("margin-left: 1rem;");
                        update.setText("修改");
                        update.setSite("TFrmAnnouncementManage.details").putParam("code", dataOut.getString("Code_"));
                        return div.toString();
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("标题", "Title_"));
                    // The state is shown through the status map, not as its raw key.
                    block.slot1(chunkStyle.getRowString2("状态", "State_").toMap(announcementStatus));
                }
                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString2("发布时间", "PublishDate_"));
                    block.slot1(chunkStyle.getString2("最后更新时间", "UpdateDate_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkCommonStyle.getCustomRowString("置顶时长", "TopDate_", () -> {
                        // The pin length is the whole-day difference TopDate_ minus PublishDate_.
                        // A TopDate_ seven days after PublishDate_ gives 7 and shows "7天", and
                        // equal dates give 0 and show 不置顶.
                        int topDay = dataOut.getDatetime("TopDate_").subtract(Datetime.DateType.Day, dataOut.getDatetime("PublishDate_"));
                        if (topDay == 0) {
                            return "不置顶";
                        }
                        return topDay + "天";
                    }));
                }

            } else {
                // The PC grid binds the same dataOut, and each column's callback reads from the
                // row item it is given.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "标题", "Title_", 20);
                new RadioField(grid, " 发布平台", "Platform_", 3).add(SystemBulletinAgent.Platform.values()).setAlign("center");
                // The raw State_ key is replaced by its label, and a key missing from the status
                // map prints nothing.
                new StringField(grid, "状态", "State_", 3).setAlign("center").createText((item, html) -> html.println(
                        announcementStatus.getOrDefault(item.getString("State_"),
                                "")));
                new DateField(grid, "发布时间", "PublishDate_");
                new DateTimeField(grid, "最后更新时间", "UpdateDate_", 6);
                // The column is declared numeric, but createText overrides its output with the
                // same day-difference text used on phones.
                DoubleField topColumn = new DoubleField(grid, "置顶时长", "TopDate_");
                topColumn.createText((item, html) -> {
                    int topDay = item.getDatetime("TopDate_").subtract(Datetime.DateType.Day, item.getDatetime("PublishDate_"));
                    if (topDay == 0) {
                        html.print("不置顶");
                    } else {
                        html.print(topDay + "天");
                    }
                });
                // The first operation column is headed 操作 and links each row to the preview page
                // in a new tab, passing the row's Code_.
                OperaField show = new OperaField(grid, "预览", 4);
                show.setName("操作");
                show.setValue("预览");
                show.createUrl((item, field) -> {
                    field.setSite("TFrmAnnouncementShow.modify").putParam("code", item.getString("Code_")).setTarget("_blank");
                });
                // A second operation column labelled 内容 opens the details page for the row's code.
                OperaField modify = new OperaField(grid);
                modify.setValue("内容");
                modify.createUrl((item, field) -> {
                    field.setSite("TFrmAnnouncementManage.details").putParam("code", item.getString("Code_"));
                });
            }

            // Another action may have stored a message for this page, such as modifyState on
            // success or append after saving. It is shown once and blanked so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 公告发布
     */
    public IPage append() throws FileUploadException, IOException {
        // 页头
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The page loads the same stylesheet as the details page.
        jspPage.addCssFile("css/FrmJournalism_append.css");
        header.addLeftMenu("TFrmAnnouncementManage", "公告管理");
        header.setPageTitle("新增公告");
        // 说明页面
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击“发布”按钮，公告会立即发布。");
        section.addLine("点击“保存”按钮，公告会进入到未发布状态。您可以随时更改内容，待需要的时候再发布公告。");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmAnnouncementManage.append"})) {
            // The form id form2 is what the footer buttons pass to submitForm, together with the
            // operation name.
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmAnnouncementManage.append");
            form.setId("form2");
            new OptionField(form, "发布平台", "Platform_")
                    .copyValues(SystemBulletinAgent.Platform.getPlatformMap());
            new TextAreaField(form, "公告标题", "Title_")
                    .setPlaceholder("请输入公告标题").setRows(8);
            new TextAreaField(form, "公告内容", "Value_")
                    .setPlaceholder("请输入公告内容").setRows(8);
            new StringField(form, "备注", "Remark_");
            new DateField(form, "发布时间", "PublishDate_");
            new OptionField(form, "置顶时长", "TopTime_")
                    .copyValues(TypeSet.getAnnouncementTopDay());

            // 发布 and 保存 submit the same form and differ only in the operation name returned by
            // readAll below.
            jspPage.getFooter().addButton("发布",
                    String.format("javascript:submitForm('%s','publish')", form.getId()));
            jspPage.getFooter().addButton("保存",
                    String.format("javascript:submitForm('%s','save')", form.getId()));
            // On a first visit no operation is posted, so neither branch runs and the empty form
            // is shown.
            String opera = form.readAll();

            // Both operations go to the same remote append service, and Opera_ tells it whether to
            // publish now or keep the announcement unpublished.
            if ("publish".equals(opera) || "save".equals(opera)) {
                form.current().setValue("Opera_", opera);
                ServiceSign svr = AdminServices.SvrAnnouncementManage.append.callRemote(
                        new CenterToken(this), form.current());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.dataOut().message());
                }
                // The success message goes into the list page's buffer, not this one, because the
                // redirect goes to the list, which reads and clears it there. The same text is
                // stored for both publish and save.
                try (MemoryBuffer redirectBuff = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{getUserCode(), "TFrmAnnouncementManage"})) {
                    redirectBuff.setValue("msg", "公告发布成功");
                    return new RedirectPage(this, "TFrmAnnouncementManage");
                }
            }

            // This page's own buffer may hold a message, which is shown once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 公告内容细节维护
     */
    public IPage details() {
        // 页头
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmJournalism_append.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAnnouncementManage", "公告管理");
        header.setPageTitle("公告详情");
        // 说明页面
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("公告详细内容维护");
        section.addLine("定时发布：您可以通过设置发布时间来设置定时发布，发布时间不能早于当前时间。");
        section.addLine("注意：公告作废后将不可再次发布!");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmAnnouncementManage.details"})) {
            // Links from the list pass code as a parameter, but the redirects back here pass none,
            // relying on the value that getValue finds in this page's buffer.
            String code = jspPage.getValue(buff, "code");
            // 查询当前公告状态
            ServiceSign svr = AdminServices.SvrAnnouncementManage.download.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            // The head of the download result holds the current announcement, and its State_
            // decides which toolbar links appear.
            DataRow record = svr.dataOut().head();
            // 维护右上角的按钮标签
            UISheetUrl section2 = new UISheetUrl(toolbar);
            AnnouncementState state = AnnouncementState.valueOf(record.getInt("State_"));
            // Pending or revoked announcements get a 发布 link, and published ones get 撤销. Every
            // link calls modifyState with this code and the target state's key.
            switch (state) {
                // 非发布状态添加发布按钮
                case 待发布, 已撤销 -> {
                    section2.addUrl().setName("发布").setSite("TFrmAnnouncementManage.modifyState")
                            .putParam("code", record.getString("Code_"))
                            .putParam("state", String.valueOf(AnnouncementState.已发布.getKey()));
                }
                // 发布状态可以撤销
                case 已发布 -> {
                    section2.addUrl().setName("撤销").setSite("TFrmAnnouncementManage.modifyState")
                            .putParam("code", record.getString("Code_"))
                            .putParam("state", String.valueOf(AnnouncementState.已撤销.getKey()));
                }
                default -> {
                }
            }
            // 作废状态不再显示作废按钮
            if (!state.equals(AnnouncementState.已作废)) {
                section2.addUrl().setName("作废").setSite("TFrmAnnouncementManage.modifyState")
                        .putParam("code", record.getString("Code_"))
                        .putParam("state", String.valueOf(AnnouncementState.已作废.getKey()));
            }
            // 下面正式开始维护内容
            UIFormVertical form = jspPage.createForm();
            // Binding the downloaded record makes the fields below show its current values.
            form.setRecord(record);
            form.setAction("TFrmAnnouncementManage.details");
            form.setId("form2");
            // The platform appears only when one is set, as a read-only label looked up in the
            // platform map, so it cannot be changed here.
            if (!Utils.isEmpty(record.getString("Platform_"))) {
                Map<String, String> platform = SystemBulletinAgent.Platform.getPlatformMap();
                new StringField(form, "发布平台", "Platform_").setReadonly(true).setValue(platform.get(record.getString("Platform_")));
            }
            new TextAreaField(form, "公告标题", "Title_")
                    .setPlaceholder("请输入公告标题").setRows(8);
            new TextAreaField(form, "公告内容", "Value_")
                    .setPlaceholder("请输入公告内容").setRows(8);
            new StringField(form, "备注", "Remark_");
            new DateField(form, "发布时间", "PublishDate_").setValue(record.getString("PublishDate_"));
            var topDay = TypeSet.getAnnouncementTopDay();
            // 当前置顶时长
            int topTime = record.getDatetime("TopDate_").subtract(Datetime.DateType.Day, record.getDatetime("PublishDate_"));
            new OptionField(form, "置顶时长", "TopTime_").copyValues(topDay).setValue(String.valueOf(topTime));

            jspPage.getFooter().addButton("保存",
                    String.format("javascript:submitForm('%s','modify')", form.getId()));
            String opera = form.readAll();

            // Only the modify operation calls the service. On success the message goes into this
            // page's buffer and the page redirects to itself, which shows the message once.
            if ("modify".equals(opera)) {
                ServiceSign modifySvr = AdminServices.SvrAnnouncementManage.modify.callRemote(
                        new CenterToken(this), form.current());
                if (modifySvr.isFail()) {
                    return jspPage.setMessage(modifySvr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改成功");
                    return new RedirectPage(this, "TFrmAnnouncementManage.details");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 发布、撤销或者作废公告
     */
    public IPage modifyState() {
        // Both values come from the query string of the toolbar links built in details. state is
        // the target state's key as a string.
        String code = getRequest().getParameter("code");
        String state = getRequest().getParameter("state");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmAnnouncementManage"})) {
            // The code and target state are sent to the remote service as they arrive.
            ServiceSign svr = AdminServices.SvrAnnouncementManage.modifyState.callRemote(
                    new CenterToken(this), DataRow.of("Code_", code, "State_", state));
            // On failure the message goes to the details page's buffer and the user returns there.
            // On success the message goes to the list page's buffer and the user returns to the
            // list.
            if (svr.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{getUserCode(), "TFrmAnnouncementManage.details"})) {
                    buff1.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmAnnouncementManage.details");
                }
            } else {
                buff.setValue("msg", "操作成功");
                return new RedirectPage(this, "TFrmAnnouncementManage");
            }
        }
    }

    /**
     * Form fields, empty parts and non-image names are skipped. Each accepted image is stored
     * under notice/IMG/ with a UUID-based name and reported in the JSON as uploaded=1, fileName
     * and url. With several images, later ones overwrite these keys. With none, the JSON carries
     * no keys.
     */
    public IPage upImage() throws Exception {
        JsonPage page = new JsonPage(this);
        String imageAddress = "";
        List<FileItem> uploadFiles = parseUploadRequest(getRequest());
        for (FileItem fileItem : uploadFiles) {
            if (fileItem.isFormField())
                continue;
            if (fileItem.getSize() > 0) {
                // The name is lower-cased before the image check and the rename.
                String fileName = fileItem.getName().toLowerCase();
                if (FileUtils.isImage(fileName)) {
                    String newFileName = FileUtils.rename(fileName, UUID.randomUUID().toString());
                    String fileKey = "notice/IMG/" + newFileName;
                    // The upload stream is closed by try-with-resources even if MongoOSS.upload
                    // throws.
                    try (InputStream in = fileItem.getInputStream()) {
                        MongoOSS.upload(fileKey, in, null);
                    }
                    // The public address is the OSS host joined to the storage key with a slash.
                    imageAddress = ObvoroOss.host() + "/" + fileKey;
                    page.put("uploaded", 1);
                    page.put("fileName", newFileName);
                    page.put("url", imageAddress);
                }
            }
        }
        return page;
    }

    /**
     * Parses the multipart body with Commons FileUpload. Parts up to 5 * 1024 = 5120 bytes stay in
     * memory, and larger ones are written to temporary files. A FileUploadException yields an
     * empty list, so upImage then returns an empty JSON page.
     */
    private List<FileItem> parseUploadRequest(HttpServletRequest request) {
        List<FileItem> fileItems;
        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // 设置内存临界值
            factory.setSizeThreshold(5 * 1024);
            ServletFileUpload upload = new ServletFileUpload(factory);
            fileItems = upload.parseRequest(request);
        } catch (FileUploadException e) {
            fileItems = new ArrayList<>();
        }
        return fileItems;
    }

    /**
     * Function dispatch is handed straight to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
