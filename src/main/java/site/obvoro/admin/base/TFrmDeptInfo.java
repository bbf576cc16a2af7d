/*
 * Serves the department and fleet maintenance pages: a listing (a React view on desktop, a search
 * form with card rows on phone), plus add, add-child, modify, accounting-subject, position and
 * quotation-export actions. Every read and write goes through PdmServices.TAppDept calls (the
 * export uses ManufactureServices), and each call's failure message is shown on the page. Per-user
 * MemoryBuffer entries keyed by form id carry values between requests, such as the department
 * code, the fleet flag and a one-shot "msg". deletePosition, appendPosition and failing deptAcc
 * requests write "msg" into the "TFrmDeptInfo.modify" buffer and redirect, and modify shows that
 * message and then clears it. Implementations of TFrmDeptInfo_executeImpl contribute toolbar
 * sections, form fields and search tabs.
 */
package site.obvoro.admin.base;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The Spring prototype scope gives each lookup of this bean a new instance, so request data set on
 * the form is not shared between lookups. Each public method returning IPage is one action of the
 * form, and links address it as "TFrmDeptInfo.<method>".
 */
@Webform(module = "hr", name = "部门资料维护", group = MenuGroupEnum.基本设置)
@Description("维护部门资料，可进行查询、新增、修改、删除操作")
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-26")
public class TFrmDeptInfo extends CustomForm {

