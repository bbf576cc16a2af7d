/*
 * Admin web pages for maintaining industries. They list and search industries, add and edit them
 * with an optional ad image, and delete them. They reorder industries and maintain each industry's
 * authorized menus, system options and user options. Each page builds a UICustomPage and reads its
 * parameters through a per-user MemoryBuffer named after the page. It then calls a remote
 * AdminServices service with a CenterToken and renders the result as a grid, phone chunk or form.
 * Write actions are triggered by a posted opera value or a dedicated method. They store a one-shot
 * "msg" in the target page's buffer and redirect, and the target page shows that message once and
 * then clears it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.admin.menus.entity.MenuOrderType;
import site.obvoro.admin.menus.forms.ModuleList;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.options.corp.AccountVersionSettings;
import site.obvoro.common.admin.options.corp.AllowArrangeCarRiskLevel;
import site.obvoro.common.admin.options.corp.DefaultAcquisitionStatus;
import site.obvoro.common.admin.options.corp.DefaultAffiliatedType;
import site.obvoro.common.admin.options.corp.DriverSalaryValue;
import site.obvoro.common.admin.options.corp.EnableObjBook;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.AllowViewCarAffiliatedType;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInTallyUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowLogisticsArrangeUP;
import site.obvoro.common.admin.options.user.ShowLogisticsOrderUP;
import site.obvoro.common.admin.options.user.ShowOutTallyUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.IndustryList;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.FileUpload;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.XsdParser;

/**
 * Spring prototype-scoped component, so every lookup of this bean yields a fresh form object. The
 * Webform and Permission annotations register the form under the McMenus module and the
 * service.book.manage permission code. Page methods other than execute are reached as
 * FrmIndustry.<methodName> in the site URLs used throughout the class.
 */
