/*
 * Serves the admin pages for company accounts (帐套): a searchable list, creating and editing an
 * account, its user accounts and their device verification codes, charge-option switches, resource
 * counts, and stop, delete and cleanup actions. Most of the data goes through AdminServices calls.
 * Each public method is one page or action, reached by a URL of the form TFrmOurInfo.method. Pages
 * hand the selected corp or user to one another through URL parameters and through per-user
 * MemoryBuffer entries named after a page. Actions leave a one-shot "msg" in the target page's
 * buffer and return a RedirectPage; the target page shows it once and blanks it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.MenuCacheTool;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.entity.VineOptionRecord;
import site.obvoro.common.admin.options.corp.AllowERPSynchro;
import site.obvoro.common.admin.options.corp.AllowMallShare;
import site.obvoro.common.admin.options.corp.AllowScanBCMode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeRecord;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.common.papi.PApiToken;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form in the admin module and gates each page behind the "service.book.manage"
 * permission. The prototype scope makes Spring create a new instance on every lookup rather than
 * share one.
 */
@Webform(module = "admin", name = "企业帐套管理", group = MenuGroupEnum.日常操作)
@Permission(value = "service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-19")
public class TFrmOurInfo extends CustomForm {

    /**
     * Builds the account list page. The search values live in the user's "TFrmOurInfo" buffer and
     * go to a local TAppOurInfo.search call. The result is shown as cards on phones and as a
     * configurable grid on other clients, followed by toolbar links and any pending message. If
     * the search fails, the page returns early with the service message and none of the list or
     * toolbar links.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The 增加 button opens append. After a normal save, append redirects back here with a
        // success message in the shared buffer.
        footer.addButton("增加", "TFrmOurInfo.append");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("帐套资料维护");

        // The buffer key (user code plus "TFrmOurInfo") is the same one used by modifyCorp,
        // append, stopCorp, deleteCorp, countResource and refreshBuffer. This shared key is how
        // their messages and the selected corpNo move between those pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            jspPage.addScriptCode(html -> html.print("trPosition();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer ties the search form's values to this user's TFrmOurInfo buffer.
            // The action is the simple class name, so the search posts back to execute.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // On phones the extra filters start hidden (默认隐藏) and use the phone template. Other
            // clients get 选择显示 and the "_pc" template id. Every filter block below is given this
            // display value.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getDateRange("创建日期", "AppDate_From", "AppDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString("上游商家", "SupCode_")).display(display);
            search.addBlock(style.getString("下游商家", "CusCode_")).display(display);
            // Each select map starts with an empty key meaning no filter (全部), then one entry per
            // enum constant keyed by its ordinal as a string. For example, the first CorpStatus
            // constant becomes key "0". LinkedHashMap keeps this insertion order in the dropdown.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "全部");
            for (OurInfoEntity.CorpStatus item : OurInfoEntity.CorpStatus.values()) {
                statusMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("使用状态", "Status_").toMap(statusMap)).display(display);
            // Status_ is preset to 已启用 here and MaxRecord_ to 500 further down. Both are written
            // into the row before loadConfig and readAll run, so those steps start from these
            // values.
            search.dataRow().setValue("Status_", OurInfoEntity.CorpStatus.已启用);
            LinkedHashMap<String, String> originalMap = new LinkedHashMap<>();
            originalMap.put("", "全部");
            for (Original item : Original.values()) {
                originalMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("产业类别", "Original_").toMap(originalMap)).display(display);
            // Industry options map Code_ to Name_ from the remote SvrIndustry.list call. They are
            // copied after the 全部 entry into a new LinkedHashMap so that the no-filter choice
            // comes first.
            Map<String, String> industryMap = AdminServices.SvrIndustry.list.callRemote(new CenterToken(this))
                    .getDataOutElseThrow().toMap("Code_", "Name_");
            LinkedHashMap<String, String> industryMapAll = new LinkedHashMap<>();
            industryMapAll.put("", "全部");
            industryMapAll.putAll(industryMap);
            search.addBlock(style.getString("行业版本", "IndustryCode_").toMap(industryMapAll)).display(display);
            search.addBlock(style.getString("所属客服", "CusService_")).display(display);
            LinkedHashMap<String, String> paymentMap = new LinkedHashMap<>();
            paymentMap.put("", "全部");
            for (OurInfoEntity.PaymentTypeEnum item : OurInfoEntity.PaymentTypeEnum.values()) {
                paymentMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("收费类型", "PaymentType_").toMap(paymentMap)).display(display);
            search.dataRow().setValue("MaxRecord_", 500);
            // The owner-customer filter is a code/name block that uses the customer dialog from
            // DialogConfig.
            search.addBlock(style.getCodeName("所属客户", "OwnerCusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);
            search.loadConfig(this);
            // readAll reads the "submit"/"search" request into search.dataRow(). That same row is
            // passed unchanged to the search service below.
            search.readAll(getRequest(), "submit", "search");

            // callLocal runs the search service in this process. On failure, only the service
            // message reaches the user.
            ServiceSign svr = AdminServices.TAppOurInfo.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone branch: each record becomes a card made of one title block and four two-column
            // blocks, all reading from the same dataOut.
            if (this.getClient().isPhone()) {
                /* 手机微交互界面设计 */
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("简称", "ShortName_").hideTitle(true));
                // The edit link comes from a supplier that reads CorpNo_ from dataOut's current
                // record when it is invoked, producing a modifyCorp?corpNo=… link. modifyCorp then
                // stores that corpNo in the shared buffer.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("编号", "CorpNo_"));
                block2.slot1(chunkStyle.getRowString2("行业版本", "IndustryName_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("行业细分类别", "Industry_"));
                // Status_ is an index into this label list: 0 shows 未启用 and 4 shows 停止使用.
                // modifyCorp offers deletion only for those two values.
                block3.slot1(chunkStyle.getRowNumber("状态", "Status_")
                        .toList("未启用", "待安装", "已启用", "暂停录入", "停止使用"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("联系人", "Contact_"));
                block4.slot1(chunkStyle.getRowString2("联系电话", "Tel_"));
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString2("客服", "CusService_"));
                block5.slot1(chunkStyle.getRowString2("授权用户数", "MaxUserNum_"));
            } else {
                /* 电脑版界面设计 */
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The RadioField maps the numeric Status_ to the same five labels that the phone
                // card uses.
                RadioField col1 = new RadioField(grid, "状态", "Status_", 4);
                col1.add("未启用", "待安装", "已启用", "暂停录入", "停止使用");
                new OptionField(grid, "产业类别", "OriginalName", 3).setAlign("center");
                new StringField(grid, "行业版本", "IndustryName_", 5);
                new StringField(grid, "行业细分类别", "Industry_", 4);
                RadioField paymentType = new RadioField(grid, "收费类别", "PaymentType_", 3);
                // Payment-type labels come straight from PaymentTypeEnum. Its ordinals are also
                // the keys of the search filter and of getPaymentType.
                paymentType.add(OurInfoEntity.PaymentTypeEnum.values());
                paymentType.setAlign("center");
                new StringField(grid, "编号", "CorpNo_", 4);
                StringField col5 = new StringField(grid, "简称", "ShortName_", 8);
                col5.setShortName("");
                StringField col10 = new StringField(grid, "全称", "Name_", 12);
                new StringField(grid, "联系人", "Contact_", 4);
                new StringField(grid, "联系电话", "Tel_", 4);
                StringField col8 = new StringField(grid, "客服", "CusService_", 6);
                new StringField(grid, "授权用户数", "MaxUserNum_", 3);
                OperaField opera = new OperaField(grid);
                opera.setValue("内容").setShortName("");
                // Each row's 内容 link opens modifyCorp with that row's CorpNo_ as the corpNo
                // parameter.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });

                // Only the full-name and customer-service columns go into the list handed to
                // GridColumnsManager.
                List<AbstractField> items = new ArrayList<>();
                items.add(col10);
                items.add(col8);

                /* 自定义表格数据 */
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The column layout is loaded under the owner key "TFrmOurInfo", the same key
                // setCustomGrid gives CustomGridPage, so layouts saved there apply here. The last
                // argument is true only when the search returned at least one row.
                gcm.loadFromMongo("TFrmOurInfo", items, grid.dataSet().size() > 0);

                jspPage.add("grid", grid);
            }

            /* 下拉菜单部分 */
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Toolbar drop-down links lead to the cleanup list (searchStopCorp) and to
            // setCustomGrid. Two further forms open in new browser tabs.
            UrlRecord url = section3.addUrl();
            url.setName("帐套清理");
            url.setSite("TFrmOurInfo.searchStopCorp");

            section3.addUrl().setName("表格自定义").setSite("TFrmOurInfo.setCustomGrid");
            section3.addUrl().setName("帐套使用状态检查").setSite("FrmOurInfoCheck").setTarget("_blank");
            section3.addUrl().setName("帐套地理分布图").setSite("FrmOurInfoHotMap").setTarget("_blank");

            // A "msg" left in the buffer by append, deleteCorp or another action is shown once and
            // then set to "", so reloading the list does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds and processes the create form. A plain visit renders the fields and returns. When the
     * request carries an opera parameter, the values that form.readAll filled in are validated,
     * geocoded and sent to TAppOurInfo.Append. Success redirects with a message.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("增加用户帐套，授权用户数请根据行业版本自行输入，不允许为空");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // Plugins are fetched once and used twice: first to add toolbar links here, later to add
        // form fields before the request is read.
        List<TFrmOurInfo_appendImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmOurInfo_appendImpl.class);
        for (TFrmOurInfo_appendImpl item : pluginsList) {
            item.append_addSection(section2);
        }

        // In this method the shared TFrmOurInfo buffer is written only after a successful save, to
        // leave the success message for execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmOurInfo.append");
            form.setId("append");

            // maxUserNum defaults to "2" when the parameter is absent or empty; otherwise the
            // submitted text is kept. The DoubleField below has the same name, and its value is
            // sent as MaxUserNum_.
            String maxUserNum = getRequest().getParameter("maxUserNum");
            if (maxUserNum == null || "".equals(maxUserNum)) {
                maxUserNum = "2";
            }

            // The industry dropdown gets a leading "" → 请选择 entry so that nothing is preselected.
            // The field is marked required.
            DataSet data = AdminServices.SvrIndustry.list.callRemote(new CenterToken(this), new DataRow()).dataOut();
            OptionField fdIndustryCode = new OptionField(form, "行业版本", "IndustryCode_");
            fdIndustryCode.put("", "请选择");
            while (data.fetch()) {
                fdIndustryCode.put(data.getString("Code_"), data.getString("Name_"));
            }
            fdIndustryCode.setRequired(true).setShowStar(true);

            StringField fdIndustry = new StringField(form, "行业细分类别", "Industry_");
            form.current().setValue(fdIndustry.getField(), "");

            // copyValues fills the options from the CorpStatus constants, and a new account starts
            // at 待安装.
            OptionField fdStatus = new OptionField(form, "使用状态", "Status_")
                    .copyValues(OurInfoEntity.CorpStatus.values());
            form.current().setValue(fdStatus.getField(), OurInfoEntity.CorpStatus.待安装);
            StringField fdShortName = new StringField(form, "企业简称", "ShortName_");
            fdShortName.setRequired(true).setShowStar(true);

            StringField fdName = new StringField(form, "企业全称", "Name_");
            fdName.setRequired(true).setShowStar(true);

            StringField fdContact = new StringField(form, "联系人", "Contact_");
            fdContact.setRequired(true).setShowStar(true);

            StringField fdTel = new StringField(form, "联系电话", "Tel_");
            fdTel.setRequired(true).setShowStar(true);

            StringField fdManagerPhone = new StringField(form, "管理员电话", "ManagerPhone_");
            fdManagerPhone.setShowStar(true);

            // The field name "maxUserNum" matches the request parameter read above, so a
            // resubmitted form shows the value the user entered.
            DoubleField fdMaxUserNum = new DoubleField(form, "授权用户数", "maxUserNum");
            form.current().setValue(fdMaxUserNum.getField(), maxUserNum);

            // The payment field is named "paymentType", with 请选择 first and then the enum values.
            // It is sent to the service as PaymentType_.
            OptionField fdPaymentType = new OptionField(form, "客户付费类别", "paymentType")
                    .put("", "请选择")
                    .copyValues(OurInfoEntity.PaymentTypeEnum.values());
            fdPaymentType.setRequired(true).setShowStar(true);

            // Area cascade: getBaseArea is asked with "Area1_" for the provinces, then with the
            // chosen province, then "province`city", then "province`city`district". Each list
            // fills the next dropdown. For example, with 广东省 and 深圳市 chosen, the district list
            // comes from the key "广东省`深圳市".
            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            fdArea1.setShowStar(true);
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                }
            }

            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            fdArea2.setRequired(true).setShowStar(true);
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

            // Each lower level is filled only when the level above has a non-empty value in the
            // form row at this point. An empty province therefore leaves city, district and street
            // without options.
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
            }

            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
            }
            if (!"".equals(fdArea3.getString())) {
                String code = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(),
                        fdArea3.getString());
                List<String> area4 = base.getBaseArea(code);
                for (String area : area4) {
                    fdArea4.put(area, area);
                }
            }

            StringField fdAddress = new StringField(form, "联系地址", "Address_");
            fdAddress.setShowStar(true);

            StringField fdQQ = new StringField(form, "QQ号码", "QQ_");

            StringField fdPhoneArea = new StringField(form, "电话区号", "PhoneArea_");

            StringField fdCorpMailbox = new StringField(form, "企业邮箱", "CorpMailbox_");

            StringField fdCusService = new StringField(form, "所属客服", "CusService_");

            StringField fdCurrency = new StringField(form, "使用币别", "Currency_");
            // Currency defaults to CNY, and the entered value is sent as Currency_.
            form.current().setValue(fdCurrency.getField(), "CNY");

            StringField fdFax = new StringField(form, "传真", "Fax_");

            StringField fdPostalCode = new StringField(form, "邮政编号", "PostalCode_");

            StringField fdWebsite = new StringField(form, "公司网址", "Website_");

            StringField fdBrand = new StringField(form, "主营品牌", "Brand_");

            StringField fdMainGoods = new StringField(form, "主营商品", "MainGoods_");

            StringField fdLogistics = new StringField(form, "开户卡快递公司", "Logistics_");

            StringField fdFastMail = new StringField(form, "开户卡快递单号", "FastMail_");

            StringField fdRemark = new StringField(form, "备注", "Remark_");

            // The checkbox field is named "upControl", but its value is sent to the service as
            // UPControl_.
            BooleanField fdupControl = new BooleanField(form, "属性", "upControl");
            fdupControl.setName("控制经销商单价");

            BooleanField fdIsGroup = new BooleanField(form, "集团帐套", "IsGroup_");

            // Plugin fields are added after every built-in field and before form.readAll. Their
            // submitted values are therefore read together with the rest.
            for (TFrmOurInfo_appendImpl item : pluginsList) {
                item.append_addField(jspPage, form);
            }

            // readAll fills form.current() from the request. Everything after this point reads the
            // submitted values through the field objects.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // Without an opera parameter this is a first visit, and the page is returned without
            // any save. The 保存 button submits the form whose id is "append".
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // headIn carries every value to Append. InitAccount=true is set only here on creation;
            // modifyCorp does not send it.
            DataRow headIn = new DataRow();
            headIn.setValue("InitAccount", true);
            headIn.setValue("ShortName_", fdShortName.getString());
            headIn.setValue("Name_", fdName.getString());
            headIn.setValue("Contact_", fdContact.getString());
            headIn.setValue("Tel_", fdTel.getString());
            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Address_", fdAddress.getString());
            headIn.setValue("CusService_", fdCusService.getString());
            headIn.setValue("Fax_", fdFax.getString());
            headIn.setValue("Industry_", fdIndustry.getString());
            headIn.setValue("IndustryCode_", fdIndustryCode.getString());
            headIn.setValue("MaxUserNum_", fdMaxUserNum.getString());
            headIn.setValue("Currency_", fdCurrency.getString());
            headIn.setValue("Status_", fdStatus.getString());
            headIn.setValue("QQ_", fdQQ.getString());
            headIn.setValue("PhoneArea_", fdPhoneArea.getString());
            headIn.setValue("CorpMailbox_", fdCorpMailbox.getString());
            headIn.setValue("PostalCode_", fdPostalCode.getString());
            headIn.setValue("Website_", fdWebsite.getString());
            headIn.setValue("ManagerPhone_", fdManagerPhone.getString());
            headIn.setValue("Brand_", fdBrand.getString());
            headIn.setValue("MainGoods_", fdMainGoods.getString());
            headIn.setValue("Logistics_", fdLogistics.getString());
            headIn.setValue("FastMail_", fdFastMail.getString());
            headIn.setValue("Remark_", fdRemark.getString());
            headIn.setValue("FastMail_", fdFastMail.getString());
            headIn.setValue("UPControl_", fdupControl.getBoolean());
            headIn.setValue("IsGroup_", fdIsGroup.getBoolean());
            headIn.setValue("PaymentType_", fdPaymentType.getString());
            // Checks run in a fixed order and stop at the first failure: short name, full name,
            // contact, phone, province, city, address. Province rejects "", 请选择 and (无). City
            // rejects the same three values, except when the province is 海外其它地区. Each failure
            // calls base.downloadArea with the form, headIn and the four area fields, then returns
            // the page with the message and saves nothing.
            if ("".equals(fdShortName.getString())) {
                jspPage.setMessage("企业简称不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if ("".equals(fdName.getString())) {
                jspPage.setMessage("企业全称不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if ("".equals(fdContact.getString())) {
                jspPage.setMessage("联系人不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if ("".equals(fdTel.getString())) {
                jspPage.setMessage("电话不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if ("".equals(fdArea1.getString()) || "请选择".equals(fdArea1.getString())
                    || "(无)".equals(fdArea1.getString())) {
                jspPage.setMessage("省份不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if (!"海外其它地区".equals(fdArea1.getString()) && ("".equals(fdArea2.getString())
                    || "请选择".equals(fdArea2.getString()) || "(无)".equals(fdArea2.getString()))) {
                jspPage.setMessage("城市不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            } else if ("".equals(fdAddress.getString())) {
                jspPage.setMessage("地址不允许为空！");
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            }
            // The full address is a plain concatenation with no separator. For example, 广东省 + 深圳市
            // + 南山区 + "" + 科技路1号 gives 广东省深圳市南山区科技路1号.
            String address = (fdArea1.getString() + fdArea2.getString() + fdArea3.getString() + fdArea4.getString()
                    + fdAddress.getString());
            // Geocoding is best effort. If the call fails, returns no record, or gives an empty
            // location_, the coordinates are left out and the save still goes ahead. location_ is
            // split on the comma: "113.93,22.53" gives Longitude_ 113.93 and Latitude_ 22.53.
            if (!Utils.isEmpty(address)) {
                ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this),
                        DataRow.of("address_", address));
                if (!svr.isFail()) {
                    if (!svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0]);
                            headIn.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }
            }
            // No field above declares CusCode_ or AutoGenerateCus_. They are taken from
            // form.current() as it stands after readAll, which fields added by plugins can fill.
            headIn.setValue("CusCode_", form.current().getString("CusCode_"));
            headIn.setValue("AutoGenerateCus_", form.current().getBoolean("AutoGenerateCus_"));
            // Append runs remotely with a CenterToken. On failure the service message is shown,
            // the area options are passed through downloadArea again, and the submitted form stays
            // on screen.
            ServiceSign svrAppend = AdminServices.TAppOurInfo.Append.callRemote(new CenterToken(this), headIn);
            if (svrAppend.isFail()) {
                jspPage.setMessage(svrAppend.dataOut().message());
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                return jspPage;
            }

            // The new corp number comes from the service output and is used in both success
            // messages.
            String corpNo = svrAppend.dataOut().getString("CorpNo_");
            // For these two industry codes, the success message and the new corpNo go into the
            // user's "TFrmLinkCard.append" buffer, and the browser is sent to TFrmLinkCard.append.
            // try-with-resources closes that buffer before the redirect is returned.
            if ("YJ003".equals(fdIndustryCode.getString()) || "HZJS01".equals(fdIndustryCode.getString())) {
                try (MemoryBuffer buffLink = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard.append")) {
                    buffLink.setValue("msg", String.format("增加帐套 %s 成功！", corpNo));
                    buffLink.setValue("corpNo", corpNo);
                }
                return new RedirectPage(this, "TFrmLinkCard.append");
            }

            // Otherwise the message goes to the shared TFrmOurInfo buffer and the list reopens
            // with submit=true. execute then shows and clears the message.
            buff.setValue("msg", String.format("增加帐套 %s 成功！", corpNo));
            return new RedirectPage(this, "TFrmOurInfo?submit=true");
        }
    }

    /**
     * Shows and saves one account. The corp number is resolved as noted below, its record is
     * downloaded with TAppOurInfo.download, and the form is filled from it. A request with opera
     * sends the read values to TAppOurInfo.Modify and reports the result on the same page. A
     * failed download throws DataValidateException with the service message instead of rendering a
     * page.
     */
    public IPage modifyCorp() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.setPageTitle("修改帐套信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            // An explicit CorpNo_ (the form's hidden field) or corpNo (the links to this page) parameter wins and
            // is stored in the shared "TFrmOurInfo" buffer.
            // Without it, the last stored corpNo is reused. stopCorp, deleteCorp, countResource
            // and the redirects back here depend on that stored value.
            String corpNo = getRequest().getParameter("CorpNo_");
            if (Utils.isEmpty(corpNo))
                corpNo = getRequest().getParameter("corpNo");
            if (!Utils.isEmpty(corpNo))
                buff.setValue("corpNo", corpNo);
            else
                corpNo = jspPage.getValue(buff, "corpNo");

            ServiceSign svrDownload = AdminServices.TAppOurInfo.download.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo));
            if (svrDownload.isFail()) {
                throw new DataValidateException(svrDownload.dataOut().message());
            }
            DataRow record = svrDownload.dataOut().current();

            jspPage.addScriptFile("js/area/BaseArea.js");

            jspPage.addScriptCode(html -> html.print("page_main();"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption("基本资料：");
            // The toolbar summary shows the number, the creator and the creation time, all from
            // the downloaded record rather than from the form.
            section1.addLine("企业编号：" + record.getString("CorpNo_"));
            section1.addLine("建档人员：" + record.getString("AppUser_"));
            section1.addLine("建档时间：" + record.getDatetime("AppDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("相关操作");

            // managerCorpAccount and setChargesPermission read corpNo through their own buffers,
            // not the shared one. The corpNo parameter on these links is how they receive the
            // account.
            section2.addUrl().setName("企业帐号管理").setSite("TFrmOurInfo.managerCorpAccount").putParam("corpNo", corpNo);
            section2.addUrl().setName("设置收费权限").setSite("TFrmOurInfo.setChargesPermission").putParam("corpNo",
                    corpNo);
            section2.addUrl().setName("占用资源统计").setSite("TFrmOurInfo.countResource").putParam("corpNo", corpNo);
            section2.addUrl().setName("刷新帐套缓存").setSite("TFrmOurInfo.refreshBuffer").putParam("corpNo", corpNo);
            section2.addUrl().setName("停用当前帐套").setSite("TFrmOurInfo.stopCorp").putParam("corpNo", corpNo);
            // Deletion is offered only when Status_ is 0 or 4. These are the 未启用 and 停止使用 entries
            // of the status labels that execute uses.
            if (record.getInt("Status_") == 0 || record.getInt("Status_") == 4) {
                UrlRecord deleteUrl = section2.addUrl();
                deleteUrl.setName("删除当前帐套");
                deleteUrl.setSite("TFrmOurInfo.deleteCorp");
                deleteUrl.putParam("corpNo", corpNo);
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmOurInfo.modifyCorp");
            form.setId("modifyCorp");
            // setRecord binds the downloaded record as the form's row. The setValue calls below
            // then write the record's values into the fields one by one.
            form.setRecord(record);

            new StringField(form, "帐套代码", "CorpNo_").setHidden(true);

            DataSet data = AdminServices.SvrIndustry.list.callRemote(new CenterToken(this), new DataRow()).dataOut();
            OptionField fdIndustryCode = new OptionField(form, "行业版本", "IndustryCode_");
            while (data.fetch())
                fdIndustryCode.put(data.getString("Code_"), data.getString("Name_"));

            form.current().setValue(fdIndustryCode.getField(), record.getString("IndustryCode_"));
            StringField fdIndustry = new StringField(form, "行业细分类别", "Industry_");
            form.current().setValue(fdIndustry.getField(), record.getString("Industry_"));

            // Original_ is stored as an ordinal and shown read-only as the matching Original
            // constant's name. It is not put into headIn on save.
            StringField fdOriginal = new StringField(form, "产业类别", "Original_");
            fdOriginal.setReadonly(true);
            form.current().setValue(fdOriginal.getField(), Original.get(record.getInt("Original_")).name());

            // The status field is read-only only for corp "000000". Because of the chained calls,
            // the variable is typed AbstractField.
            AbstractField fdStatus = new OptionField(form, "使用状态", "Status_")
                    .copyValues(OurInfoEntity.CorpStatus.values())
                    .setReadonly("000000".equals(corpNo));

            // No value from the record is set for Balance_ here. Its checkbox state at save time
            // is sent as the Balance_ boolean.
            BooleanField fdBalance = new BooleanField(form, "帐套余额", "Balance_");
            fdBalance.setName("帐套余额归零(启用帐套时使用)");

            StringField fdShortName = new StringField(form, "企业简称", "ShortName_");
            form.current().setValue(fdShortName.getField(), record.getString("ShortName_"));
            fdShortName.setShowStar(true);

            StringField fdName = new StringField(form, "企业全称", "Name_");
            form.current().setValue(fdName.getField(), record.getString("Name_"));
            fdName.setShowStar(true);

            StringField fdContact = new StringField(form, "联系人", "Contact_");
            form.current().setValue(fdContact.getField(), record.getString("Contact_"));
            fdContact.setShowStar(true);

            StringField fdTel = new StringField(form, "联系电话", "Tel_");
            form.current().setValue(fdTel.getField(), record.getString("Tel_"));
            fdTel.setShowStar(true);

            StringField fdManagerPhone = new StringField(form, "管理员电话", "ManagerPhone_");
            form.current().setValue(fdManagerPhone.getField(), record.getString("ManagerPhone_"));

            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            fdArea1.setShowStar(true);
            // This is the same cascade as in append. In addition, each level preselects the
            // record's stored area when that value appears among the loaded options. A stored
            // value that is not in the list stays unselected, and the level below is then filled
            // only if the form row still has a value for it.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (record.getString("Area1_").equals(area))
                        form.current().setValue(fdArea1.getField(), record.getString("Area1_"));
                }
            }

            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            fdArea2.setShowStar(true);
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (record.getString("Area2_").equals(area))
                        form.current().setValue(fdArea2.getField(), record.getString("Area2_"));
                }
            }

            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                    if (record.getString("Area3_").equals(area))
                        form.current().setValue(fdArea3.getField(), record.getString("Area3_"));
                }
            }

            if (!"".equals(fdArea3.getString())) {
                String code = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(),
                        fdArea3.getString());
                List<String> area4 = base.getBaseArea(code);
                for (String area : area4) {
                    fdArea4.put(area, area);
                    if (record.getString("Area4_").equals(area))
                        form.current().setValue(fdArea4.getField(), record.getString("Area4_"));
                }
            }

            StringField fdAddress = new StringField(form, "联系地址", "Address_");
            form.current().setValue(fdAddress.getField(), record.getString("Address_"));

            StringField fdQQ = new StringField(form, "QQ号码", "QQ_");
            form.current().setValue(fdQQ.getField(), record.getString("QQ_"));

            StringField fdBrand = new StringField(form, "主营品牌", "Brand_");
            form.current().setValue(fdBrand.getField(), record.getString("Brand_"));

            StringField fdMainGoods = new StringField(form, "主营商品", "MainGoods_");
            form.current().setValue(fdMainGoods.getField(), record.getString("MainGoods_"));

            // The field name stays MaxUserNum_, matching the record column, while its HTML id is
            // set to maxUserNum.
            DoubleField fdMaxUserNum = new DoubleField(form, "授权用户数", "MaxUserNum_");
            fdMaxUserNum.setId("maxUserNum");
            form.current().setValue(fdMaxUserNum.getField(), record.getDouble("MaxUserNum_"));

            OptionField fdRegisterType = new OptionField(form, "注册类型", "RegisterType_")
                    .copyValues(OurInfoEntity.RegisterType.values());
            // RegisterType_ is loaded as an int and sent back with getInt, so option keys are the
            // RegisterType constants as copyValues lists them.
            form.current().setValue(fdRegisterType.getField(), record.getInt("RegisterType_"));

            StringField fdCusService = new StringField(form, "所属客服", "CusService_");
            form.current().setValue(fdCusService.getField(), record.getString("CusService_"));

            StringField fdCurrency = new StringField(form, "使用币别", "Currency_");
            fdCurrency.setReadonly(true);
            form.current().setValue(fdCurrency.getField(), record.getString("Currency_"));

            StringField fdFax = new StringField(form, "传真", "Fax_");
            form.current().setValue(fdFax.getField(), record.getString("Fax_"));

            StringField fdPhoneArea = new StringField(form, "电话区号", "PhoneArea_");
            form.current().setValue(fdPhoneArea.getField(), record.getString("PhoneArea_"));

            StringField fdPostalCode = new StringField(form, "邮政编号", "PostalCode_");
            form.current().setValue(fdPostalCode.getField(), record.getString("PostalCode_"));

            StringField fdCorpMailbox = new StringField(form, "企业邮箱", "CorpMailbox_");
            form.current().setValue(fdCorpMailbox.getField(), record.getString("CorpMailbox_"));

            StringField fdWebsite = new StringField(form, "公司网址", "Website_");
            form.current().setValue(fdWebsite.getField(), record.getString("Website_"));

            StringField fdRemark = new StringField(form, "备注", "Remark_");
            form.current().setValue(fdRemark.getField(), record.getString("Remark_"));

            StringField fdLogistics = new StringField(form, "开户卡快递公司", "Logistics_");
            form.current().setValue(fdLogistics.getField(), record.getString("Logistics_"));

            StringField fdFastMail = new StringField(form, "开户卡快递单号", "FastMail_");
            form.current().setValue(fdFastMail.getField(), record.getString("FastMail_"));

            DoubleField fdMaxRegisterNum = new DoubleField(form, "授权用户数", "MaxRegisterNum_");
            form.current().setValue(fdMaxRegisterNum.getField(), record.getDouble("MaxRegisterNum_"));

            BooleanField fdupControl = new BooleanField(form, "属性", "upControl");
            fdupControl.setName("控制经销商单价");
            fdupControl.setId("upControl");
            // The checkbox values come from the record's UpControl_ and Authentication_ booleans.
            // On save they go back under the names UPControl_ and authentication_.
            if (record.getBoolean("UpControl_"))
                form.current().setValue(fdupControl.getField(), true);
            else
                form.current().setValue(fdupControl.getField(), false);

            BooleanField fdauthentication = new BooleanField(form, "企业认证", "authentication");
            if (record.getBoolean("Authentication_"))
                form.current().setValue(fdauthentication.getField(), true);
            else
                form.current().setValue(fdauthentication.getField(), false);

            OptionField fdattestCategory = new OptionField(form, "客户认证类别", "attestCategory");
            // getAttestCategoryList returns the five fixed categories with the stored
            // attestCategory_ marked selected, and each type becomes its option key via
            // Utils.intToStr. For example, a stored 3 selects "3" (代理商). If the stored value
            // matches none of them, no value is set.
            for (TypeRecord attests : getAttestCategoryList(record.getInt("attestCategory_"))) {
                fdattestCategory.put(Utils.intToStr(attests.getType()), attests.getName());
                if (attests.getSelected())
                    form.current().setValue(fdattestCategory.getField(), Utils.intToStr(attests.getType()));
            }

            OptionField fdpaymentType = new OptionField(form, "客户付费类别", "paymentType");
            fdpaymentType.setRequired(true).setShowStar(true);
            // Payment types work the same way through getPaymentType, keyed by PaymentTypeEnum
            // ordinal.
            for (TypeRecord pay : getPaymentType(record.getInt("PaymentType_"))) {
                fdpaymentType.put(Utils.intToStr(pay.getType()), pay.getName());
                if (pay.getSelected())
                    form.current().setValue(fdpaymentType.getField(), Utils.intToStr(pay.getType()));
            }

            StringField fdPayCorpNo = new StringField(form, "代交企业帐套", "PayCorpNo_");
            form.current().setValue(fdPayCorpNo.getField(), record.getString("PayCorpNo_"));
            StringField fdPayShortName = new StringField(form, "代交企业简称", "PayShortName_");
            form.current().setValue(fdPayShortName.getField(), record.getString("PayShortName_"));

            StringField fdInnerRemark = new StringField(form, "内部备注", "InnerRemark_");
            form.current().setValue(fdInnerRemark.getField(), record.getString("InnerRemark_"));

            new BooleanField(form, "集团帐套", "IsGroup_");
            form.current().setValue("IsGroup_", record.getBoolean("IsGroup_"));

            new BooleanField(form, "对接第三方网货平台", "IsNetGoods_");
            form.current().setValue("IsNetGoods_", record.getBoolean("IsNetGoods_"));

            new BooleanField(form, "允许编辑菜单界面", "AllowVisualDesign_");
            form.current().setValue("AllowVisualDesign_", record.getBoolean("AllowVisualDesign_"));

            // Plugins get this form as the handle, the page, the form and the resolved corpNo.
            // Their fields are added before readAll, so they are filled from the request too.
            List<TFrmOurInfo_modifyCorpImpl> pluginsList = PluginsFactory
                    .getPluginsList(this, TFrmOurInfo_modifyCorpImpl.class);
            for (TFrmOurInfo_modifyCorpImpl item : pluginsList) {
                item.modifyCorp_addField(this, jspPage, form, corpNo);
            }

            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // The save branch runs only when the request has a non-empty opera parameter.
            // Otherwise the page just shows the record.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("CorpNo_", corpNo);
                headIn.setValue("ShortName_", fdShortName.getString());
                headIn.setValue("Name_", fdName.getString());
                headIn.setValue("Contact_", fdContact.getString());
                headIn.setValue("Tel_", fdTel.getString());
                headIn.setValue("Area1_", fdArea1.getString());
                headIn.setValue("Area2_", fdArea2.getString());
                headIn.setValue("Area3_", fdArea3.getString());
                headIn.setValue("Area4_", fdArea4.getString());
                headIn.setValue("Address_", fdAddress.getString());
                headIn.setValue("CusService_", fdCusService.getString());
                headIn.setValue("Fax_", fdFax.getString());
                headIn.setValue("Industry_", fdIndustry.getString());
                headIn.setValue("IndustryCode_", fdIndustryCode.getString());
                headIn.setValue("MaxUserNum_", fdMaxUserNum.getString());
                headIn.setValue("RegisterType_", fdRegisterType.getInt());
                headIn.setValue("Currency_", fdCurrency.getString());
                headIn.setValue("Status_", fdStatus.getString());
                headIn.setValue("QQ_", fdQQ.getString());
                headIn.setValue("PhoneArea_", fdPhoneArea.getString());
                headIn.setValue("CorpMailbox_", fdCorpMailbox.getString());
                headIn.setValue("PostalCode_", fdPostalCode.getString());
                headIn.setValue("Website_", fdWebsite.getString());
                headIn.setValue("ManagerPhone_", fdManagerPhone.getString());
                headIn.setValue("Brand_", fdBrand.getString());
                headIn.setValue("MainGoods_", fdMainGoods.getString());
                headIn.setValue("Logistics_", fdLogistics.getString());
                headIn.setValue("FastMail_", fdFastMail.getString());
                headIn.setValue("Remark_", fdRemark.getString());
                headIn.setValue("FastMail_", fdFastMail.getString());
                headIn.setValue("UPControl_", fdupControl.getBoolean());
                // Server_, Port_ and AddNo_ are copied from the downloaded record, not from the
                // form, so Modify receives the stored values unchanged.
                headIn.setValue("Server_", record.getString("Server_"));
                headIn.setValue("Port_", record.getString("Port_"));
                headIn.setValue("AddNo_", record.getString("AddNo_"));
                headIn.setValue("authentication_", fdauthentication.getString());
                headIn.setValue("attestCategory_", fdattestCategory.getString());
                headIn.setValue("PaymentType_", fdpaymentType.getString());
                headIn.setValue("Balance_", fdBalance.getBoolean());
                headIn.setValue("PayCorpNo_", fdPayCorpNo.getString());
                headIn.setValue("PayShortName_", fdPayShortName.getString());
                headIn.setValue("InnerRemark_", fdInnerRemark.getString());
                headIn.setValue("MaxRegisterNum_", fdMaxRegisterNum.getString());
                // These three checkboxes were created without variables, so their values are read
                // from form.current() by name as strings.
                headIn.setValue("IsGroup_", form.current().getString("IsGroup_"));
                headIn.setValue("IsNetGoods_", form.current().getString("IsNetGoods_"));
                headIn.setValue("AllowVisualDesign_", form.current().getString("AllowVisualDesign_"));

                // Save validation only checks the province ("" or 请选择) and the city (same two
                // values, skipped for 海外其它地区). A failure returns the page with the message without
                // calling Modify.
                if ("".equals(fdArea1.getString()) || "请选择".equals(fdArea1.getString())) {
                    jspPage.setMessage("省份不允许为空！");
                    return jspPage;
                }

                if (!"海外其它地区".equals(fdArea1.getString())
                        && ("".equals(fdArea2.getString()) || "请选择".equals(fdArea2.getString()))) {
                    jspPage.setMessage("城市不允许为空！");
                    return jspPage;
                }

                // Same concatenate-and-geocode step as in append. Coordinates are added only when
                // the lookup returns a non-empty location_.
                String address = (fdArea1.getString() + fdArea2.getString() + fdArea3.getString()
                        + fdArea4.getString() + fdAddress.getString());
                if (!Utils.isEmpty(address)) {
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this),
                            DataRow.of("address_", address));
                    if (!svr.isFail()) {
                        if (!svr.dataOut().eof()) {
                            String position = svr.dataOut().getString("location_");
                            if (!Utils.isEmpty(position)) {
                                String[] positionArr = position.split(",");
                                headIn.setValue("Longitude_", positionArr[0]);
                                headIn.setValue("Latitude_", positionArr[1]);
                            }
                        }
                    }
                }
                headIn.setValue("CusCode_", form.current().getString("CusCode_"));
                headIn.setValue("AutoGenerateCus_", form.current().getBoolean("AutoGenerateCus_"));
                // The result is reported on this page instead of through a redirect, so the
                // submitted values remain in the form.
                ServiceSign svr = AdminServices.TAppOurInfo.Modify.callRemote(new CenterToken(this), headIn);
                if (svr.isFail())
                    jspPage.setMessage(svr.dataOut().message());
                else
                    jspPage.setMessage(String.format("企业编号为 %s 的相关信息修改成功！", corpNo));
            }

            // Shows once any message left in the shared buffer by stopCorp, deleteCorp on failure,
            // or refreshBuffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the user accounts of one corp. corpNo is resolved by getValue against the
     * "TFrmOurInfo.managerCorpAccount" buffer, and the link on modifyCorp supplies it as a
     * parameter. corpAccountDetail, resetPassword, deleteAccount, resign and detach share the same
     * buffer.
     */
    public IPage managerCorpAccount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.setPageTitle("企业帐号管理");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            String corpNo = jspPage.getValue(buff, "corpNo");

            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(String.format("当前帐套：%s", corpNo));
            header.addLeftMenu(String.format("TFrmOurInfo.modifyCorp?corpNo=%s", corpNo), "修改帐套信息");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmOurInfo.managerCorpAccount");
            StringField fdCorpNo = new StringField(search, "企业编号", "corpNo");
            fdCorpNo.setReadonly(true);
            search.current().setValue(fdCorpNo.getField(), corpNo);
            new StringField(search, "查询条件", "SearchText_");
            BooleanField fdEnabled = new BooleanField(search, "启用否", "Enabled_");
            // Enabled_ starts checked before readAll, so the first query sends Enabled_ as checked
            // unless the request says otherwise.
            search.current().setValue(fdEnabled.getField(), "1");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // CorpNo_ is set from the read-only field. Then every value of the search row,
            // including SearchText_, Enabled_ and corpNo, is copied into the request row.
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", fdCorpNo.getString());
            headIn.copyValues(search.current());
            ServiceSign svr = AdminServices.SvrUserInfoManage.userList.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门代码", "DeptCode_", 6);
            StringField col2 = new StringField(grid, "用户帐号", "Code_", 6);
            StringField col3 = new StringField(grid, "用户名称", "Name_", 8);
            col3.setShortName("");
            // The name cell appends the admin icon when SuperUser_ is true.
            col3.createText((record, html) -> {
                html.print(record.getString("Name_"));
                if (record.getBoolean("SuperUser_")) {
                    html.print("<img src=\"%s\" width=\"23\" height=\"23\" title=\"系统管理员\" style=\"vertical-align:middle\">",
                            ImageConfig.ADMIN());
                }
            });
            StringField col_refer = new StringField(grid, "参考角色", "ReferRoleName_", 6);
            BooleanField col_diy = new BooleanField(grid, "自定角色", "DiyRole_", 3)
                    .setTrueText("✔")
                    .setFalseText("");
            StringField col5 = new StringField(grid, "登录手机", "LoginMobile_", 7);
            StringField col6 = new StringField(grid, "密保手机", "SecretMobile_", 7);
            RadioField col_type = new RadioField(grid, "帐号类型", "AccountType_", 5)
                    .add("普通帐号", "打印帐号");
            // The 内容 text and its link to corpAccountDetail appear only for accounts that
            // UserList.isSystemUser reports as not system users. System accounts get an empty cell
            // with no link.
            AbstractField opera = new OperaField(grid).createText((record, html) -> {
                if (!UserList.isSystemUser(record.getString("Code_"))) {
                    html.print("内容");
                }
            }).createUrl((record, url) -> {
                if (!UserList.isSystemUser(record.getString("Code_"))) {
                    url.setSite("TFrmOurInfo.corpAccountDetail");
                    url.putParam("userCode", record.getString("Code_"));
                }
            });

            // On phones the columns are regrouped into stacked lines. Other clients keep the
            // grid's column order as declared.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col_refer, col_diy).setTable(true);

                grid.addLine().addItem(col_type).setTable(true);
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
     * Shows and edits one user account. userCode is resolved by getValue against the shared
     * managerCorpAccount buffer, so redirects from resign and detach that carry no parameter
     * reopen the last user. A save sends the whole form row to SvrUserInfoManage.modify.
     */
    public IPage corpAccountDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/sys/TFrmOurInfo_corpAccountDetail.js");
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("办理离职");
        section1.addLine("1、离职将清理此帐号的手机号码、电子邮箱、ERP帐号等个人用户信息，将帐号设置为初始待使用状态");
        section1.addLine("2、将密码重置为123456。请谨慎使用！");
        section1.addLine("3、离职后的帐号重新登录使用时需要进行设备安全认证才能完成激活");
        section1.addLine("<span style='color: red;'>4、注意！注意！注意！这里修改手机号会一并修改关联的他帐号，如果不想修改其他帐号的手机号码，请先将当前帐号离职</span>");
        UserList userList = UserList.build();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            String userCode = jspPage.getValue(buff, "userCode");
            // The corp number comes from the UserList cache entry, cast to Index_UserCode, rather
            // than from the downloaded record. It is used for the breadcrumbs and the
            // resetPassword link.
            String corpNo = ((UserInfoEntity.Index_UserCode) userList.get(userCode).get()).getCorpNo_();
            header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
            header.addLeftMenu(String.format("TFrmOurInfo.modifyCorp?corpNo=%s", corpNo), "修改帐套信息");
            header.addLeftMenu(String.format("TFrmOurInfo.managerCorpAccount?corpNo=%s", corpNo), "企业帐号管理");
            header.setPageTitle("帐号详情");

            ServiceSign svrDownload = AdminServices.SvrUserInfoManage.download.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.dataOut().message());
                return jspPage;
            }

            // head() of the download output holds the user's fields, such as Name_, the mobiles,
            // SuperUser_, Enabled_ and VerifyTimes_.
            DataRow record = svrDownload.dataOut().head();

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Each action link carries userCode, and resetPassword also carries corpNo.
            section2.addUrl().setName("硬件认证设置").setSite("TFrmOurInfo.setSecurityLevel").putParam("userCode",
                    userCode);
            section2.addUrl().setName("默认密码").setSite("TFrmOurInfo.resetPassword").putParam("corpNo", corpNo).putParam(
                    "userCode", userCode);
            section2.addUrl().setName("帐号离职").setSite("TFrmOurInfo.resign").putParam("userCode", userCode);
            section2.addUrl().setName("从主帐号脱离，保留密保手机").setSite("TFrmOurInfo.detach").putParam("userCode",
                    userCode);
            section2.addUrl().setName("删除帐号").setSite("TFrmOurInfo.deleteAccount").putParam("userCode", userCode);

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmOurInfo.corpAccountDetail");
            form.setId("corpAccountDetail");

            StringField fdUserCode = new StringField(form, "用户帐号", "UserCode_");
            fdUserCode.setReadonly(true);
            form.current().setValue(fdUserCode.getField(), userCode);

            StringField fdUserName = new StringField(form, "用户名", "UserName_");
            form.current().setValue(fdUserName.getField(), record.getString("Name_"));

            StringField fdLoginMobile = new StringField(form, "登录手机", "LoginMobile_");
            form.current().setValue(fdLoginMobile.getField(), record.getString("LoginMobile_"));

            StringField fdSecretMobile = new StringField(form, "密保手机", "SecretMobile_");
            form.current().setValue(fdSecretMobile.getField(), record.getString("SecretMobile_"));

            BooleanField fdSuperUser = new BooleanField(form, "超级用户", "SuperUser_");
            form.current().setValue(fdSuperUser.getField(), record.getBoolean("SuperUser_"));
            // The super-user checkbox is editable only when Enabled_ is exactly 1. Any other value
            // makes it read-only.
            fdSuperUser.setReadonly(record.getInt("Enabled_") != 1);

            BooleanField fdEnabled = new BooleanField(form, "是否启用", "Enabled_");
            form.current().setValue(fdEnabled.getField(), record.getInt("Enabled_") == 1);

            StringField fdTimes = new StringField(form, "登录错误次数", "VerifyTimes_");
            fdTimes.setReadonly(true);
            form.current().setValue(fdTimes.getField(), record.getInt("VerifyTimes_"));

            form.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The entire form.current() row is sent as is, keyed UserCode_, UserName_,
                // LoginMobile_, SecretMobile_, SuperUser_, Enabled_ and VerifyTimes_.
                ServiceSign svrModify = AdminServices.SvrUserInfoManage.modify.callRemote(new CenterToken(this),
                        form.current());
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage(String.format("帐号 %s 相关信息修改成功！", fdUserCode.getString()));
            }

            // Shows once the message left by resetPassword, resign, detach or a failed
            // deleteAccount.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * An action with no page of its own. It asks TAppUserInfo.resetPassword to reset the user,
     * writes the outcome into the managerCorpAccount buffer, and redirects to corpAccountDetail
     * for the same user. The success text states 123456 literally, matching the help text there;
     * the value is not read back from the service.
     */
    public IPage resetPassword() {
        String userCode = getRequest().getParameter("userCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            ServiceSign svr = AdminServices.TAppUserInfo.resetPassword.callRemote(
                    new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("帐号 %s 密码已被重置为 %s", userCode, "123456"));
            }
        }
        return new RedirectPage(this, "TFrmOurInfo.corpAccountDetail?userCode=" + userCode);
    }

    /**
     * Deletes one user account. On failure the message is stored and the same user's detail page
     * reopens. On success the browser goes to the account list, which reads the message from the
     * same buffer.
     */
    public IPage deleteAccount() {
        String code = getRequest().getParameter("userCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            ServiceSign svr = AdminServices.TAppUserInfo.Delete.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmOurInfo.corpAccountDetail?userCode=" + code);
            }
            buff.setValue("msg", String.format("帐号 %s 现已被删除！", code));
        }
        return new RedirectPage(this, "TFrmOurInfo.managerCorpAccount");
    }

    /**
     * Lists the device verification records of one user. userCode is resolved by getValue against
     * the "TFrmOurInfo.setSecurityLevel" buffer; the corpAccountDetail link passes it, and
     * securityLevelDelete relies on the buffered value. The breadcrumbs carry no parameters, so
     * each target page falls back on its own buffer.
     */
    public IPage setSecurityLevel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.addLeftMenu("TFrmOurInfo.modifyCorp", "修改帐套信息");
        header.addLeftMenu("TFrmOurInfo.managerCorpAccount", "企业帐号管理");
        header.addLeftMenu("TFrmOurInfo.corpAccountDetail", "帐号详情");
        header.setPageTitle("硬件认证设置");

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、每个验证码的有效期是15分钟");
        section1.addLine("2、超过3个月未使用需重新认证");
        section1.addLine("3、未绑定手机号的用户系统会显示验证码");
        section1.addLine("4、已绑定手机号的用户请查看短信验证码");
        section1.addLine("5、删除设备验证码会将使用中用户踢下线");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo.setSecurityLevel")) {
            String userCode = jspPage.getValue(buff, "userCode");

            ServiceSign svr = AdminServices.SvrDeviceVerify.DownloadAccountVerify.callRemote(
                    new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // head() holds the user's Code_ and Name_ for the toolbar. The body rows of the same
            // DataSet feed the grid.
            DataRow recordOut = svr.dataOut().head();
            DataSet dataOut = svr.dataOut();

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("帐号详情");
            section2.addLine("用户代码：%s", recordOut.getString("Code_"));
            section2.addLine("用户名称：%s", recordOut.getString("Name_"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField col1 = new ItField(grid);
            StringField col2 = new StringField(grid, "验证码", "VerifyCode_", 4);
            col2.setAlign("center");
            // Used_ is an index: 0 待使用, 1 已使用, 2 已停用.
            RadioField col3 = new RadioField(grid, "状态", "Used_", 4);
            col3.setAlign("center");
            col3.add("待使用", "已使用", "已停用");
            StringField col5 = new StringField(grid, "名称", "MachineName_", 4);
            new StringField(grid, "设备码", "MachineCode_", 12);
            DateTimeField col7 = new DateTimeField(grid, "首次使用", "FirstTime_");
            DateTimeField col8 = new DateTimeField(grid, "上次使用", "LastTime_");
            OperaField opera = new OperaField(grid);
            opera.setValue("删除");
            // Each 删除 link carries the row's UserCode_ and MachineCode_, which are the two keys
            // that securityLevelDelete sends.
            opera.createUrl((record1, url1) -> {
                url1.setSite("TFrmOurInfo.securityLevelDelete");
                url1.putParam("userCode", record1.getString("UserCode_"));
                url1.putParam("machineCode", record1.getString("MachineCode_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7, col8);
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
     * Deletes one device verification by user and machine code. It stores the outcome in the
     * setSecurityLevel buffer and redirects without parameters, so the list reopens for the
     * buffered user.
     */
    public IPage securityLevelDelete() {
        String userCode = getRequest().getParameter("userCode");
        String machineCode = getRequest().getParameter("machineCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo.setSecurityLevel")) {
            ServiceSign svr = AdminServices.SvrDeviceVerify.DeleteVerifyCode.callRemote(
                    new CenterToken(this),
                    DataRow.of("UserCode_", userCode, "MachineCode_", machineCode));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "该设备认证已被删除");
        }
        return new RedirectPage(this, "TFrmOurInfo.setSecurityLevel");
    }

    /**
     * Takes corpNo from the shared TFrmOurInfo buffer, which modifyCorp sets, and sends it as
     * CusCode_ to DisableOurCode. Both outcomes return to modifyCorp, which shows the stored
     * message. The dialog page is used only for getValue.
     */
    public IPage stopCorp() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            ServiceSign svr = AdminServices.TAppOurInfo.DisableOurCode.callRemote(new CenterToken(this),
                    DataRow.of("CusCode_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmOurInfo.modifyCorp");
            } else {
                buff.setValue("msg", String.format("帐套 %s 现已被停用，未来仍可被再次启用！", corpNo));
            }
        }
        return new RedirectPage(this, "TFrmOurInfo.modifyCorp");
    }

    /**
     * Takes corpNo from the shared buffer and calls TAppOurInfo.delete. On failure the browser
     * returns to modifyCorp with the message. On success it goes to the list, where execute shows
     * the cleanup message.
     */
    public IPage deleteCorp() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            ServiceSign svr = AdminServices.TAppOurInfo.delete.callRemote(
                    new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmOurInfo.modifyCorp");
            } else {
                buff.setValue("msg", String.format("帐套 %s 正在清理，请稍后进行查询", corpNo));
            }
        }
        return new RedirectPage(this, "TFrmOurInfo");
    }

    /**
     * Counts the records an account holds. corpNo comes from the shared buffer, and the
     * getResource rows (Subject_, Num_, Remark_) fill the grid. A failed call returns the page
     * with only the message.
     */
    public IPage countResource() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.addLeftMenu("TFrmOurInfo.modifyCorp", "修改帐套信息");
        header.setPageTitle("占用资源统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计该帐套下各基本资料及单据明细笔数");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            section.addLine(String.format("当前帐套：%s", corpNo));

            ServiceSign svr = AdminServices.TAppOurInfo.getResource.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Each row is one counted item, with its count in Num_ shown as a number.
            DataSet ds = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "项目", "Subject_", 8);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "笔数", "Num_", 4);
            StringField col3 = new StringField(grid, "备注", "Remark_", 6);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Reads corpNo only from the request parameter on the modifyCorp link. An empty value stores
     * an error and clears nothing. Otherwise MenuCacheTool.clearBook runs for that corp. Both
     * paths return to modifyCorp with a message.
     */
    public IPage refreshBuffer() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            String corpNo = getRequest().getParameter("corpNo");
            if (Utils.isEmpty(corpNo)) {
                buff.setValue("msg", "帐套代码不允许为空");
                return new RedirectPage(this, "TFrmOurInfo.modifyCorp");
            }

            MenuCacheTool.clearBook(corpNo);

            buff.setValue("msg", "缓存刷新完成");
        }
        return new RedirectPage(this, "TFrmOurInfo.modifyCorp");
    }

    /**
     * Cleanup list of accounts to remove, with a text filter and a status filter whose keys are
     * "4" (已停用) and "0" (未使用). Each row links to deleteCorpComplete.
     */
    public IPage searchStopCorp() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOurInfo", "用户帐套管理");
        header.setPageTitle("删除帐套");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.searchStopCorp")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmOurInfo.searchStopCorp");
            StringField fdSearchText = new StringField(search, "搜索条件", "searchText");
            fdSearchText.setAutofocus(true);
            OptionField fdStatus = new OptionField(search, "使用状态", "fnl");
            fdStatus.put("", "所有");
            fdStatus.put("4", "已停用");
            fdStatus.put("0", "未使用");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String searchText = fdSearchText.getString();
            String status = fdStatus.getString();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("帐套清理工具，此处统计出未使用或停用达3个月以上的帐套，请客服予以人工确认后彻底删除");

            // Only non-empty filters are put into headIn, so a search with no criteria sends an
            // empty row.
            DataRow headIn = new DataRow();
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(status)) {
                headIn.setValue("Status_", status);
            }
            DataSet dataOut = AdminServices.TAppOurInfo.searchStopCorp.callRemote(new CenterToken(this), headIn)
                    .dataOut();
            // An empty result shows a notice instead of a grid.
            if (dataOut.eof()) {
                jspPage.setMessage("当前不存在未使用或停用达3个月以上的帐套！");
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                RadioField col1 = new RadioField(grid, "状态", "Status_", 3);
                col1.add("未使用", "待安装", "已启用", "暂停录入", "已停用");
                StringField col3 = new StringField(grid, "企业编号", "CorpNo_", 4);
                StringField col4 = new StringField(grid, "企业简称", "ShortName_", 6);
                col4.setShortName("");
                new StringField(grid, "企业全称", "Name_", 12);
                StringField col6 = new StringField(grid, "联系人", "Contact_", 4);
                StringField col7 = new StringField(grid, "联系电话", "Tel_", 5);
                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");
                StringField col8 = new StringField(grid.getExpender(), "所属客服", "CusService_");
                StringField col9 = new StringField(grid.getExpender(), "更新时间", "UpdateDate_", 10);
                StringField col10 = new StringField(grid.getExpender(), "建档时间", "AppDate_", 10);
                OperaField opera = new OperaField(grid, "操作", 4);
                opera.setShortName("");
                opera.setValue("彻底删除");
                // 彻底删除 passes the row's CorpNo_ as corpNo to deleteCorpComplete.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmOurInfo.deleteCorpComplete");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col4, opera, expender);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col8).setExpender(expender);
                    grid.addLine().addItem(col9, col10).setExpender(expender);
                }

                // The buffered message is read and cleared only inside this non-empty branch.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Calls the same delete service as deleteCorp, but resolves corpNo through the searchStopCorp
     * buffer (the grid link supplies it). Both outcomes return to the cleanup list with a message.
     */
    public IPage deleteCorpComplete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.searchStopCorp")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            ServiceSign svr = AdminServices.TAppOurInfo.delete.callRemote(
                    new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmOurInfo.searchStopCorp");
            } else {
                buff.setValue("msg", String.format("帐套 %s 正在清理，请稍后进行查询", corpNo));
            }
        }
        return new RedirectPage(this, "TFrmOurInfo.searchStopCorp");
    }

    /**
     * Builds five fixed categories with types 0 to 4 and marks the one whose type equals the
     * argument as selected. An argument outside 0 to 4 leaves all of them unselected.
     */
    private List<TypeRecord> getAttestCategoryList(int attestCategory) {
        List<TypeRecord> items = new ArrayList<>();
        items.add(new TypeRecord(0, "普通用户"));
        items.add(new TypeRecord(1, "会员"));
        items.add(new TypeRecord(2, "店铺"));
        items.add(new TypeRecord(3, "代理商"));
        items.add(new TypeRecord(4, "品牌商"));

        for (TypeRecord item : items) {
            if (attestCategory == item.getType())
                item.setSelected(true);
        }
        return items;
    }

    /**
     * Builds one TypeRecord per PaymentTypeEnum constant, using its ordinal as the type and its
     * name as the label. Only the record whose ordinal equals the argument is selected; for
     * example, 1 selects the second constant.
     */
    private List<TypeRecord> getPaymentType(int paymentType) {
        List<TypeRecord> items = new ArrayList<>();
        for (OurInfoEntity.PaymentTypeEnum node : OurInfoEntity.PaymentTypeEnum.values()) {
            TypeRecord item = new TypeRecord(node.ordinal(), node.name());
            item.setSelected(paymentType == item.getType());
            items.add(item);
        }
        return items;
    }

    /**
     * Lists the charge options from loadItems with their current state. corpNo is resolved through
     * the "TFrmOurInfo.setChargesPermission" buffer and shown in the help line; modify reads the
     * same buffer. Each row's 设置 link passes its Code_.
     */
    public IPage setChargesPermission() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.addLeftMenu("TFrmOurInfo.modifyCorp", "修改帐套信息");
        header.setPageTitle("设置收费项目权限");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.setChargesPermission")) {
            String corpNo = jspPage.getValue(buff, "corpNo");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置帐套：%s", corpNo);

            Map<String, List<VineOptionRecord>> dataSet = new LinkedHashMap<>();
            loadItems(dataSet);
            DataSet ds = new DataSet();
            // The two groups are flattened in map insertion order, so the common items come before
            // the custom item.
            for (List<VineOptionRecord> record : dataSet.values()) {
                for (VineOptionRecord list : record) {
                    ds.append();
                    ds.setValue("Name_", list.getName());
                    ds.setValue("Value_", list.getValue());
                    ds.setValue("Code_", list.getCode());
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "参数描述", "Name_", 15).setShortName("");
            StringField col2 = new StringField(grid, "当前状态", "Value_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("设置");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmOurInfo.modify");
                url.putParam("code", record.getString("Code_"));
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Edits one option, whose code comes from the request, for the corp in the
     * setChargesPermission buffer. The current value is read with a local getOptionValue call. A
     * save sends CorpNo_, Code_, Name_ and the chosen value to saveOption and reports the result
     * on the same page.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        header.addLeftMenu("TFrmOurInfo?submit=true", "用户帐套管理");
        header.addLeftMenu("TFrmOurInfo.modifyCorp", "修改帐套信息");
        header.addLeftMenu("TFrmOurInfo.setChargesPermission", "设置收费项目权限");
        header.setPageTitle("设置权限");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置权限");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        String code = getRequest().getParameter("code");
        String name = "";
        String value1 = "";
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.setChargesPermission")) {
            String corpNo = jspPage.getValue(buff, "corpNo");

            ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue.callLocal(this,
                    DataRow.of("CorpNo_", corpNo, "Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr.dataOut();
            // With no stored row, the label comes from the loadItems entry with the same code and
            // the value stays blank. The tmp flag ends the outer loop after the first match. If no
            // code matches, name stays "" and the field has an empty label.
            if (ds1.eof()) {
                Map<String, List<VineOptionRecord>> dataSet = new LinkedHashMap<>();
                loadItems(dataSet);
                boolean tmp = false;
                for (String key : dataSet.keySet()) {
                    for (VineOptionRecord item : dataSet.get(key)) {
                        if (item.getCode().equals(code)) {
                            name = item.getName();
                            value1 = "";
                            tmp = true;
                            break;
                        }
                    }
                    if (tmp)
                        break;
                }
            } else {
                name = ds1.getString("Name_");
                value1 = ds1.getString("Value_");
            }

            UIFormVertical form = jspPage.createForm();
            // The form action repeats the code, so a save post still carries the code parameter
            // that this method reads.
            form.setAction("TFrmOurInfo.modify?code=" + code);
            form.setId("modify");
            // Only two stored values are offered: "off" (关) and "on" (开).
            OptionField fdCommon = new OptionField(form, name, "Value_");
            fdCommon.put("off", "关");
            fdCommon.put("on", "开");
            form.current().setValue(fdCommon.getField(), value1);
            form.readAll();

            // The save branch below runs only when the request has a non-empty opera parameter.
            // Otherwise the form is shown with the current value.
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            String value = fdCommon.getString();
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", corpNo);
            headIn.setValue("Code_", code);
            headIn.setValue("Name_", name);
            headIn.setValue("Value_", value);
            ServiceSign svrSave = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    headIn);
            if (!svrSave.isFail()) {
                jspPage.setMessage("设置该参数成功！");
                return jspPage;
            } else {
                jspPage.setMessage(svrSave.dataOut().message());
                return jspPage;
            }
        }
    }

    /**
     * Delegates to CustomGridPage with owner "TFrmOurInfo", the key execute passes to
     * GridColumnsManager, so layouts saved here change the list grid.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("admin", "后台管理");
        page.addMenuPath("TFrmOurInfo", "用户帐套管理");
        page.setOwnerPage("TFrmOurInfo");
        page.setAction("TFrmOurInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Fills the map with two groups, 常规功能 (two options) and 定制功能 (one option), in insertion order.
     * Each entry uses the Spring bean's key and title, with its value from the class's static
     * value(this) for the current handle. The key becomes Code_ in setChargesPermission and
     * modify.
     */
    private void loadItems(Map<String, List<VineOptionRecord>> list) {
        List<VineOptionRecord> commonItems = new ArrayList<>();
        list.put("常规功能", commonItems);

        AllowERPSynchro erpSync = Application.getBean(AllowERPSynchro.class);
        commonItems.add(new VineOptionRecord(erpSync.getKey(), erpSync.getTitle())
                .setValue(AllowERPSynchro.value(this)));
        AllowScanBCMode bcMode = Application.getBean(AllowScanBCMode.class);
        commonItems.add(new VineOptionRecord(bcMode.getKey(), bcMode.getTitle()).setValue(AllowScanBCMode.value(this)));

        List<VineOptionRecord> customItems = new ArrayList<>();
        list.put("定制功能", customItems);

        AllowMallShare share = Application.getBean(AllowMallShare.class);
        customItems.add(new VineOptionRecord(share.getKey(), share.getTitle()).setValue(AllowMallShare.value(this)));
    }

    /**
     * Marks the user as resigned through TAppUserInfo.resign. The message defaults to the success
     * text and is replaced by the service message on failure. The redirect to corpAccountDetail
     * carries no userCode, so that page uses the buffered one.
     */
    public IPage resign() {

        String userCode = getRequest().getParameter("userCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            ServiceSign svr = AdminServices.TAppUserInfo.resign.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            String msg = String.format("帐户 %s 已离职", userCode);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmOurInfo.corpAccountDetail");
    }

    /**
     * Detaches the user through TAppUserInfo.detach, using the same message and redirect pattern
     * as resign: the outcome goes to the managerCorpAccount buffer, and corpAccountDetail reopens
     * for the buffered user.
     */
    public IPage detach() {
        String userCode = getRequest().getParameter("userCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmOurInfo.managerCorpAccount")) {
            ServiceSign svr = AdminServices.TAppUserInfo.detach.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            String msg = String.format("帐户 %s 已脱离主帐号体系，仅保留密保手机号与原来一致", userCode);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmOurInfo.corpAccountDetail");
    }

    /**
     * Every function code is passed to callDefault unchanged.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * 为帐套手工增加插件支持
     */
    public interface TFrmOurInfo_appendImpl extends PluginsImpl {

        /**
         * Called once per plugin in append, after every built-in field and before form.readAll, so
         * the fields it adds are read from the request along with the rest.
         */
        void append_addField(UICustomPage page, UIFormVertical form);

        /**
         * Called once per plugin in append before the form is created, receiving the toolbar's
         * link section.
         */
        void append_addSection(UISheetUrl section2);
    }

    public interface TFrmOurInfo_modifyCorpImpl extends PluginsImpl {

        /**
         * Called once per plugin in modifyCorp after the built-in fields and before readAll, with
         * this form as the handle and the resolved corpNo.
         */
        void modifyCorp_addField(IHandle handle, UICustomPage page, UIFormVertical form, String corpNo);
    }
}