    /**
     * Desktop list entry. The listing itself is rendered by the React view registered under
     * AuiConfig.TFrmDeptInfo inside the page content, so this method only prepares messages,
     * scripts and the toolbar.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
        // 添加对应的js脚本
        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");
        // The buffer is keyed by user code and the form id "TFrmDeptInfo". A message left there by
        // an earlier request is shown once and then blanked, so reloading the page does not show
        // it again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // The React view's modify link points at the modify action.
        react.addReact(AuiConfig.TFrmDeptInfo, DataRow.of("modifyUrl", "TFrmDeptInfo.modify"));

        // The help link is added first, and then every registered plugin adds its own toolbar
        // section, in the order the factory returns them.
        UIToolbar toolbar = jspPage.getToolBar();
        PageHelp.get(toolbar, "TFrmDeptInfo");
        PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class)
                .forEach((item) -> item.execute_add_section(this, toolbar, super.isPhone()));

        return jspPage;
    }

    /**
     * Phone list entry. It builds a search form whose tabs come from the plugins, then uses the
     * type_ tab value to choose between the fleet list and the department list. Both lists render
     * cards into the same page content below the form.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.add("actionForm", "TFrmDeptInfo");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmDeptInfo.append");

        String formId = "TFrmDeptInfo";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {

            // The search form is bound to this form's buffer and is non-strict. Its filter blocks
            // are added later by getDeptPage or getFleetPage, depending on the selected tab.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            // A fresh row gets Depute_ = false, so the outsourcing filter starts with a definite
            // boolean before the request values are read in.
            DataRow headIn = new DataRow();
            if (!headIn.hasValue("Depute_"))
                headIn.setValue("Depute_", false);
            search.dataRow(headIn);

            // selectTarget is read from a request attribute and passed to the list builders. When
            // it is set, each card's link becomes a selection link pointing at that target instead
            // of the modify page.
            String actionForm = (String) getRequest().getAttribute("actionForm");
            Object selectTarget = getRequest().getAttribute("selectTarget");

            search.action(actionForm);

            // The plugins fill this map with the tab entries. LinkedHashMap keeps their insertion
            // order, which becomes the order of the search tabs built from type_ and SearchText_.
            LinkedHashMap<String, String> operateMap = new LinkedHashMap<>();
            PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class)
                    .forEach((item) -> item.execute_phone_init_map(operateMap));

            search.addBlock(new SsrFormStyleExtends().getSearchTabs("type_", "SearchText_")).toMap(operateMap);

            // An empty type_ becomes "0", so the department list is the default. Only "1" switches
            // to the fleet list; for example type_ "2" still shows departments.
            String type = jspPage.getValue(buff, "type_");
            search.dataRow().setValue("type_", Utils.isEmpty(type) ? "0" : type);
            String operateType = search.dataRow().getString("type_");
            // type_ 为 1 时显示车队列表，否则显示部门列表
            if ("1".equals(operateType)) {
                getFleetPage(search, jspPage, this, selectTarget);
            } else {
                getDeptPage(search, jspPage, this, selectTarget);
            }

            // The search form's id is handed to the page as its search waiting id.
            jspPage.setSearchWaitingId(search.getId());

            // This is the same show-once handling of "msg" as on the desktop page: a non-empty
            // value is displayed and then cleared in the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 读取后清空保存的消息
                buff.setValue("msg", "");
            }

            // The toolbar is filled after the list is built: the help link first, then each
            // plugin's section with the phone flag from isPhone().
            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, formId);
            PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class)
                    .forEach((item) -> item.execute_add_section(this, toolbar, super.isPhone()));

            return jspPage;
        }
    }

    /**
     * Adds hidden-by-default filters for status, level and outsourcing, then loads the saved
     * configuration and reads the request. It then calls TAppDept.Download with the search row and
     * renders one four-row card for each returned department.
     */
    private void getDeptPage(VuiForm search, UICustomPage jspPage, IHandle handle, Object selectTarget) {
        SsrFormStyleDefault formStyle = search.defaultStyle();
        // The empty key is the first option, shown as a prompt. The other two keys are the boolean
        // strings "false" and "true" that are sent as Disable_.
        LinkedHashMap<String, String> fdStatusMap = new LinkedHashMap<>();
        fdStatusMap.put("", "请选择使用状态");
        fdStatusMap.put("false", "使用中");
        fdStatusMap.put("true", "已停用");
        search.addBlock(formStyle.getString("使用状态", "Disable_").toMap(fdStatusMap)).display(ViewDisplay.默认隐藏.ordinal());

        // The level filter sends the string keys "8" through "28" in steps of 4 as DeptLevel_;
        // they are labelled first-level through sixth-level. The empty key covers all levels.
        LinkedHashMap<String, String> fdLevelMap = new LinkedHashMap<>();
        fdLevelMap.put("", "所有部门层级");
        fdLevelMap.put("8", "一级部门");
        fdLevelMap.put("12", "二级部门");
        fdLevelMap.put("16", "三级部门");
        fdLevelMap.put("20", "四级部门");
        fdLevelMap.put("24", "五级部门");
        fdLevelMap.put("28", "六级部门");
        search.addBlock(formStyle.getString("部门层级", "DeptLevel_").toMap(fdLevelMap)).display(ViewDisplay.默认隐藏.ordinal());

        search.addBlock(formStyle.getBoolean("外发否", "Depute_")).display(ViewDisplay.默认隐藏.ordinal());

        // The template id becomes "TFrmDeptInfo_execute_search_dept", which is separate from the
        // fleet list's id. loadConfig must come before readAll so that the request values are
        // applied on top of the loaded configuration.
        search.templateId(this.getClass().getSimpleName() + "_execute_search_dept");
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        // When the service fails, only its message is shown and no cards are built. An empty but
        // successful result still builds the chunk, and sets the "no matching data" message.
        ServiceSign svr = PdmServices.TAppDept.Download.callLocal(this, search.dataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        if (svr.dataOut().size() == 0)
            jspPage.setMessage("找不到符合条件的数据，请重新查询！");

        DataSet dataOut = svr.dataOut();

        // The chunk iterates over dataOut, so each slot, including the lambda below, reads the
        // record that is current during rendering.
        VuiChunk chunk = new VuiChunk(jspPage.getContent());
        chunk.strict(false);
        chunk.dataSet(dataOut);
        SsrBlockStyleDefault style = chunk.defaultStyle();
        SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

        // 第一行
        VuiBlock310101 block1 = new VuiBlock310101(chunk);
        block1.slot0(style.getIt());
        block1.slot1(style.getRowString2("部门", "Name_"));
        // The link HTML is built per card from that card's Code_. For example, with code D01 and
        // no selectTarget it yields a 内容 link to TFrmDeptInfo.modify?code=D01; with selectTarget
        // FrmX it yields a 选择 link to FrmX?code=D01.
        block1.slot2(style2.getCustomString("", "opera", () -> {
            String deptCode = dataOut.getString("Code_");
            if (selectTarget != null) {
                return String.format("<a href=\"%s?code=%s\">选择</a>", selectTarget, deptCode);
            }
            return String.format("<a href=\"%s?code=%s\">内容</a>", "TFrmDeptInfo.modify", deptCode);
        }));

        // 第二行
        VuiBlock2101 block2 = new VuiBlock2101(chunk);
        block2.slot0(style.getRowString2("上级部门", "UpName"));
        block2.slot1(style.getRowString2("一级部门", "ParentName"));

        // 第三行
        VuiBlock2101 block3 = new VuiBlock2101(chunk);
        block3.slot0(style.getRowBoolean("外发否", "Depute_"));
        block3.slot1(style.getRowBoolean("停用否", "Disable_"));

        // 第四行
        VuiBlock1101 block4 = new VuiBlock1101(chunk);
        block4.slot0(style.getRowString2("备注", "Remark_"));
    }

    /**
     * Builds the fleet list. It mirrors getDeptPage but adds a business-type filter, uses its own
     * template id and the downloadFleet service, and shows the fleet flag and business type on
     * each card instead of the parent and outsourcing fields.
     */
    private void getFleetPage(VuiForm search, UICustomPage jspPage, IHandle handle, Object selectTarget) {

        SsrFormStyleDefault formStyle = search.defaultStyle();
        LinkedHashMap<String, String> fdStatusMap = new LinkedHashMap<>();
        fdStatusMap.put("", "请选择使用状态");
        fdStatusMap.put("false", "使用中");
        fdStatusMap.put("true", "已停用");
        search.addBlock(formStyle.getString("使用状态", "Disable_").toMap(fdStatusMap)).display(ViewDisplay.默认隐藏.ordinal());

        LinkedHashMap<String, String> fdLevelMap = new LinkedHashMap<>();
        fdLevelMap.put("", "所有部门层级");
        fdLevelMap.put("8", "一级部门");
        fdLevelMap.put("12", "二级部门");
        fdLevelMap.put("16", "三级部门");
        fdLevelMap.put("20", "四级部门");
        fdLevelMap.put("24", "五级部门");
        fdLevelMap.put("28", "六级部门");
        search.addBlock(formStyle.getString("部门层级", "DeptLevel_").toMap(fdLevelMap)).display(ViewDisplay.默认隐藏.ordinal());

        // The affiliated_type_ filter sends "0", "1" or "2", labelled 自营, 托管 and 挂靠; the empty key
        // lists all fleets.
        LinkedHashMap<String, String> affiliatedMap = new LinkedHashMap<>();
        affiliatedMap.put("", "全部车队");
        affiliatedMap.put("0", "自营");
        affiliatedMap.put("1", "托管");
        affiliatedMap.put("2", "挂靠");
        search.addBlock(formStyle.getString("经营类型", "affiliated_type_").toMap(affiliatedMap)).display(ViewDisplay.默认隐藏.ordinal());

        // The fleet search saves and loads its configuration under
        // "TFrmDeptInfo_execute_search_fleet", separately from the department search.
        search.templateId(this.getClass().getSimpleName() + "_execute_search_fleet");
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        // This uses the same failure and empty-result handling as the department list, but calls
        // the fleet download service.
        ServiceSign svr = PdmServices.TAppDept.downloadFleet.callLocal(this, search.dataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        if (svr.dataOut().size() == 0)
            jspPage.setMessage("找不到符合条件的数据，请重新查询！");

        DataSet dataOut = svr.dataOut();

        VuiChunk chunk = new VuiChunk(jspPage.getContent());
        chunk.strict(false);
        chunk.dataSet(dataOut);
        SsrBlockStyleDefault style = chunk.defaultStyle();
        SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

        // 第一行
        VuiBlock310101 block1 = new VuiBlock310101(chunk);
        block1.slot0(style.getIt());
        block1.slot1(style.getRowString2("部门", "Name_"));
        // This builds the same per-card link as the department list: a selection link when
        // selectTarget is set, otherwise a link to the modify page carrying the row's Code_.
        block1.slot2(style2.getCustomString("", "opera", () -> {
            String deptCode = dataOut.getString("Code_");
            if (selectTarget != null) {
                return String.format("<a href=\"%s?code=%s\">选择</a>", selectTarget, deptCode);
            }
            return String.format("<a href=\"%s?code=%s\">内容</a>", "TFrmDeptInfo.modify", deptCode);
        }));

        // 经营类型：序号 -> 名称
        LinkedHashMap<String, String> affiliatedType = new LinkedHashMap<>();
        // The map is keyed by each constant's ordinal, and only its values are passed to toList,
        // in declaration order. A stored affiliated_type_ of 1 therefore displays the name of the
        // second AffiliatedType constant, which only holds while the enum order matches the stored
        // numbers.
        for (DeptEntity.AffiliatedType item : DeptEntity.AffiliatedType.values()) {
            affiliatedType.put("" + item.ordinal(), item.name());
        }
        // 第二行
        VuiBlock2101 block2 = new VuiBlock2101(chunk);
        block2.slot0(style.getRowString2("一级部门", "ParentName"));
        block2.slot1(style.getRowNumber("经营类型", "affiliated_type_")
                .toList(affiliatedType.values().toArray(new String[0])));

        // 第三行
        VuiBlock2101 block3 = new VuiBlock2101(chunk);
        block3.slot0(style.getRowBoolean("车队否", "fleet_"));
        block3.slot1(style.getRowBoolean("停用否", "Disable_"));

        // 第四行
        VuiBlock1101 block4 = new VuiBlock1101(chunk);
        block4.slot0(style.getRowString2("备注", "Remark_"));
    }

    /**
     * Add page for a department or fleet. It shows Name_, Remark_ and any plugin fields. On an
     * "append" post it validates the name, applies the fleet checks and sets fleet_, then calls
     * baseAppend or Append depending on the server configuration.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加新部门");

        // 添加对应的js脚本
        jspPage.addScriptFile("js/TFrmDeptInfo.js");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button calls submitForm with the form id and 'append'. The save branch below
        // runs only when the request's opera parameter equals "append"; any other request just
        // shows the form.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("TFrmDeptInfo.append");

        AbstractField col1 = new StringField(form, "部门名称", "Name_");
        col1.setRequired(true).setAutofocus(true).setPlaceholder("不能为空");

        new StringField(form, "备注", "Remark_");

        // Plugin fields are added before readAll, so their posted values land in form.current()
        // and are sent to the service together with the name and remark.
        PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class).forEach((item) -> item.append_add_fields(form));

        jspPage.addScriptCode((html) -> html.println("initAppend();"));

        // readAll fills the form row from the request. The name, opera and fleet flag are then
        // taken directly from the raw request parameters.
        form.readAll();
        String name = getRequest().getParameter("Name_");
        String submit = getRequest().getParameter("opera");
        // Only a fleet_ parameter of exactly "1" marks a fleet. An absent parameter or any other
        // value, such as "true", adds an ordinary department.
        boolean isFleet = "1".equals(getRequest().getParameter("fleet_"));
        if (submit != null && "append".equals(submit)) {

            if (name == null || "".equals(name)) {
                jspPage.setMessage("部门名称不允许为空");
                return jspPage;
            }

            if (isFleet) {
                // The duplicate-name lookup runs only for fleets. Any returned row rejects the
                // add; departments are not checked here.
                DataSet nameSet = PdmServices.TAppDept.searchName.callLocal(this, DataRow.of("Name_", name)).dataOut();
                if (!nameSet.eof()) {
                    jspPage.setMessage(String.format("部门名称 %s 已存在", name));
                    return jspPage;
                }

                // A company that is a child in its group may not add fleets. The message names the
                // group's company number, taken from MyGroupCorpNo, so the user can add the fleet
                // there.
                GroupToken groupToken = new GroupToken(this);
                // 商家所属的组有多个商家，只有集团组才可以新增
                if (groupToken.isChildCorp()) {
                    String myGroup = Application.getBean(MyGroupCorpNo.class).getValue(this);
                    jspPage.setMessage(String.format("请前往业务中心 %s 新增车队", myGroup));
                    return jspPage;
                }

                // fleet_ is written as a real boolean in both branches. This overrides whatever
                // readAll stored from the request before the row is sent to the service.
                form.current().setValue("fleet_", true);
            } else {
                form.current().setValue("fleet_", false);
            }

            ServiceSign svr;
            // ServerConfig.isFplOriginal() selects the baseAppend service; otherwise Append is
            // used. Both receive the whole form row.
            if (ServerConfig.isFplOriginal()) {
                svr = PdmServices.TAppDept.baseAppend.callLocal(this, form.current());
            } else {
                svr = PdmServices.TAppDept.Append.callLocal(this, form.current());
            }
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                // On success the form keeps its values, and the message names the record as 车队 or
                // 部门 according to isFleet.
                jspPage.setMessage(String.format("%s【%s】资料添加成功！", isFleet ? "车队" : "部门", name));
            }

        }

        // On this page the plugins' toolbar sections are always added with the phone flag set to
        // true.
        UIToolbar toolbar = jspPage.getToolBar(this);
        PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class).forEach((item) -> item.execute_add_section(this, toolbar, true));
        return jspPage;
    }

    /**
     * Edit page. The department code comes through the "TFrmDeptInfo.modify" buffer. The method
     * loads the department or fleet, builds an edit form with audit info and links, saves on an
     * opera=save post, and lists the department's positions with delete links.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改部门资料");

        // 添加对应的js脚本
        jspPage.addScriptFile("js/TFrmDeptInfo.js");

        // deptAcc, deletePosition and appendPosition use this same buffer key, which is how their
        // messages reach this page after they redirect here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.modify")) {
            String code = jspPage.getValue(buff, "code");

            // A missing code stops the page before any service call.
            if (code == null || "".equals(code)) {
                jspPage.setMessage("找不到该部门的信息，请确认是否存在！");
                return jspPage;
            }

            // The isFleet parameter wins when it is present: "true" means fleet, any other value
            // means department, and the result is remembered in the buffer. When it is absent, the
            // remembered value is used, or false if none was stored. For example, a redirect from
            // deletePosition carries no isFleet and so reuses the flag saved on the earlier visit.
            String fleetParam = getRequest().getParameter("isFleet");
            boolean isFleet = false;
            if (Utils.isEmpty(fleetParam)) {
                if (!Utils.isEmpty(buff.getString("is_fleet_"))) {
                    isFleet = buff.getBoolean("is_fleet_");
                }
            } else {
                isFleet = "true".equals(fleetParam);
                buff.setValue("is_fleet_", isFleet);
            }

            List<TFrmDeptInfo_executeImpl> plugList = PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class);
            // Exactly one plugin is required, because modify_add_section is called on get(0). With
            // zero or several plugins the page stops with an error message.
            if (plugList.size() != 1) {
                jspPage.setMessage("插件获取错误!");
                return jspPage;
            }

            ServiceSign svr;
            if (isFleet) {
                svr = PdmServices.TAppDept.downloadFleet.callLocal(this, DataRow.of("Code_", code));
            } else {
                svr = PdmServices.TAppDept.Download.callLocal(this, DataRow.of("Code_", code));
            }
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();

            // Zero rows, and also more than one row, are both reported as a missing department.
            if (ds.size() != 1) {
                jspPage.setMessage("该部门资料不存在！");
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            // The audit lines link each user code to UserInfo and show the matching name next to
            // it.
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("UpdateUser_"),
                    ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));
            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("AppUser_"),
                    ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));

            // 增加子部门按钮
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The add-child link carries both the fleet flag and this code as pCode, so
            // appendChild can load the right parent with the right service.
            UrlRecord url = urlSection.addUrl();
            url.setName("+增加子部门");
            url.setSite("TFrmDeptInfo.appendChild");
            url.putParam("isFleet", "" + isFleet);
            url.putParam("pCode", code);

            plugList.get(0).modify_add_section(urlSection, code);

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmDeptInfo.modify");
            form.setCssClass("modify");
            form.setId("modify");

            // Fields that have no widget of their own on this form (fleet_, Depute_,
            // EfficiencyCoefficient_, contacts_, phone_num_, affiliated_type_) are still copied
            // into the form row. Plugin-added fields can then show them, and the save below reads
            // them back.
            form.setRecord(ds.current());
            // The save button is a plain button whose onclick calls submitForm('modify','save').
            // The 'save' value corresponds to the opera check further down.
            form.getButton("保存", "status").setValue("save").setType("button")
                    .setOnclick(String.format("submitForm('%s','save')", form.getId()));
            StringField fdCode = new StringField(form, "部门代码", "Code_");
            // The code field is filled from the requested code and is read-only. The saved Code_
            // also comes from the variable code, not from posted input.
            form.current().setValue(fdCode.getField(), code);
            fdCode.setReadonly(true);

            StringField fdName = new StringField(form, "部门名称", "Name_");
            form.current().setValue(fdName.getField(), ds.getString("Name_"));

            form.current().setValue("fleet_", ds.getString("fleet_"));
            form.current().setValue("Depute_", ds.getBoolean("Depute_"));

            form.current().setValue("EfficiencyCoefficient_", ds.getDouble("EfficiencyCoefficient_"));

            form.current().setValue("contacts_", ds.getString("contacts_"));
            form.current().setValue("phone_num_", ds.getString("phone_num_"));

            form.current().setValue("affiliated_type_", ds.getString("affiliated_type_"));

            StringField fdRemark = new StringField(form, "备注", "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            BooleanField fdDisable = new BooleanField(form, "停用", "Disable_");
            form.current().setValue(fdDisable.getField(), ds.getBoolean("Disable_"));

            // 插件扩展部分
            PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class).forEach((item) -> item.append_add_fields(form));

            jspPage.addScriptCode((html) -> html.println("initModify();"));

            // readAll runs after all stored values have been set, so values posted in the request
            // take their place in the row that the save reads.
            form.readAll();

            // Any opera parameter triggers name validation and builds the update row, but only
            // opera "save" actually calls a modify service.
            if (getRequest().getParameter("opera") != null) {

                if ("".equals(fdName.getString())) {
                    jspPage.setMessage("部门名称不能为空！");
                    return jspPage;
                }

                DataRow head = new DataRow();
                head.setValue("Code_", code);
                head.setValue("Name_", fdName.getString());
                head.setValue("Disable_", fdDisable.getBoolean());
                head.setValue("Remark_", fdRemark.getString());
                head.setValue("Depute_", form.current().getBoolean("Depute_"));

                head.setValue("EfficiencyCoefficient_", form.current().getDouble("EfficiencyCoefficient_"));
                head.setValue("contacts_", form.current().getString("contacts_"));
                head.setValue("phone_num_", form.current().getString("phone_num_"));

                head.setValue("affiliated_type_", form.current().getString("affiliated_type_"));

                // An empty fleet_ is sent as "0".
                head.setValue("fleet_",
                        Utils.isEmpty(form.current().getString("fleet_")) ? "0" : form.current().getString("fleet_"));
                head.setValue("Assignee_", form.current().getString("Assignee_"));

                String opera = getRequest().getParameter("opera");
                if (!Utils.isEmpty(opera) && "save".equals(opera)) {
                    String originalName = ds.getString("Name_");
                    String changedName = fdName.getString();
                    ServiceSign modifySvr;

                    // 是否车队标识
                    if (isFleet) {
                        // For fleets, the duplicate-name lookup runs only when the name has
                        // changed. Saving with an unchanged name would otherwise find the record
                        // itself and be rejected.
                        if (!originalName.equals(changedName)) {
                            DataSet nameSet = PdmServices.TAppDept.searchName.callLocal(this,
                                    DataRow.of("Name_", changedName)).dataOut();
                            if (!nameSet.eof()) {
                                jspPage.setMessage(String.format("修改失败! 部门名称 %s 已存在", changedName));
                                return jspPage;
                            }
                        }
                        // The fleet flag is stored in the buffer again before saving, so later
                        // requests to this page keep using the same service.
                        buff.setValue("is_fleet_", true);
                        modifySvr = PdmServices.TAppDept.modifyFleet.callLocal(this, head);
                    } else {
                        buff.setValue("is_fleet_", false);
                        modifySvr = PdmServices.TAppDept.Modify.callLocal(this, head);
                    }

                    if (modifySvr.isFail()) {
                        jspPage.setMessage(modifySvr.dataOut().message());
                        return jspPage;
                    }
                    jspPage.setMessage(String.format("【%s】资料修改成功！", fdName.getString()));
                }
            }

            // 部门职位列表
            String[] positions = ds.getString("Positions_").split(",");
            DataSet dataSet = new DataSet();
            for (String position : positions) {
                if (!Utils.isEmpty(position)) {
                    dataSet.append().setValue("position", position)
                            .setValue("code_", ds.getString("Code_"));
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, "部门职位", "position", 8);
            // Each row's delete link passes both the code and the position name to deletePosition.
            OperaField operaField = new OperaField(grid, "操作", 2);
            operaField.setShortName("").setValue("删除")
                    .createUrl((row, html) -> html.setSite("TFrmDeptInfo.deletePosition")
                                    .putParam("code", row.getString("code_"))
                                    .putParam("position", row.getString("position")));

            UIFooter footer = jspPage.getFooter();
            // The add-position button passes the code in the URL, and appendPosition then reads it
            // through its buffer.
            UrlRecord positionUrl = new UrlRecord();
            positionUrl.setSite("TFrmDeptInfo.appendPosition");
            positionUrl.putParam("code", ds.getString("Code_"));
            footer.addButton("新增部门职位", positionUrl.getUrl());

            // This shows any message that deletePosition or appendPosition left before redirecting
            // here, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 读取后清空保存的消息
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Accounting-subject page for one department. It reads deptCode from the request and loads the
     * subject codes with deptAccDownload. It shows seven code/name fields, each opening the
     * account dialog, and on an opera post saves the seven codes with deptAccModify.
     */
    public IPage deptAcc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("部门科目维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.modify")) {
            String code = getRequest().getParameter("deptCode");

            if (code == null || "".equals(code)) {
                jspPage.setMessage("找不到该部门的信息，请确认是否存在！");
                return jspPage;
            }

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmDeptInfo.modify");
            url.putParam("code", code);

            // On failure the message goes into the modify buffer, and the user is redirected to
            // the modify page for the same code, where the message is displayed.
            ServiceSign svr = PdmServices.TAppDept.deptAccDownload.callLocal(this, DataRow.of("code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, url.getUrl());
            }

            DataSet ds = svr.dataOut();

            // The first returned record becomes the form record, so the code/name fields start
            // from the stored subjects.
            DataRow deptRow = ds.records().get(0);

            UrlRecord formUrl = new UrlRecord();
            formUrl.setSite("TFrmDeptInfo.deptAcc");
            formUrl.putParam("deptCode", code);

            UIFormVertical form = jspPage.createForm();
            // The form posts back to this action with deptCode in the URL, because the code is
            // read from the request parameter and not from a buffer.
            form.setAction(formUrl.getUrl());
            form.setId("modify");
            form.setRecord(deptRow);

            StringField fdCode = new StringField(form, "部门代码", "code_");
            form.current().setValue(fdCode.getField(), code);
            fdCode.setReadonly(true);

            StringField fdName = new StringField(form, "部门名称", "name_");
            fdName.current().setValue(fdName.getField(), ds.getString("name_"));
            fdName.setReadonly(true);

            AbstractField drAccCode = new CodeNameField(form, "固定资产借方科目", "dr_acc_code_")
                    .setNameField("dr_acc_name_");
            drAccCode.setDialog("showAccountEditDialog");

            AbstractField crPensionCode = new CodeNameField(form, "养老险贷方科目", "cr_pension_code_")
                    .setNameField("cr_pension_name_");
            crPensionCode.setDialog("showAccountEditDialog");

            AbstractField crUnemploymentCode = new CodeNameField(form, "失业险贷方科目", "cr_unemployment_code_")
                    .setNameField("cr_unemployment_name_");
            crUnemploymentCode.setDialog("showAccountEditDialog");

            AbstractField crMedicalCode = new CodeNameField(form, "医疗险贷方科目", "cr_medical_code_")
                    .setNameField("cr_medical_name_");
            crMedicalCode.setDialog("showAccountEditDialog");

            AbstractField crBirthCode = new CodeNameField(form, "生育险贷方科目", "cr_birth_code_")
                    .setNameField("cr_birth_name_");
            crBirthCode.setDialog("showAccountEditDialog");

            AbstractField crInjuryCode = new CodeNameField(form, "工伤险贷方科目", "cr_injury_code_")
                    .setNameField("cr_injury_name_");
            crInjuryCode.setDialog("showAccountEditDialog");

            AbstractField crHousingCode = new CodeNameField(form, "住房公积金贷方科目", "cr_housing_code_")
                    .setNameField("cr_housing_name_");
            crHousingCode.setDialog("showAccountEditDialog");

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            if (getRequest().getParameter("opera") != null) {

                // Only the seven subject codes and the department code are sent. The name fields
                // are for display and are not saved.
                DataRow dataRow = new DataRow();
                dataRow.setValue("code_", code);
                dataRow.setValue("dr_acc_code_", drAccCode.getString());
                dataRow.setValue("cr_pension_code_", crPensionCode.getString());
                dataRow.setValue("cr_unemployment_code_", crUnemploymentCode.getString());
                dataRow.setValue("cr_medical_code_", crMedicalCode.getString());
                dataRow.setValue("cr_birth_code_", crBirthCode.getString());
                dataRow.setValue("cr_injury_code_", crInjuryCode.getString());
                dataRow.setValue("cr_housing_code_", crHousingCode.getString());

                ServiceSign saveSvr = PdmServices.TAppDept.deptAccModify.callLocal(this, dataRow);
                if (saveSvr.isFail()) {
                    jspPage.setMessage(saveSvr.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage("保存成功！");
            }

            return jspPage;
        }
    }

    /**
     * Deletes one position and then always redirects to the modify page, with the outcome stored
     * as "msg" in the modify buffer.
     */
    public IPage deletePosition() {
        String code = getRequest().getParameter("code");
        String position = getRequest().getParameter("position");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.modify")) {

            if (code == null || "".equals(code)) {
                buff.setValue("msg", "找不到该部门的信息，请确认是否存在！");
                // The redirect URL carries no code, so the modify page has to obtain the code with
                // getValue on the same buffer key.
                return new RedirectPage(this, "TFrmDeptInfo.modify");
            }

            // The department code and the position name are sent together, so the service can tell
            // which position of which department to delete.
            ServiceSign svr = PdmServices.TAppDept.deletePosition
                    .callLocal(this, DataRow.of("Code_", code, "Position_", position));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("部门职位【%s】删除成功！", position));
            }
            return new RedirectPage(this, "TFrmDeptInfo.modify");
        }
    }