@LastModified(name = "王伟", date = "2024-04-12")
@Webform(module = "McMenus", name = "系统行业管理", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmIndustry extends CustomForm {

    /**
     * Industry list page, the landing point that most other actions in this class redirect back
     * to. It builds the toolbar and a search form kept in the user's buffer, and fetches matching
     * industries from SvrIndustry.search. If opera=resetIt is present, it renumbers the results
     * and redirects instead of rendering. Otherwise it renders phone chunks or a PC grid whose
     * links lead to the other page methods, and finally shows any pending buffered message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The sort-order cells rendered below call a client-side modifyIt(this, code,
        // "FrmIndustry.modifyIt") function in the browser; this script file is loaded alongside
        // the page for that purpose.
        jspPage.addScriptFile("js/TFrmUserRoles.js");
        jspPage.getFooter().addButton("增加", "FrmIndustry.append");
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine("维护行业信息，设置行业默认角色、授权菜单、系统参数、用户参数");
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // This link reloads this same page with opera=resetIt, which triggers the renumbering
            // branch further down using the order of the current search result.
            sheetUrl.addUrl().setName("重排当前次序").setSite("FrmIndustry").putParam("opera", "resetIt");
            // This link goes to resetItByXsd, which orders industries by their position in the
            // bundled menus.xsd instead of by the current list order.
            sheetUrl.addUrl()
                    .setName("按照XSD文件重排").setSite("FrmIndustry.resetItByXsd");
        }
        // Buffer keyed by user code and "FrmIndustry". It lets the search panel remember its
        // values between visits. It also carries the "msg" that delete, resetItByXsd and the
        // resetIt branch write before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            DataRow row = new DataRow();
            // The search form edits this row in place. The same row is later passed to the search
            // service through search.dataRow().
            search.dataRow(row);

            // On phones the extra filters start hidden, so only the search-text box shows. PC
            // clients use the 选择显示 mode and a separate template id, so the two layouts keep
            // separate saved configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            //根据客户端判断是手机端还是PC端
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString("行业代码", "Code_")).display(display);
            search.addBlock(formStyle.getString("行业名称", "Name_")).display(display);
            search.addBlock(formStyle.getNumber("使用状态", "Used_")
                    .toList(UsedEnum.values())).display(display);
            // The Used_ filter is preset to "in use" before loadConfig and readAll run, so the row
            // starts with that value before saved or submitted values are applied to it.
            row.setValue("Used_", UsedEnum.使用中.ordinal());

            search.loadConfig(this);
            // Fills the search row from the request, keyed on the "submit" button name, after the
            // default above has been set.
            search.readAll(getRequest(), "submit");

            // 读取行业信息
            ServiceSign svr = AdminServices.SvrIndustry.search.callRemote(
                    new CenterToken(this), search.dataRow());
            // On failure the service message is returned as the page content and no list is
            // rendered.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            // 重排顺序
            String opera = getRequest().getParameter("opera");
            // Renumbering walks the rows in the order the service returned them and gives them It_
            // = 10, 20, 30 and so on. For example, three rows A, B, C get 10, 20 and 30, which
            // leaves gaps where a value such as 15 can later slot an industry between A and B.
            // Only rows matching the current search filter are renumbered. Each update uses
            // getDataOutElseThrow, so a failure throws part-way and leaves the earlier rows
            // already changed.
            if ("resetIt".equals(opera)) {
                int _it = 10;
                while (dataOut.fetch()) {
                    String code = dataOut.getString("Code_");
                    var req = new DataRow().setValue("Code_", code)
                            .setValue("It_", _it);
                    AdminServices.SvrIndustry.modifyIt.callRemote(new CenterToken(this), req)
                            .getDataOutElseThrow();
                    _it += 10;
                }

                // The success message goes into this page's buffer and is shown after the
                // redirect. Because the redirect drops opera=resetIt, refreshing the resulting
                // page does not renumber again.
                buff.setValue("msg", "重排成功");

                return new RedirectPage(this).setUrl("FrmIndustry");
            }
            // Phones get a card layout built from VuiChunk blocks, while everything else gets the
            // DataGrid in the else branch. Both show the same fields and links.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                // The chunk iterates dataOut while rendering. The lambdas below read the current
                // row through dataOut.getString and getInt, so they only give the right values
                // when called during that iteration.
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("名称", "Name_"));
                // The operation slot links each card to the modify page for that industry, passing
                // industryCode, which modify reads through its buffer.
                block1.slot2(blockStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmIndustry.modify")
                            .putParam("industryCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                var block2201 = new VuiBlock2201(chunk);
                block2201.slot0(blockStyle.getString2("产业", "OriginalName"));
                // The sort cell is a link whose onclick passes the industry code and the
                // FrmIndustry.modifyIt endpoint to the browser script. That script changes It_
                // through the modifyIt method of this class without reloading the list.
                block2201.slot1(chunkStyle.getCustomString("排序", "It_", () -> {
                    return String.format("<a onclick='modifyIt(this,\"%s\",\"FrmIndustry.modifyIt\")' href='#'>%s</a>", dataOut.getString("Code_"), dataOut.getString("It_"));
                }));
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("默认角色", "DefRoleName_"));
                // The role count is a link only when it is above zero. The link opens
                // TFrmUserRoles filtered to this industry, the system-role type and in-use roles,
                // and a count of 0 is printed as plain text.
                block2.slot1(chunkStyle.getCustomString("角色数量", "roleNum", () -> {
                    int num = dataOut.getInt("roleNum");
                    if (num > 0) {
                        var url = new UIUrl().setText(String.valueOf(num));
                        url.setSite("TFrmUserRoles")
                                .putParam("IndustryCode_", dataOut.getString("Code_"))
                                .putParam("RoleType_", String.valueOf(UserRolesInfoEntity.RoleTypeEnum.系统角色.ordinal()))
                                .putParam("Used_", String.valueOf(UsedEnum.使用中.ordinal()));
                        return url.toString();
                    }
                    return String.valueOf(num);
                }));
                // The authorized-menu count always links to industryMenu for this industry, even
                // when the count is zero.
                block2.slot2(blockStyle.getString2("授权菜单", "totalMenuNum")
                        .url(() -> {
                            var url = new UrlRecord();
                            url.setSite("FrmIndustry.industryMenu")
                                    .putParam("industryCode", dataOut.getString("Code_"));
                            return url.getUrl();
                        }));
                var block3 = new VuiBlock3201(chunk);
                // The account-set count links to TFrmOurInfo filtered by IndustryCode_ only when
                // at least one account set exists; otherwise the bare number is shown.
                block3.slot0(chunkStyle.getCustomString("帐套数量", "corpNum", () -> {
                    int num = dataOut.getInt("corpNum");
                    if (num > 0) {
                        var url = new UIUrl().setText(String.valueOf(num));
                        url.setSite("TFrmOurInfo").putParam("IndustryCode_", dataOut.getString("Code_"));
                        return url.toString();
                    }
                    return String.valueOf(num);
                }));
                // The system and user option cells print a fixed "设置" link. The value comes from
                // the lambda, not from the named data field.
                block3.slot1(chunkStyle.getCustomString("系统参数", "roleNum", () -> {
                    var url = new UIUrl().setText("设置");
                    url.setSite("FrmIndustry.setIndustrySystemOption")
                            .putParam("industryCode", dataOut.getString("Code_"));
                    return url.toString();
                }));
                block3.slot2(chunkStyle.getCustomString("用户参数", "roleNum", () -> {
                    var url = new UIUrl().setText("设置");
                    url.setSite("FrmIndustry.setIndustryUserOption")
                            .putParam("industryCode", dataOut.getString("Code_"));
                    return url.toString();
                }));
            } else {
                // The PC grid holds the same information as the phone cards, one column per field,
                // with the numeric widths setting the relative column sizes.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The sort column prints the same onclick link as the phone version, so inline
                // editing of It_ works on both clients.
                new StringField(grid, "排序", "It_", 2).createText((record, html) -> {
                    String itValue = record.getString("It_");
                    html.print("<a onclick='modifyIt(this,\"%s\",\"FrmIndustry.modifyIt\")' href='#'>%s</a>", record.getString("Code_"), itValue);
                }).setAlign("center");
                var col10 = new StringField(grid, "产业", "OriginalName", 3);
                col10.setAlign("center");
                new StringField(grid, "名称", "Name_", 6);
                new StringField(grid, "默认角色", "DefRoleName_", 4);
                // The URL is given a site only when corpNum > 0, so industries without account
                // sets get no target page for this cell.
                new StringField(grid, "帐套数量", "corpNum", 4).createUrl((record, url) -> {
                    if (record.getInt("corpNum") > 0) {
                        url.setSite("TFrmOurInfo").putParam("IndustryCode_", record.getString("Code_"));
                    }
                });
                // Same rule as the phone card: the link is set only for a positive role count and
                // carries the same three filters.
                new StringField(grid, "角色数量", "roleNum", 4).createUrl((record, url) -> {
                    if (record.getInt("roleNum") > 0) {
                        url.setSite("TFrmUserRoles")
                                .putParam("IndustryCode_", record.getString("Code_"))
                                .putParam("RoleType_", String.valueOf(UserRolesInfoEntity.RoleTypeEnum.系统角色.ordinal()))
                                .putParam("Used_", String.valueOf(UsedEnum.使用中.ordinal()));
                    }
                });
                new StringField(grid, "授权菜单", "totalMenuNum", 4).createUrl((record, url) ->
                        url.setSite("FrmIndustry.industryMenu")
                                .putParam("industryCode", record.getString("Code_")));
                new OperaField(grid).setName("系统参数").setValue("设置").setWidth(4).createUrl((ds, url) ->
                        url.setSite("FrmIndustry.setIndustrySystemOption").putParam("industryCode", ds.getString("Code_")));
                new OperaField(grid).setName("用户参数").setValue("设置").setWidth(4).createUrl((ds, url) ->
                        url.setSite("FrmIndustry.setIndustryUserOption").putParam("industryCode", ds.getString("Code_")));
                // The unnamed last column opens the detail and edit page for the row's industry.
                new OperaField(grid).setValue("内容").setShortName("").setWidth(3).createUrl((record, url) ->
                        url.setSite("FrmIndustry.modify").putParam("industryCode", record.getString("Code_")));
            }
            // 处理提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Add-industry page. A first GET shows an empty multipart form. When the form is posted with
     * an opera value, the page uploads any image, creates the industry through SvrIndustry.append
     * and redirects to modify with the new code. Failures keep the user on this form with the
     * service message.
     */
    public IPage append() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("温馨提示：广告图片大小建议在500K左右！");
            section.addLine("管理帐号：如果存在多个管理帐号，请以逗号隔开（为空则所有人员都可管理）");
        }
        UIFooter footer = jspPage.getFooter();
        // This buffer is opened only to read and clear a pending "msg"; the success path writes
        // its message into the modify page's buffer instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmAttachment.append")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmIndustry.append");
            // The form is multipart because of the image upload field. For that reason the posted
            // values are read through FileUpload below rather than through plain request
            // parameters.
            form.setEnctype("multipart/form-data");
            {
                var fdCode = new StringField(form, "行业代码", "Code_");
                fdCode.setAutofocus(true);
                fdCode.setRequired(true);
                new StringField(form, "行业名称", "Name_").setRequired(true);
                var fdManageAccount = new StringField(form, "管理帐号", "ManageAccount_");
                fdManageAccount.setPlaceholder("帐号以逗号隔开（为空则所有人员都可管理）");
                //为新增和修改增加可上传图片
                new UploadField(form, "广告图片", "ADUrl_");
                var fdOriginal = new OptionField(form, "产业类别", "Original_");
                fdOriginal.copyValues(Original.values());
                // The save button passes 'save' as its second argument. The handler below only
                // requires the posted opera value to be non-empty.
                footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            }

            form.readAll();

            // FileUpload parses the multipart body. setFieldName declares which plain text fields
            // to capture next to the files, and the listed fields are the only ones getValue can
            // return here.
            FileUpload up = new FileUpload(this);
            up.setFieldName("opera", "It_", "Code_", "Name_", "ManageAccount_", "Original_");
            String opear = up.getValue("opera");
            // A missing or empty opera means the page is being displayed, not submitted, so the
            // upload and service call are skipped.
            if (opear != null && !"".equals(opear)) {
                String code = up.getValue("Code_");
                String it = up.getValue("It_");
                String name = up.getValue("Name_");
                String manageAccount = up.getValue("ManageAccount_");
                // Images are stored per company and industry code. For example, company "C1" and
                // code "FOOD" give the folder "C1/Industry/FOOD". Only .jpg, .jpeg and .png files
                // are accepted.
                up.setFolderName(String.format("%s/Industry/%s", getCorpNo(), code));
                up.setFileType(".jpg", ".jpeg", ".png");
                up.upload();
                var headIn = new DataRow();
                headIn.setValue("It_", it);
                headIn.setValue("Code_", code);
                headIn.setValue("Name_", name);
                headIn.setValue("ManageAccount_", manageAccount);
                headIn.setValue("Original_", up.getValue("Original_"));
                // Only the first uploaded file's address is kept. If nothing was uploaded, ADUrl_
                // stays unset in the request row.
                List<FileUpload.FileInfo> list = up.getFileList("ADUrl_");
                if (list != null && list.size() > 0) {
                    headIn.setValue("ADUrl_", list.get(0).getAddress());
                }
                ServiceSign svr = AdminServices.SvrIndustry.append.callRemote(new CenterToken(this), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 成功提示並返回修改介面
                try (var buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmIndustry.modify")) {
                    buff1.setValue("msg", String.format("增加行业：%s成功！", name));
                    return new RedirectPage(this, "FrmIndustry.modify").put("industryCode", svr.dataOut().getString("Code_"));
                }
            }
            // 处理提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //删除页面
    public IPage delete() {
        String industryCode = getRequest().getParameter("industryCode");
        ServiceSign svr = AdminServices.SvrIndustry.delete.callRemote(new CenterToken(this), DataRow.of("Code_", industryCode));
        if (svr.isFail()) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "FrmIndustry.modify")) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmIndustry.modify").put("Code_", industryCode);
            }
        } else {
            try (var buff = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "FrmIndustry")) {
                buff.setValue("msg", "删除成功！");
                return new RedirectPage(this, "FrmIndustry");
            }
        }
    }

    //修改页面
    public IPage modify() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("行业详情");
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("行业详情维护");
            section.addLine("温馨提示：如需要更换广告图片，大小建议在500K左右！");
            section.addLine("管理帐号：如果存在多个管理帐号，请以逗号隔开（为空则所有人员都可管理）");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.modify")) {
            // The code is read through the page buffer, so it survives the redirect at the end of
            // a save. That redirect, like the one from deleteImg, carries no industryCode, and
            // this buffered value reopens the same industry.
            var industryCode = jspPage.getValue(buff, "industryCode");
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmIndustry.modify");
            form.setEnctype("multipart/form-data");
            //提交按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // 数据填充
            ServiceSign svr = AdminServices.SvrIndustry.download.callRemote(new CenterToken(this), DataRow.of("Code_", industryCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            DataRow record = svr.dataOut().current();
            // The form is bound to the downloaded record before the fields are created, so each
            // field shows the stored value of its column.
            form.setRecord(record);
            new StringField(form, "排序", "It_").setRequired(true);
            new StringField(form, "行业代码", "Code_").setReadonly(true);
            new StringField(form, "行业名称", "Name_").setRequired(true);
            new StringField(form, "管理帐号", "ManageAccount_");
            //使用状态
            var fdOriginal = new OptionField(form, "使用状态", "Used_");
            fdOriginal.copyValues(UsedEnum.values());
            var fdOriginalType = new OptionField(form, "产业类别", "Original_");
            // The industry category is shown read-only here. The save branch also refuses to
            // overwrite it once it has a value.
            fdOriginalType.copyValues(Original.values()).setReadonly(true);
            var fdDefRole = new OptionField(form, "默认角色", "DefRoleCode_");
            RolesList rolesList = RolesList.create();
            // The default-role choices are limited to the roles RolesList reports for this
            // industry.
            fdDefRole.copyValues(rolesList.getIndustryRoles(industryCode));
            new UserField(form, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new StringField(form, "更新日期", "UpdateDate_", 8).setReadonly(true);
            new UserField(form, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            new StringField(form, "建档日期", "AppDate_", 8).setReadonly(true);
            new UploadField(form, "修改图片", "ADUrl_");
            form.readAll();
            // The ad image address comes from the downloaded record. When present, it is shown
            // with a delete link to deleteImg; otherwise a placeholder block says there is no
            // image.
            var ADUrl = svr.dataOut().getString("ADUrl_");
            //后面显示的广告图片
            var group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea");
            if (ADUrl != null && !"".equals(ADUrl)) {
                var deleteUrl = new UrlRecord();
                deleteUrl.setSite("FrmIndustry.deleteImg");
                deleteUrl.putParam("industryCode", industryCode);
                new UIImageList(group, "广告图片").add(ADUrl, deleteUrl.getUrl());
            } else {
                new Block106(group).getContent().setText("暂无无广告图片");
            }

            FileUpload up = new FileUpload(this);
            // Compared with append, this also captures Used_ and DefRoleCode_, which exist only on
            // the edit form.
            up.setFieldName("opera", "It_", "Code_", "Name_", "ManageAccount_", "Used_", "DefRoleCode_", "Original_");
            String opear = up.getValue("opera");
            if (opear != null && !"".equals(opear)) {
                String code = up.getValue("Code_");
                String it = up.getValue("It_");
                String name = up.getValue("Name_");
                String manageAccount = up.getValue("ManageAccount_");
                // Same folder layout and extension rules as append, so a replacement image lands
                // beside the earlier ones for this industry.
                up.setFolderName(String.format("%s/Industry/%s", getCorpNo(), code));
                up.setFileType(".jpg", ".jpeg", ".png");
                up.upload();
                var headIn = new DataRow();
                headIn.setValue("It_", it);
                headIn.setValue("Code_", code);
                headIn.setValue("Name_", name);
                headIn.setValue("ManageAccount_", manageAccount);
                headIn.setValue("Used_", up.getValue("Used_"));
                headIn.setValue("DefRoleCode_", up.getValue("DefRoleCode_"));
                //已有产业类别时不再修改
                if (Utils.isEmpty(record.getString("Original_"))) {
                    headIn.setValue("Original_", up.getValue("Original_"));
                }
                List<FileUpload.FileInfo> list = up.getFileList("ADUrl_");
                // Without a new upload, ADUrl_ is omitted from the request rather than sent empty.
                // Removing an image goes through deleteImg instead.
                if (list != null && list.size() > 0) {
                    headIn.setValue("ADUrl_", list.get(0).getAddress());
                }
                ServiceSign svr2 = AdminServices.SvrIndustry.modify.callRemote(new CenterToken(this), headIn);
                if (svr2.isFail()) {
                    return jspPage.setMessage(svr2.dataOut().message());
                }
                // Stores the message and redirects to this page, so a browser reload repeats the
                // GET and not the save.
                buff.setValue("msg", "修改成功！");
                return new RedirectPage(this, "FrmIndustry.modify");
            }
            // 处理提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //广告图片删除
    public IPage deleteImg() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmIndustry.modify")) {
            var industryCode = getRequest().getParameter("industryCode");
            //服务数据的传输
            ServiceSign svr = AdminServices.SvrIndustry.modify.callRemote(new CenterToken(this), DataRow.of("Code_", industryCode, "ADUrl_", "delete"));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "图片删除成功！");
            }
            return new RedirectPage(this, "FrmIndustry.modify");
        }
    }

    // 行业角色明细
    public IPage industryRole() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("行业角色明细");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIndustry.industryRole")) {
            // 读取用户传过来的行业代码
            String industryCode = jspPage.getValue(buff, "industryCode");
            // Despite its name, this holds the service result; the industry name is read from its
            // dataOut further down.
            var industryName = AdminServices.SvrIndustry.download.callRemote(new CenterToken(this), DataRow.of("Code_", industryCode));
            if (industryName.isFail()) {
                return jspPage.setMessage(industryName.dataOut().message());
            }
            // 导航提示
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("行业代码：%s", industryCode);
                section.addLine("行业名称：%s", industryName.dataOut().getString("Name_"));
            }
            // 开始读取
            var svr = AdminServices.SvrUserRoleManage.searchAll.callRemote(new CenterToken(this), DataRow.of("IndustryCode_", industryCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            //结果集处理，使用手机端显示或者PC端显示
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "角色代码", "Code_", 4);
            var col11 = new StringField(grid, "角色名称", "Name_", 10).setShortName("");
            var col2 = new BooleanField(grid, "内置角色", "System_", 4);
            var col3 = new BooleanField(grid, "新用户默认", "Default_", 4);
            var col4 = new StringField(grid, "备注", "Remark_", 12);
            // Phones get three stacked lines: index and name, then code with built-in flag, then
            // the new-user default with remark. The PC grid keeps one row per role with all
            // columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col11);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    //行业菜单明细
    public IPage industryMenu() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("行业授权菜单");
        // Adds a blockCheck() call to the page script.
        jspPage.addScriptCode((html) -> {
            html.println("blockCheck();");
        });
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = toolbar.getSheetHelp();
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "FrmIndustry.industryMenu")) {
                // 读取用户传过来的行业代码
                String industryCode = jspPage.getValue(buff, "industryCode");
                String moduleReq = getRequest().getParameter("moduleCode");

                section1.addLine("行业代码：%s", industryCode);
                section1.addLine("行业名称：%s", IndustryList.getName(industryCode));

                // 模块菜单群集
                UISheetUrl sheetUrl = new UISheetUrl(toolbar);
                sheetUrl.setCaption("菜单模组");
                // 定义模组列表，全部 + 其它模组
                Map<String, String> modListMap = ModuleList.getMap(this);
                Map<String, String> moduleMap = new LinkedHashMap<>();
                moduleMap.put("MODULEALL", "全部");
                moduleMap.putAll(modListMap);
                // 未指定模组时默认取第一个模组
                String firstKey = modListMap.keySet().iterator().next();
                // Without a moduleCode parameter the page opens on the first real module rather
                // than on the all-modules view. For example, if the first module is "Sales", a
                // bare visit shows Sales menus with checkboxes.
                if (Utils.isEmpty(moduleReq) && !"MODULEALL".equals(firstKey)) {
                    moduleReq = firstKey;
                }
                // 查询面板
                var search = jspPage.createSearch(buff);
                // The requested module is put into the search row before readAll, and the module
                // actually used for filtering is read back from the row afterwards.
                search.current().setValue("Module_", moduleReq);
                search.setAction("FrmIndustry.industryMenu");
                new StringField(search, "当前行业", "Industry_").setValue(IndustryList.getName(industryCode)).setReadonly(true);
                new StringField(search, "菜单模组", "ModuleName").setValue(moduleMap.getOrDefault(moduleReq, "全部")).setReadonly(true);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();
                String module = search.current().getString("Module_");
                // 开始调用服务
                ServiceSign svr = AdminServices.SvrIndustry.searchMenu.callRemote(new CenterToken(this), DataRow.of("IndustryCode_", industryCode));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.dataOut().message());
                }
                DataSet dataOut = svr.dataOut();
                // Groups all returned menus by module to build the counters. The all-modules key
                // only matches if a menu's Module_ equals "MODULEALL", so normally the "全部" link
                // has no counter.
                Map<String, List<DataRow>> modCountMap = dataOut.records().stream().collect(Collectors.groupingBy(row -> row.getString("Module_")));
                for (String moduleCode : moduleMap.keySet()) {
                    List<DataRow> list = modCountMap.getOrDefault(moduleCode, new ArrayList<>());
                    int total = list.size();
                    long count = list.stream().filter(row -> row.getBoolean("owned_menu_")).count();
                    String text = "";
                    // The counter is "(owned/total)", shown in red when anything is owned. For
                    // example, 5 of 12 menus gives a red "(5/12)", 0 of 12 gives a plain "(0/12)",
                    // and a module with no menus gets no suffix.
                    if (total > 0) {
                        if (count > 0) {
                            text = String.format("<span style='color:red'>(%s/%s)</span>", count, total);
                        } else {
                            text = String.format("(%s/%s)", count, total);
                        }
                    }
                    String name = moduleMap.get(moduleCode) + text;
                    // The selected module's link is coloured green so the user can see which
                    // module the grid shows.
                    if (Utils.isNotEmpty(moduleReq) && moduleReq.equals(moduleCode)) {
                        name = String.format("<span style='color:#429A60'>%s</span>", name);
                    }
                    sheetUrl.addUrl().setName(name).setSite("FrmIndustry.industryMenu")
                            .putParam("moduleCode", moduleCode);
                }

                // These totals are taken before the deletion loop below, so they describe all
                // modules, not just the filtered one.
                section1.addLine("行业授权 %s", dataOut.head().getInt("owned_num_"));
                section1.addLine("系统菜单 %s", dataOut.size());

                // 移除不属于该模组的菜单
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!dataOut.getString("Module_").equals(module) && !"MODULEALL".equals(module)) {
                        dataOut.delete();
                    }
                }

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // The hidden Module_ goes back with the save so the service knows which module's
                // menu set is being replaced.
                form2.addHidden("Module_", module);

                // postSubmit posts form2 with 'append' as its second argument; the save handler
                // below only checks that opera is non-empty.
                jspPage.addScriptFunction((html) -> {
                    html.println("function postSubmit(){");
                    html.println("submitForm('%s','append')", form2.getId());
                    html.println("}");
                });
                // 读取数据
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // A large page size keeps one module's menus on a single grid page.
                grid.getPages().setPageSize(1500);
                AbstractField fdSelect = null;
                // Checkboxes and the save button exist only for a single module. The all-modules
                // view is read-only, so a save can never mix menus from several modules.
                if (!"MODULEALL".equals(module)) {
                    // 菜单选择
                    fdSelect = new CustomField(grid, "选择", 2);
                    fdSelect.setAlign("center").setShortName("")
                            .createText((record, html) -> {
                                // Each checkbox is named "item" and carries the menu code. It
                                // starts checked when the industry already owns the menu, so
                                // saving unchanged boxes keeps the current set.
                                boolean owned = record.getBoolean("owned_menu_");
                                if (owned) {
                                    html.print("<input type=\"checkbox\" checked=\"checked\" name=\"item\" value=\"%s\"/>", record.getString("Code_"));
                                } else {
                                    html.print("<input type=\"checkbox\" name=\"item\" value=\"%s\"/>", record.getString("Code_"));
                                }
                            });
                    UIFooter footer = jspPage.getFooter();
                    footer.setCheckAllTargetId("item");
                    footer.addButton("保存", "javascript:postSubmit()");
                }

                var it = new ItField(grid);
                var col_group = new StringField(grid, "分组", "Group_", 4);
                var col_type = new StringField(grid, "类型", "OrderType_", 3).createText((record, html) -> {
                    MenuOrderType orderType = record.getEnum("OrderType_", MenuOrderType.class);
                    // Menus of any order type other than the standard one are printed in green.
                    if (MenuOrderType.标准菜单 != orderType) {
                        html.print("<font color='green'>%s</font>\n", orderType.name());
                    } else {
                        html.print(orderType.name());
                    }
                }).setAlign("center");
                var col_element = new BooleanField(grid, "数据元素", "Element_", 3).setTrueText("✔").setFalseText("");
                var col_hide = new BooleanField(grid, "隐藏菜单", "Hide_", 3).setTrueText("✔").setFalseText("");
                var col_name = new StringField(grid, "名称", "Name_", 8).setShortName("");
                // The menu code opens the menu's own management page in a new tab.
                var col_code = new StringField(grid, "代码", "Code_", 8).createUrl((record, url) -> {
                    url.setSite("FrmMenuManage.modify");
                    url.putParam("code", record.getString("Code_"));
                    url.setTarget("_blank");
                });
                var col_remark = new StringField(grid, "备注", "Remark_", 10);
                if (getClient().isPhone()) {
                    // 第一行：选择 排序 名称
                    grid.addLine().addItem(fdSelect, it, col_name);
                    // 第二行：代码
                    grid.addLine().addItem(col_code).setTable(true);
                    // 第三行：数据元素 隐藏菜单
                    grid.addLine().addItem(col_element, col_hide).setTable(true);
                    // 第四行：分组 类型
                    grid.addLine().addItem(col_group, col_type).setTable(true);
                    // 第五行：备注
                    grid.addLine().addItem(col_remark).setTable(true);
                }

                // 菜单保存
                String submit = getRequest().getParameter("opera");
                if (submit != null && !submit.isEmpty()) {
                    String[] menus = getRequest().getParameterValues("item");
                    String moduleCode = getRequest().getParameter("Module_");

                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("IndustryCode_", industryCode);
                    dataIn.head().setValue("Module_", moduleCode);
                    if (menus != null) {
                        for (String menu : menus) {
                            dataIn.append();
                            dataIn.setValue("MenuCode_", menu);
                        }
                    }
                    ServiceSign svr2 = AdminServices.SvrIndustry.setMenus.callRemote(new CenterToken(this), dataIn);
                    // isFail with a consumer passes the failure text straight to the page message.
                    // The page is then returned without redirecting.
                    if (svr2.isFail(jspPage::setMessage)) {
                        return jspPage;
                    }

                    buff.setValue("msg", "保存成功");
                    // The redirect keeps the module so the user lands back on the module just
                    // saved, with the message from the buffer.
                    return new RedirectPage(this, "FrmIndustry.industryMenu").put("moduleCode", moduleCode);
                }

                // 处理提示信息
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Read-only view of the menus an industry actually holds, taken from
     * TAppUserRoles.getIndustryMenus. It shares the "FrmIndustry.industryMenu" buffer with
     * industryMenu, so it opens on the industry last chosen there. Its footer button leads to
     * selectContrastIndustry to compare it with another industry.
     */
    public IPage industryMenuView() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("行业菜单一览");
        page.addScriptCode((html) -> {
            html.println("blockCheck();");
        });
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = toolbar.getSheetHelp();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.industryMenu")) {
            // 读取用户传过来的行业代码
            String industryCode = page.getValue(buff, "industryCode");

            section1.addLine("行业代码：%s", industryCode);
            section1.addLine("行业名称：%s", IndustryList.getName(industryCode));

            //对比按钮
            UrlRecord urlRecord = new UrlRecord()
                    .setSite("FrmIndustry.selectContrastIndustry")
                    .putParam("industryCode", industryCode);
            page.getFooter().addButton("与其他行业对比", urlRecord.getUrl());

            // 查询面板
            var search = page.createSearch(buff);
            search.setAction("FrmIndustry.industryMenuView");
            new StringField(search, "当前行业", "Industry_").setValue(IndustryList.getName(industryCode)).setReadonly(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 开始调用服务
            var svr = AdminServices.TAppUserRoles.getIndustryMenus
                    .callRemote(new CenterToken(this), DataRow.of("Industry_", industryCode));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            MenuList menuList = MenuList.create();
            // The first count is the number of menus this industry holds. The second counts system
            // menus that MenuList.isPermit accepts, so the two are comparable totals.
            section1.addLine("行业授权 %s", dataOut.size());
            section1.addLine("系统菜单 %s", menuList.stream().filter(item -> menuList.isPermit(item.getCode_())).count());

            // 读取数据
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            page.addScriptFunction((html) -> {
                html.println("function postSubmit(){");
                html.println("submitForm('%s','append')", form2.getId());
                html.println("}");
            });
            // 读取数据
            DataGrid grid = page.createGrid(form2, dataOut);
            grid.getPages().setPageSize(1500);

            var it = new ItField(grid);
            var col_group = new StringField(grid, "分组", "Group_", 4);
            var col_type = new StringField(grid, "类型", "OrderType_", 3).createText((record, html) -> {
                MenuOrderType orderType = record.getEnum("OrderType_", MenuOrderType.class);
                if (MenuOrderType.标准菜单 != orderType) {
                    html.print("<font color='green'>%s</font>\n", orderType.name());
                } else {
                    html.print(orderType.name());
                }
            }).setAlign("center");
            var col_element = new BooleanField(grid, "数据元素", "Element_", 3).setTrueText("✔").setFalseText("");
            var col_hide = new BooleanField(grid, "隐藏菜单", "Hide_", 3).setTrueText("✔").setFalseText("");
            var col_name = new StringField(grid, "名称", "Name_", 8).setShortName("");
            var col_code = new StringField(grid, "代码", "Code_", 8).createUrl((record, url) -> {
                url.setSite("FrmMenuManage.modify");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
            });
            var col_remark = new StringField(grid, "备注", "Remark_", 10);
            // The phone layout mirrors industryMenu without the selection column.
            if (getClient().isPhone()) {
                // 第一行：排序 名称
                grid.addLine().addItem(it, col_name);
                // 第二行：代码
                grid.addLine().addItem(col_code).setTable(true);
                // 第三行：数据元素 隐藏菜单
                grid.addLine().addItem(col_element, col_hide).setTable(true);
                // 第四行：分组 类型
                grid.addLine().addItem(col_group, col_type).setTable(true);
                // 第五行：备注
                grid.addLine().addItem(col_remark).setTable(true);
            }

            // 处理提示信息
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * Picks a second industry to compare with the current one. It lists every other industry in
     * IndustryList with the same Used_ status as the current industry, sorted by It_ and then
     * Name_. Each row links to industryMenuContrast with both codes.
     */
    public IPage selectContrastIndustry() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("请选择");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmIndustry.selectContrastIndustry")) {
            String industryCode = page.getValue(buff, "industryCode");
            IndustryList industryList = IndustryList.create();
            Optional<IndustryInfoEntity> industryOp = industryList.get(industryCode);
            // An unknown or missing code ends here with a message instead of a list.
            if (industryOp.isEmpty()) {
                return page.setMessage(String.format("%s 行业不存在", industryCode));
            }
            var search = page.createSearch(buff);
            search.current().setValue("industryName", industryOp.get().getName_());
            new StringField(search, "行业名称", "industryName");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            //查询处理
            DataSet dataSet = industryList.stream()
                    .filter(item -> !item.getCode_().equals(industryCode))
                    .filter(item -> item.getUsed_() == industryOp.get().getUsed_())
                    .collect(DataSet.toDataSet(DataRow::loadFromEntity));
            dataSet.setSort("It_", "Name_");

            var grid = page.createGrid(page.getContent(), dataSet);

            // 行业
            var col1 = new StringField(grid, "角色名称", "Name_", 5);
            var col2 = new StringField(grid, "角色代码", "Code_", 5);
            var col6 = new StringField(grid, "备注", "Remark_", 5);

            // 操作
            var opera = new OperaField(grid).setShortName("").setName("操作");
            opera.createText((record, html) -> {
                html.print("选择");
            }).createUrl((record, url) -> {
                url.setSite("FrmIndustry.industryMenuContrast")
                        .putParam("industryCode1", industryCode)
                        .putParam("industryCode2", record.getString("Code_"));
            });
        }
        return page;
    }

    //行业菜单对比
    public IPage industryMenuContrast() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("行业菜单一览比较");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对比两个行业授权菜单");
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        // The two toolbar links switch diffView, which is read back through the buffer below, so
        // the chosen mode persists across visits.
        sheetUrl.addUrl().setName("显示所有").setSite("FrmIndustry.industryMenuContrast?diffView=false");
        sheetUrl.addUrl().setName("只看差异").setSite("FrmIndustry.industryMenuContrast?diffView=true");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.industryMenuContrast")) {
            // 获取两个行业代码
            String industryCode1 = page.getValue(buff, "industryCode1");
            String industryCode2 = page.getValue(buff, "industryCode2");
            String diffView = page.getValue(buff, "diffView");
            // Index 0 and 1 of this list decide the flag names Available_0 and Available_1 and the
            // order of the two columns.
            List<String> roleCodes = List.of(industryCode1, industryCode2);

            MenuList menuList = MenuList.create();
            section.addLine("1、系统可用菜单 %s", menuList.stream().filter(menu -> menuList.isPermit(menu.getCode_())).count());
            // 读取数据
            AtomicInteger atomic = new AtomicInteger(1);
            DataSet dataIndustry = new DataSet();

            for (int i = 0; i < roleCodes.size(); i++) {
                String industryCode = roleCodes.get(i);
                String available = "Available_" + i;
                var svr = AdminServices.TAppUserRoles.getIndustryMenus
                        .callRemote(new CenterToken(this), DataRow.of("Industry_", industryCode));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet data = svr.dataOut();
                section.addLine("%s、%s可用菜单 %s", atomic.addAndGet(1), "角色" + (i + 1), data.size());
                data.first();
                while (data.fetch()) {
                    // A menu already merged from the first industry just gets the second flag set.
                    // A new menu is appended with its full record, so the displayed name, module
                    // and sort fields come from whichever industry listed it first.
                    if (dataIndustry.locate("Code_", data.getString("Code_"))) {
                        dataIndustry.setValue(available, true);
                    } else {
                        dataIndustry.append().copyRecord(data.current()).setValue(available, true);
                    }
                }
            }
            dataIndustry.first();
            while (dataIndustry.fetch()) {
                boolean available0 = dataIndustry.getBoolean("Available_0");
                boolean available1 = dataIndustry.getBoolean("Available_1");
                // Rows with neither flag set are removed, so only menus held by at least one
                // industry remain.
                if (!available0 && !available1) {
                    dataIndustry.delete();
                    continue;
                }
                // In diff mode, menus both industries hold are dropped. For example, with
                // diffView=true a menu flagged true/true disappears, while one flagged true/false
                // stays.
                if ("true".equals(diffView) && available0 == available1) {
                    dataIndustry.delete();
                    continue;
                }
                // Available_Diff marks menus held by exactly one industry; their check marks
                // render in red.
                if (available0 != available1) {
                    dataIndustry.setValue("Available_Diff", true);
                }
            }
            // Sorting by module, group, index and name after the merge keeps related menus
            // together regardless of which industry supplied them.
            dataIndustry.setSort("Module_", "Group_", "It_", "Name_");

            DataGrid grid = page.createGrid(page.getContent(), dataIndustry);
            grid.getPages().setPageSize(1500);

            // 菜单代码
            var it = new ItField(grid);
            var col3 = new StringField(grid, "菜单名称", "Name_", 3).createUrl((record, url) -> {
                // The menu name links to a site named by the menu code itself, opening that menu's
                // page.
                url.setSite(record.getString("Code_"));
            });
            var col2 = new StringField(grid, "菜单代码", "Code_", 4);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, col3);
            }
            //列数据处理
            for (int i = 0; i < roleCodes.size(); i++) {
                String roleName = IndustryList.getName(roleCodes.get(i));
                String available = "Available_" + i;
                var col4 = new StringField(grid, roleName + "</br>可用菜单", available, 3)
                        .createText((record, html) -> {
                            String str = String.format("<span %s>√</span>", record.getBoolean("Available_Diff") ? "style='color:red'" : "");
                            html.print(record.getBoolean(available) ? str : "");
                        }).setAlign("center");
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col4).setTable(true);
                }
            }
        }
        return page;
    }

    //为每个行业设置用户参数
    public IPage setIndustryUserOption() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("用户参数设置");

        // 写工具条及提示信息
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("设置当前行业的用户关键资料参数，可维护默认值，是否可见，并进行排序");

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.setIndustryUserOption")) {
            String industryCode = page.getValue(buff, "industryCode");

            var search = page.createSearch(buff);
            new StringField(search, "行业代码", "IndustryCode_").setValue(industryCode).setReadonly(true);
            // The code is written into the search row and into the search buffer, so the service
            // call and later visits both see the same industry.
            search.current().setValue("IndustryCode_", industryCode);
            search.getBuffer().setValue("IndustryCode_", industryCode);
            // The name lookup uses orElseThrow, so an industry code with no IndustryInfoEntity
            // makes this page throw NoSuchElementException rather than show a message.
            String industryName = EntityQuery.findOne(this, IndustryInfoEntity.class, industryCode)
                    .orElseThrow().getName_();
            new StringField(search, "行业名称", "IndustryName_").setValue(industryName).setReadonly(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The whole search row, including IndustryCode_, is sent as the query, so the option
            // list is always scoped to this industry.
            var svr = AdminServices.SvrIndustry.searchIndustryUserOption.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            var dataOut = svr.dataOut();

            //处理ds数据，使用DataGrid组件
            var grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            var col0 = new StringField(grid, "排序", "It_", 3);
            var col1 = new StringField(grid, "参数代码", "Code_", 5);
            var col2 = new StringField(grid, "参数名称", "Name_", 7);
            col2.setShortName("");
            var col3 = new StringField(grid, "默认值", "ValueName", 7);
            var col4 = new BooleanField(grid, "是否可见", "Visible_", 4);
            col4.setAlign("center");
            col4.setBooleanText("可见", "不可见");
            var opera = new OperaField(grid);
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmIndustry.modifyIndustryUserOption");
                url.putParam("industryCode", industryCode);
                url.putParam("code", ds.getString("Code_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col0, col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return page;
    }

    //用户参数修改
    public IPage modifyIndustryUserOption() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmIndustry.setIndustryUserOption", "用户参数设置");
        header.setPageTitle("修改参数");

        // 写工具条及提示信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置行业用户参数");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        //获取链接参数
        String industryCode = getRequest().getParameter("industryCode");
        String code = getRequest().getParameter("code");
        // The same search service is reused with both industry and option code. An empty result
        // means this industry does not carry the option, and editing is refused.
        var svr = AdminServices.SvrIndustry.searchIndustryUserOption.callRemote(new CenterToken(this), DataRow.of("IndustryCode_", industryCode, "Code_", code));
        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
            return jspPage;
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            return jspPage.setMessage("参数不存在于当前行业中，无法修改！");
        }
        String value = ds.getString("Value_");
        //创建vertical样式
        UIFormVertical form = jspPage.createForm();
        // The form action repeats industryCode and code in the query string, so the posted save
        // still knows which option to update.
        form.setAction(String.format("FrmIndustry.modifyIndustryUserOption?industryCode=%s&code=%s", industryCode, code));
        form.setId("modify");

        //单价查看类参数，下拉框提供三种选项
        if (((ShowInUP) Application.getBean(ShowInUP.class)).getKey().equals(code)
                || ((ShowOutUP) Application.getBean(ShowOutUP.class)).getKey().equals(code)
                || ((ShowWholesaleUP) Application.getBean(ShowWholesaleUP.class)).getKey().equals(code)
                || ((ShowBottomUP) Application.getBean(ShowBottomUP.class)).getKey().equals(code)
                || ((ShowOutTallyUP) Application.getBean(ShowOutTallyUP.class)).getKey().equals(code)
                || ((ShowLogisticsOrderUP) Application.getBean(ShowLogisticsOrderUP.class)).getKey().equals(code)
                || ((ShowInTallyUP) Application.getBean(ShowInTallyUP.class)).getKey().equals(code)
                || ((ShowLogisticsArrangeUP) Application.getBean(ShowLogisticsArrangeUP.class)).getKey().equals(code)) {

            // The unit-price viewing options share a three-level choice: 0 means not visible, 1
            // visible, and 2 visible and editable. The keys are compared against each option
            // bean's getKey().
            OptionField fdShowInUpOutUp = new OptionField(form, ds.getString("Name_"), "common");
            fdShowInUpOutUp.put("0", "不允许查看");
            fdShowInUpOutUp.put("1", "允许查看");
            fdShowInUpOutUp.put("2", "允许查看、修改");
            form.current().setValue(fdShowInUpOutUp.getField(), value);

            //折扣及车辆挂靠类型参数，提供输入框
        } else if (((AllowMaxDiscount) Application.getBean(AllowMaxDiscount.class)).getKey().equals(code)
                || ((AllowMaxDiscountPrice) Application.getBean(AllowMaxDiscountPrice.class)).getKey().equals(code)
                || ((AllowBCMaxDiscount) Application.getBean(AllowBCMaxDiscount.class)).getKey().equals(code)
                || ((AllowViewCarAffiliatedType) Application.getBean(AllowViewCarAffiliatedType.class)).getKey().equals(code)) {

            // Discount options and the car affiliation type use free text. All of them except the
            // car affiliation type must be filled in.
            StringField fdInput = new StringField(form, ds.getString("Name_"), "common");
            if (!((AllowViewCarAffiliatedType) Application.getBean(AllowViewCarAffiliatedType.class)).getKey().equals(code)) {
                fdInput.setRequired(true);
            }
            form.current().setValue(fdInput.getField(), value);

        } else {
            //展示开/关选项
            if (Utils.isEmpty(value)) {
                value = "off";
            }
            OptionField fdSelect = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdSelect.put("on", "开");
            fdSelect.put("off", "关");
            form.current().setValue(fdSelect.getField(), value);
        }

        new OptionField(form, "是否可见", "Visible_").put("true", "可见").put("false", "不可见");
        form.current().setValue("Visible_", ds.getBoolean("Visible_"));
        new StringField(form, "排序", "It_");
        form.current().setValue("It_", ds.getInt("It_"));
        // readAll runs after the stored values are set, so a posted value replaces the stored one
        // when the page is redrawn after a save.
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        //实现点击保存时获取到对象名称下的值。
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            Object commonValue = getRequest().getParameter("common");
            //最大折扣类参数，参数值需转换为Double类型，默认1
            if (((AllowMaxDiscount) Application.getBean(AllowMaxDiscount.class)).getKey().equals(code)
                    || ((AllowBCMaxDiscount) Application.getBean(AllowBCMaxDiscount.class)).getKey().equals(code)) {
                // Maximum-discount values are parsed as doubles, and text that does not parse
                // falls back to 1.0. For example, "0.85" is saved as 0.85 and "abc" as 1.0.
                commonValue = Utils.strToDoubleDef(getRequest().getParameter("common"), 1.0d);
            }
            //最大折扣价参数，参数值需转换为Double类型，默认-1
            if (((AllowMaxDiscountPrice) Application.getBean(AllowMaxDiscountPrice.class)).getKey().equals(code)) {
                // The maximum discount price uses -1.0 as its fallback instead of 1.0.
                commonValue = Utils.strToDoubleDef(getRequest().getParameter("common"), -1.0d);
            }

            String visible = getRequest().getParameter("Visible_");
            String it = getRequest().getParameter("It_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("IndustryCode_", industryCode);
            dataIn.append();
            dataIn.setValue("Code_", code);
            // The first detail row carries the edited option with its value, visibility and order.
            // The head carries the industry for every row.
            dataIn.setValue("Value_", commonValue).setValue("Visible_", visible).setValue("It_", it);
            //不允许查看进货单价时，同步关闭查看利润
            if (((ShowInUP) Application.getBean(ShowInUP.class)).getKey().equals(code)
                    && "0".equals(commonValue)) {
                dataIn.append();
                dataIn.setValue("Code_", ((AllowViewProfit) Application.getBean(AllowViewProfit.class)).getKey());
                dataIn.setValue("Value_", "off");
            }
            //不允许查看出货单价时，同步关闭批发价与底价查看
            if (((ShowOutUP) Application.getBean(ShowOutUP.class)).getKey().equals(code)
                    && "0".equals(commonValue)) {
                dataIn.append();
                dataIn.setValue("Code_", ((ShowWholesaleUP) Application.getBean(ShowWholesaleUP.class)).getKey());
                dataIn.setValue("Value_", "0");
                dataIn.append();
                dataIn.setValue("Code_", ((ShowBottomUP) Application.getBean(ShowBottomUP.class)).getKey());
                dataIn.setValue("Value_", "0");
            }
            ServiceSign svr2 = AdminServices.SvrIndustry.modifyIndustryUserOption.callRemote(new CenterToken(this), dataIn);
            if (svr2.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            } else {
                // Success is reported on this same page without a redirect, so the form still
                // shows the posted values.
                jspPage.setMessage("修改参数成功！");
            }
        }
        return jspPage;
    }

    //查看行业系统参数维护
    public IPage setIndustrySystemOption() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("系统参数设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置行业的系统参数");
        section.addLine("1. 本页面展示所有的系统参数");
        section.addLine("2. 已勾选的为该行业已设置的系统参数");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.setIndustrySystemOption")) {
            String industryCode = jspPage.getValue(buff, "industryCode");

            // JavaScript
            jspPage.addScriptCode((html) -> {
                html.print("blockCheck();");
            });
            // 获取行业名称
            var svr = AdminServices.SvrIndustry.download.callRemote(new CenterToken(this), DataRow.of("Code_", industryCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // Code_ and Name_ are put in the buffer and in the search row, so the read-only fields
            // show the downloaded industry instead of stale values.
            buff.setValue("Code_", dataOut.getString("Code_"));
            buff.setValue("Name_", dataOut.getString("Name_"));
            // 查询面板
            var search = jspPage.createSearch(buff);
            search.current().setValue("Code_", dataOut.getString("Code_"));
            search.current().setValue("Name_", dataOut.getString("Name_"));

            var categoryOps = AdminServices.SvrIndustry.searchGroup.callRemote(new CenterToken(this), DataRow.of("industry_code_", industryCode));
            // The group choices are built from the group names this industry's options use, each
            // name serving as both key and label. The empty key added below means no group filter.
            Map<String, String> groupMap = categoryOps.dataOut().toMap("group_", "group_");

            new StringField(search, "行业代码", "Code_").setReadonly(true);
            new StringField(search, "行业名称", "Name_").setReadonly(true);
            new OptionField(search, "分组", "group_").put("", "全部").copyValues(groupMap);
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The search row with IndustryCode_ added becomes the query. Rows come back for all
            // options, with "checkbox" holding a value for those already assigned.
            var svr2 = AdminServices.SvrIndustry.searchIndustrySystemOption.callRemote(new CenterToken(this), search.current().setValue("IndustryCode_", industryCode));
            if (svr2.isFail()) {
                return jspPage.setMessage(svr2.message());
            }
            var dataOut2 = svr2.dataOut();
            // The summary appears only when there are rows. It counts checked options against all
            // rows returned under the current filter.
            if (!dataOut2.eof()) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.setCaption("数据汇总");
                long count = dataOut2.records().stream().filter(row -> row.getBoolean("checkbox")).count();
                section1.addLine("该行业参数数量: %s", String.valueOf(count));
                section1.addLine("全部参数数量: %s", String.valueOf(dataOut2.size()));
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmIndustry.modifySystemOption");
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, dataOut2);
            grid.getPages().setPageSize(500);

            var it = new ItField(grid);
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.setAlign("center").setShortName("")
                    .createText((record, html) -> {
                        // Every checkbox shares the name checkBoxName and carries the option code,
                        // matching the name modifySystemOption reads and the footer's check-all
                        // target.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" %s/>",
                                record.getString("code_"), record.hasValue("checkbox") ? "checked" : "");
                    });
            var col1 = new StringField(grid, "分组", "group_", 4);
            var col2 = new StringField(grid, "系统参数代码", "code_", 6);
            var col3 = new StringField(grid, "系统参数名称", "name_", 7);
            col3.setShortName("");
            var col4 = new StringField(grid, "默认值", "Value_", 3);
            var col5 = new BooleanField(grid, "是否可见", "Visible_", 2);
            col5.setAlign("center");
            col5.setBooleanText("可见", "不可见");
            var opera = new OperaField(grid);
            opera.setShortName("").createText((record, html) -> {
                //当record没有值时，内容是不可以修改的，只能勾选后才可进行修改
                if (record.hasValue("checkbox")) {
                    UrlRecord urlRecord = UrlRecord.builder("FrmIndustry.modifyIndustrySystemOption")
                            .put("industryCode", industryCode).put("code", record.getString("code_"))
                            .build();
                    html.print(UIUrl.html(urlRecord, "内容"));
                }
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName"); //设置全选框名称
            // The industry code is passed as the second submitForm argument, and
            // modifySystemOption reads it back from the posted opera parameter.
            footer.addButton("保存(选中)", String.format("javascript:submitForm('%s','%s')", form.getId(), industryCode));

            // 处理提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //行业系统参数，修改参数
    public IPage modifyIndustrySystemOption() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmIndustry.setIndustrySystemOption", "系统参数设置");
        header.setPageTitle("修改参数");

        // 写工具条及提示信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置行业系统参数");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        //获取链接参数
        String industryCode = getRequest().getParameter("industryCode");
        String code = getRequest().getParameter("code");
        var svr = AdminServices.SvrIndustry.downloadIndustrySystemOption.callRemote(
                new CenterToken(this), DataRow.of(
                "industry_code_", industryCode,
                "option_code_", code));
        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
            return jspPage;
        }

        DataSet ds = svr.dataOut();
        //创建vertical样式
        UIFormVertical form = jspPage.createForm();
        // The query string in the action keeps industryCode and code available when the form is
        // posted.
        form.setAction(String.format("FrmIndustry.modifyIndustrySystemOption?industryCode=%s&code=%s", industryCode, code));
        form.setId("modify");
        String value = ds.getString("Value_");
        // 以开/关选项展示的参数
        List<String> booleanTypeList = new ArrayList<>();
        booleanTypeList.add("SafetyStockSynPartStock");
        booleanTypeList.add("EnableUnloadPoundList");
        booleanTypeList.add("EnableUploadPoundList");
        booleanTypeList.add("EnableStockLessControl");
        booleanTypeList.add("CusCreditLiit");
        booleanTypeList.add("EnableLoadUnloadPoint");
        booleanTypeList.add("EnableAccBook");
        booleanTypeList.add("EnableReportSecurity");
        booleanTypeList.add("EnablePackageNumInput");
        booleanTypeList.add("EanbleSalesPromotion");
        booleanTypeList.add("EnableVerifyCodePay");
        booleanTypeList.add("EnableSendMobileIntro");
        booleanTypeList.add("EnableAutoCollectionDoc");
        booleanTypeList.add("EnableAutoGenerateAP");
        booleanTypeList.add("EnableAutoGeneratePaymentDoc");
        booleanTypeList.add("EnableAutoGenerateAR");
        booleanTypeList.add("EnableControlAccEntry");
        booleanTypeList.add("EnableCustomerCare");
        booleanTypeList.add("EnableStockCWReport");
        booleanTypeList.add("EnableApproveFlow");
        booleanTypeList.add("EnableSyncERP");
        booleanTypeList.add("EnableStockCostCWCode");
        booleanTypeList.add("CusQuotationGrade");
        booleanTypeList.add("SupplyQuotationGrade");
        booleanTypeList.add("StepQuotationGrade");
        booleanTypeList.add("EnableNotODToBC");
        booleanTypeList.add("OrdToPurFinal");
        booleanTypeList.add("StockToPurFinal");
        booleanTypeList.add("PurToPurFinal");
        booleanTypeList.add("EnableArrangeCarEnclosure");
        booleanTypeList.add("EnableForecastMode");
        booleanTypeList.add("EnableForecastTeamMode");
        booleanTypeList.add("EnableAutoFinishDA");
        booleanTypeList.add("EnableABQualityManage");
        booleanTypeList.add("EnableWorkPieceToOP");
        booleanTypeList.add("EnableAutoMRP");
        booleanTypeList.add("PDFPreviewAddPrintTimes");
        booleanTypeList.add("EnableUpdateMRPDate");
        booleanTypeList.add("EnableWorkToBA");
        booleanTypeList.add("EnableScanWPQRCode");
        booleanTypeList.add("EnableMultiUnitQuotePrice");
        booleanTypeList.add("EnableMultiUnitQuotePriceCC");
        booleanTypeList.add("EnableAutoCountStock");
        booleanTypeList.add("AllowScanBCMode");
        booleanTypeList.add("EnableAutoOilFloat");
        booleanTypeList.add("EnableAPBank");
        booleanTypeList.add("EnableDetailCreateCRCP");

        // The code parameter must be present, because code.equals is called on it directly.
        // Special options are recognised by their option class's simple name, and each gets its
        // choices from that class.
        if (code.equals(AccountVersionSettings.class.getSimpleName())) {
            //展示可选的会计科目的版本
            OptionField fdCommon = new OptionField(form, "设置会计科目的版本", "common");
            fdCommon.copyValues(AccountVersionSettings.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(EnableObjBook.class.getSimpleName())) {
            OptionField fdCommon = new OptionField(form, "启用会计科目或对象代码核算", "common");
            fdCommon.copyValues(EnableObjBook.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (booleanTypeList.contains(code)) {
            //展示开/关选项
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.put("off", "关");
            fdCommon.put("on", "开");
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(AllowArrangeCarRiskLevel.class.getSimpleName())) {
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(AllowArrangeCarRiskLevel.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(AccountVersionSettings.class.getSimpleName())) {
            //设置会计科目的版本
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(AccountVersionSettings.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(DefaultAcquisitionStatus.class.getSimpleName())) {
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(DefaultAcquisitionStatus.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(DefaultAffiliatedType.class.getSimpleName())) {
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(DefaultAffiliatedType.getOptions());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(RecognitionIncome.class.getSimpleName())) {
            //收入确认
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(RecognitionIncome.IncomeEnum.values());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(RecognitionExpenditure.class.getSimpleName())) {
            //支出确认
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            fdCommon.copyValues(RecognitionExpenditure.ExpenditureEnum.values());
            form.current().setValue(fdCommon.getField(), value);
        } else if (code.equals(DriverSalaryValue.class.getSimpleName())) {
            //司机薪资汇总来源
            OptionField fdCommon = new OptionField(form, ds.getString("Name_"), "common"); //参数名
            // The driver salary source stores "0" for planned data and "1" for actual data, using
            // the enum names as labels.
            fdCommon.put("0", DriverSalaryValue.SalaryValue.规划数据.name());
            fdCommon.put("1", DriverSalaryValue.SalaryValue.实际数据.name());
            form.current().setValue(fdCommon.getField(), value);
        } else {
            //展示输入内容
            var col = new StringField(form, ds.getString("Name_"), "common");
            form.current().setValue(col.getField(), value);
        }
        new OptionField(form, "是否可见", "Visible_").put("true", "可见").put("false", "不可见");
        form.current().setValue("Visible_", ds.getBoolean("Visible_"));
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        //实现点击保存时获取到对象名称下的值。
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String commonValue = getRequest().getParameter("common");
            String visible = getRequest().getParameter("Visible_");

            // The value and visibility are posted exactly as typed; unlike the user options, no
            // numeric conversion or related updates happen here.
            var svr2 = AdminServices.SvrIndustry.modifyIndustrySystemOption.callRemote(new CenterToken(this), DataRow.of(
                    "Value_", commonValue,
                    "Visible_", visible,
                    "option_code_", code,
                    "industry_code_", industryCode));
            if (svr2.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            } else {
                jspPage.setMessage("修改参数成功！");
            }
        }
        return jspPage;
    }

    /**
     * Saves which system options an industry has. The checked option codes are joined with commas,
     * for example ["A","B"] becomes "A,B", and sent with the industry code taken from opera. With
     * nothing checked the codes value stays null. The result message goes into the option page's
     * buffer before redirecting back there.
     */
    public IPage modifySystemOption() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmIndustry.setIndustrySystemOption")) {
            String[] items = getRequest().getParameterValues("checkBoxName"); // 已勾选的
            String industryCode = getRequest().getParameter("opera");
            String optionCode = null;
            if (items != null) {
                optionCode = String.join(",", items);
            }
            ServiceSign svr = AdminServices.SvrIndustry.modifySystemOption.callRemote(
                    new CenterToken(this), DataRow.of("option_code_", optionCode, "IndustryCode_", industryCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "保存成功");
            }
        }
        return new RedirectPage(this, "FrmIndustry.setIndustrySystemOption");
    }

    /**
     * Queues an Excel export named "FrmIndustry". The column template JSON must already be in the
     * user's "FrmIndustry.roleMenuDetails" buffer; when it is absent, a WorkingException is thrown
     * before anything is queued.
     */
    public IPage exportExcel() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmIndustry.roleMenuDetails")) {
            DataSet dataIn = new DataSet().append();
            if (buff.getValue("exportExcelTemplateJson") == null) {
                throw new WorkingException("导出excel文件时读取列名与属性为空！");
            }
            dataIn.setJson(String.valueOf(buff.getValue("exportExcelTemplateJson")));
            return new ExportExcelQueue(this).export("FrmIndustry", dataIn);
        }
    }

    /**
     * AJAX endpoint used by the inline sort-order links on the list page. It updates It_ for one
     * industry code and answers with a JSON success flag and message instead of a page.
     */
    public IPage modifyIt() {
        //获取Ajax传来的参数
        String code = getRequest().getParameter("code");
        String it = getRequest().getParameter("it");

        //进行modifyIt操作
        ServiceSign sign = AdminServices.SvrIndustry.modifyIt.callRemote(
                new CenterToken(this), DataRow.of("Code_", code, "It_", it));
        if (sign.isFail()) {
            return new JsonPage(this).setResultMessage(false, sign.message());
        } else {
            return new JsonPage(this).setResultMessage(true, "保存成功");
        }
    }

    /**
     * Reorders in-use industries by the order of the element names in the Industry complexType of
     * the classpath resource menus.xsd. Each step that can fail stores a message in the list
     * page's buffer and redirects to the list. Names are matched against IndustryInfoEntity Name_
     * values, and every name in the XSD must exist before any It_ is changed.
     */
    public IPage resetItByXsd() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmIndustry")) {
            String xsd;
            // The file is read fully into a UTF-8 string. A missing resource gives a null stream,
            // which is reported separately from a read error.
            try (InputStream input = FrmIndustry.class.getClassLoader().getResourceAsStream("menus.xsd")) {
                if (input == null) {
                    buff.setValue("msg", "menus.xsd 未获取到文件流");
                    return new RedirectPage(this, "FrmIndustry");
                }
                xsd = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                buff.setValue("msg", "读取 menus.xsd 文件失败");
                return new RedirectPage(this, "FrmIndustry");
            }
            if (Utils.isEmpty(xsd)) {
                buff.setValue("msg", "menus.xsd 文件内容为空");
                return new RedirectPage(this, "FrmIndustry");
            }

            List<String> list;
            try {
                // The parser features stop external entities and external DTDs from being loaded
                // or expanded, so parsing uses only the text read from the resource.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 禁止加载外部实体
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource inputSource = new InputSource(new StringReader(xsd));
                Document document = builder.parse(inputSource);

                // Although the variable is named simpleTypes, it holds every xs:complexType
                // element. The search keeps the first whose name attribute is "Industry" and maps
                // it to its child nodes grouped by tag name.
                NodeList simpleTypes = document.getElementsByTagName("xs:complexType");
                // 获取行业节点
                var optPermissionNode = XsdParser.stream(simpleTypes.getLength(), simpleTypes::item)
                        .filter(item -> "Industry".equals(XsdParser.attributeName(item)))
                        .map(XsdParser::childNodes).findFirst();

                if (optPermissionNode.isEmpty()) {
                    buff.setValue("msg", "未解析到 Industry 节点");
                    return new RedirectPage(this, "FrmIndustry");
                }
                var map = optPermissionNode.get();
                // The Industry type must have an xs:sequence child. Only the first sequence is
                // used.
                if (Utils.isEmpty(map.get("xs:sequence"))) {
                    buff.setValue("msg", "Industry 节点解析错误，缺少主要节点");
                    return new RedirectPage(this, "FrmIndustry");
                }
                Node node = map.get("xs:sequence").get(0);
                NodeList industryNodes = node.getChildNodes();
                // Text and comment nodes between elements are skipped. The name attribute of each
                // element child, in document order, becomes the target order.
                list = XsdParser.stream(industryNodes.getLength(), industryNodes::item)
                        .filter(item -> item.getNodeType() == Node.ELEMENT_NODE)
                        .map(XsdParser::attributeName).toList();

            } catch (Exception e) {
                buff.setValue("msg", "XSD 文件解析失败");
                return new RedirectPage(this, "FrmIndustry");
            }
            if (Utils.isEmpty(list)) {
                buff.setValue("msg", "XSD 文件解析失败");
                return new RedirectPage(this, "FrmIndustry");
            }
            IndustryList industryList = IndustryList.create();
            List<IndustryInfoEntity> existList = industryList.stream().filter(item -> item.getUsed_() == UsedEnum.使用中).toList();
            Set<String> existName = existList.stream().map(IndustryInfoEntity::getName_)
                    .collect(Collectors.toSet());
            // Every XSD name must match the name of an in-use industry. Missing ones are listed
            // one per line with </br> between them, and nothing is renumbered in that case.
            String message = list.stream().filter(item -> !existName.contains(item))
                    .map("%s 行业未在 MySql 中定义"::formatted)
                    .collect(Collectors.joining("</br>"));
            if (Utils.isNotEmpty(message)) {
                buff.setValue("msg", message);
                return new RedirectPage(this, "FrmIndustry");
            }
            for (var industryInfo : existList) {
                // An industry's new It_ is its position in the XSD times ten. For names [X, Y, Z],
                // Y gets (1+1)*10 = 20. An in-use industry absent from the XSD has indexOf -1 and
                // gets (−1+1)*10 = 0, which places it first.
                int it = (list.indexOf(industryInfo.getName_()) + 1) * 10;
                var svr = AdminServices.SvrIndustry.modifyIt.callRemote(
                        new CenterToken(this), DataRow.of(
                                "Code_", industryInfo.getCode_(),
                                "It_", it));
                // The first failed update stops the loop with its message; industries already
                // updated keep their new values.
                if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                    return new RedirectPage(this, "FrmIndustry");
                }
            }
            buff.setValue("msg", "重排完成");
        }
        return new RedirectPage(this, "FrmIndustry");
    }
}