    /**
     * Add-position page. Its form posts only Position_. The department code comes from the modify
     * buffer and is attached to the posted row before the service call.
     */
    public IPage appendPosition() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加部门职位");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.modify")) {

            // The code is read through the modify buffer and is also used in the header's back
            // link to the modify page.
            String code = page.getValue(buff, "code");
            header.addLeftMenu("TFrmDeptInfo.modify?code=" + code, "修改部门资料");
            header.setPageTitle("增加部门职位");

            UIFormVertical form = page.createForm();
            form.setAction("TFrmDeptInfo.appendPosition");
            form.setId("appendPosition");
            new StringField(form, "部门职位", "Position_");

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // An empty result from readAll means the form was not submitted, so only the empty
            // form is shown.
            String sumbit = form.readAll();
            if (Utils.isEmpty(sumbit)) {
                return page;
            }
            // setValue adds Code_ to the posted row and returns that row, which is what the
            // service receives.
            ServiceSign appendSvr = PdmServices.TAppDept.appendPosition
                    .callLocal(this, form.current().setValue("Code_", code));
            if (appendSvr.isFail()) {
                // A failure stays on this page with the service message. Success stores "新增成功" in
                // the modify buffer and redirects there.
                return page.setMessage(appendSvr.message());
            }
            buff.setValue("msg", "新增成功");
            return new RedirectPage(this, "TFrmDeptInfo.modify");
        }
    }

    /**
     * Add-child page. It requires exactly one plugin and reads the parent code through its own
     * buffer. It loads the parent with the fleet or department service to show the parent's name,
     * and on an opera post appends a child under that parent.
     */
    public IPage appendChild() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加子部门");

        // 添加对应的js脚本
        jspPage.addScriptFile("js/TFrmDeptInfo.js");

        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("部门资料请依实际情况填写，部门名称不允许为空，请认真操作！");

        List<TFrmDeptInfo_executeImpl> plugList = PluginsFactory.getPluginsList(this, TFrmDeptInfo_executeImpl.class);
        if (plugList.size() != 1) {
            jspPage.setMessage("插件获取错误!");
            return jspPage;
        }

        // This buffer is keyed "TFrmDeptInfo.appendChild", so the pCode and fleet flag stored here
        // are separate from the modify page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.appendChild")) {
            String pCode = jspPage.getValue(buff, "pCode");

            if (Utils.isEmpty(pCode)) {
                jspPage.setMessage("上级部门代码不能为空！");
                return jspPage;
            }

            // 查询上级部门是否存在
            String fleetParam = getRequest().getParameter("isFleet");
            boolean isFleet = false;
            if (Utils.isEmpty(fleetParam)) {
                if (!Utils.isEmpty(buff.getString("is_fleet_"))) {
                    isFleet = buff.getBoolean("is_fleet_");
                }
            } else {
                isFleet = "true".equals(fleetParam);
                buff.setValue("is_fleet_", isFleet);
            }

            ServiceSign svr;
            if (isFleet)
                svr = PdmServices.TAppDept.downloadFleet.callLocal(this, DataRow.of("Code_", pCode));
            else
                svr = PdmServices.TAppDept.Download.callLocal(this, DataRow.of("Code_", pCode));

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();

            // Zero rows, or more than one, both stop the page with the missing-department message.
            if (ds.size() != 1) {
                jspPage.setMessage("该部门资料不存在！");
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmDeptInfo.appendChild");
            form.setId("appendChild");

            // The PCode field displays the parent's name read-only. The parent code actually sent
            // is pCode from the buffer, not this field's value.
            StringField fdPCode = new StringField(form, "上级部门", "PCode");
            form.current().setValue(fdPCode.getField(), ds.getString("Name_"));
            fdPCode.setReadonly(true);

            StringField fdName = new StringField(form, "部门名称", "Name_");
            StringField fdRemark = new StringField(form, "备注", "Remark_");

            // The plugin fields are added before readAll, so their posted values such as Depute_,
            // fleet_ or Assignee_ can be read from form.current().
            plugList.get(0).append_add_fields(form);

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            jspPage.addScriptCode((html) -> html.println("initAppendChild();"));

            if (getRequest().getParameter("opera") != null) {
                if (Utils.isEmpty(pCode)) {
                    jspPage.setMessage("上级部门代码不能为空");
                    return jspPage;
                }

                if (Utils.isEmpty(fdName.getString())) {
                    jspPage.setMessage("部门名称不能为空！");
                    return jspPage;
                }

                // Empty Depute_ and fleet_ values are sent as "0". Remark_ is set only when it is
                // non-empty, so a blank remark leaves it out of dataIn.
                DataRow dataIn = new DataRow();
                dataIn.setValue("PCode_", pCode);
                dataIn.setValue("Name_", fdName.getString());
                dataIn.setValue("Depute_",
                        Utils.isEmpty(form.current().getString("Depute_")) ? "0" : form.current().getString("Depute_"));

                dataIn.setValue("EfficiencyCoefficient_", form.current().getDouble("EfficiencyCoefficient_"));
                dataIn.setValue("fleet_",
                        Utils.isEmpty(form.current().getString("fleet_")) ? "0" : form.current().getString("fleet_"));

                dataIn.setValue("affiliated_type_",
                        form.current().getString("affiliated_type_"));

                dataIn.setValue("Assignee_", form.current().getString("Assignee_"));

                if (!Utils.isEmpty(fdRemark.getString())) {
                    dataIn.setValue("Remark_", fdRemark.getString());
                }

                ServiceSign appendSvr;
                // Under the server configuration that selects baseAppend, the duplicate-name check
                // runs before the call. The Append path sends the row without that check.
                if (ServerConfig.isFplOriginal()) {
                    DataSet nameSet = PdmServices.TAppDept.searchName.callLocal(this, DataRow.of("Name_", fdName.getString())).dataOut();
                    if (!nameSet.eof()) {
                        jspPage.setMessage(String.format("部门名称 %s 已存在", fdName.getString()));
                        return jspPage;
                    }
                    appendSvr = PdmServices.TAppDept.baseAppend.callLocal(this, dataIn);
                } else {
                    appendSvr = PdmServices.TAppDept.Append.callLocal(this, dataIn);
                }
                // The message is either success text naming the child or the service's error
                // message.
                jspPage.setMessage(
                        appendSvr.isOk() ? String.format("子部门【%s】增加成功！", fdName.getString()) : appendSvr.dataOut().message());
                // The name and remark are cleared after every attempt, successful or not, so the
                // form is ready for the next child of the same parent.
                form.current().setValue(fdName.getField(), "");
                form.current().setValue(fdRemark.getField(), "");
            }
            return jspPage;
        }
    }

    /**
     * Quotation export for one department. The department code comes through this action's buffer,
     * and an empty code throws WorkingException. The search form offers a date range and a
     * duplicate filter, and submitting hands everything to an Excel export queue.
     */
    public IPage exportProcUP() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmDeptInfo.exportProcUP")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            if (Utils.isEmpty(deptCode)) {
                throw new WorkingException("deptCode 不允许为空");
            }

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(String.format("TFrmDeptInfo.modify?code=%s", deptCode), "修改部门资料");
            header.setPageTitle("导出部门报价");
            UIFormHorizontal search = jspPage.createSearch(buff);
            DateField beginDate = new DateField(search, "导出起始", "TBDate_From");
            beginDate.setPlaceholder("yyyy-MM-dd");
            beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            beginDate.setDialog(DialogConfig.showDateDialog());
            // The start date defaults to toMonthBof() of the current date, and the end date
            // defaults to the current date.
            search.current().setValue(beginDate.getField(), new FastDate().toMonthBof().getDate());
            DateField endDate = new DateField(search, "导出截止", "TBDate_To");
            endDate.setPlaceholder("yyyy-MM-dd");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            endDate.setDialog(DialogConfig.showDateDialog());
            search.current().setValue(endDate.getField(), new FastDate());
            new BooleanField(search, "过滤重复数据", "deleteRepeatData");
            new ButtonField(search.getButtons(), "导出到Excel", "submit", "search");
            // readAll returns non-null only when the search was submitted. In that case the Excel
            // export replaces the page as the result.
            if (search.readAll() != null) {
                ExportExcelQueue export = new ExportExcelQueue(this,
                        ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail);
                // The export's head row gets DeptCode_, and then all search values (TBDate_From,
                // TBDate_To, deleteRepeatData) are copied onto it.
                DataRow headIn = export.getDataIn().head();
                headIn.setValue("DeptCode_", deptCode);
                headIn.copyValues(search.current());
                // The buffer is closed here because this branch returns the export result directly
                // instead of falling through to the end of the try block.
                buff.close();
                return export.exportDirect("TFrmDeptInfo.exportProcUP", "TFrmDeptInfo.ExportProcUP");
            }

            // Without a submit, any stored "msg" is shown once and then cleared, and the search
            // page is returned.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 读取后清空保存的消息
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Dispatches a function id to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * The hooks that plugins implement. execute_add_section is called from every list page, and
     * from append with phone fixed to true. modify_add_section receives the modify page's link
     * section and the code, and is called on the single required plugin. append_add_fields is
     * called from append, modify and appendChild. execute_phone_init_map fills the phone search
     * tabs.
     */
    public interface TFrmDeptInfo_executeImpl extends PluginsImpl {
        public void execute_add_section(IHandle handle, UIToolbar toolbar, boolean phone);

        public void modify_add_section(UISheetUrl section, String code);

        public void append_add_fields(UIFormVertical form);

        public void execute_phone_init_map(LinkedHashMap<String, String> map);
    }
}
