/*
 * Serves the admin pages that list, add, edit and restructure system permission codes, and that
 * show which menus and roles use a code. It also compares permission and menu definitions from XML
 * or Java against the database. Most pages call AdminServices.TAppSysProc services with a
 * CenterToken built from this form, then render either phone card blocks or a desktop DataGrid.
 * Messages travel between requests through per-user MemoryBuffer entries keyed by a page name: a
 * method writes "msg" into the buffer of the page it redirects to, and that page shows the message
 * once and blanks it. The two import pages merge XML and database values into one DataSet, using
 * xml_ and sql_ column prefixes, before filtering or syncing. procDiffXml and menuDiffXml write a
 * plain report straight to the response while they edit a MySQL query result.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IRecord;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SyncDataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuOrderType;
import site.obvoro.admin.menus.entity.SysprocChangeLogEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.cache.IndustryList;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.cache.ProcList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.SysProcEntity;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.other.Passport;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in the McMenus module, and reachable only with the service.data.manage
 * permission. Prototype scope gives each Spring lookup a fresh instance, so per-request state on
 * the inherited form does not leak between callers.
 */
@Webform(module = "McMenus", name = "系统权限管理", group = MenuGroupEnum.基本设置)
@Permission("service.data.manage")
@Component
@Scope("prototype")
public class TFrmSysProc extends CustomForm {
    /**
     * Used only by the two XML import pages, to record the full exception before they replace it
     * with a short on-page message.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmSysProc.class);

    /**
     * Main list page: a search form for text and group, a remote search, a result list, toolbar
     * links to the import, diff and cache pages, and finally any one-shot message left in the
     * "TFrmSysProc" buffer.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // The "TFrmSysProc" buffer key is also written by procListClear, by the error branches of
        // importHistoryProcess and by the failure branch of importProc, so messages from those
        // actions surface at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc")) {
            jspPage.addScriptCode(html -> html.print("trPosition();"));

            // 查询框控件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow and has strict checking switched off. Values
            // it reads from the request land in search.dataRow(), which is passed unchanged to the
            // search service below.
            search.action("TFrmSysProc").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 搜索文本框
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            // 下拉框
            Map<String, String> groups = new LinkedHashMap<>();
            // Unlike the search call below, a failure here throws instead of setting a page
            // message, so the whole page fails if the group list cannot be fetched.
            DataSet dataGroup = AdminServices.TAppSysProc.listGroup.callRemote(new CenterToken(this)).getDataOutElseThrow();
            dataGroup.records().forEach(row -> {
                // The group name is used as both option key and label, so the value posted back is
                // the group text itself. The LinkedHashMap keeps the order in which the service
                // returned the groups.
                groups.put(row.getString("Group_"), row.getString("Group_"));
            });
            // The empty key with label 全部 is added before the group map, so it is the first option
            // ahead of every group name.
            search.addBlock(formStyle.getString("权限分组", "Group_").toMap("", "全部").toMap(groups));

            // 读取控件的值
            search.loadConfig(this);
            // readAll runs after loadConfig, so values from the current request are read on top of
            // whatever the form configuration loaded.
            search.readAll(getRequest(), "submit");

            // The whole form row, holding SearchText_ and Group_, is the service input. Each
            // output row is expected to carry Code_, Name_, Group_, the nine permission flags, and
            // the Menu_ and Role_ numbers.
            ServiceSign svr = AdminServices.TAppSysProc.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the search form and the service message are rendered. No grid is
            // built and the stored message check at the end is skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone and desktop show the same data, but phones get stacked card blocks instead of
            // grid columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                //序号
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                block2.slot1(blockStyle.getRowString2("名称", "Name_").hideTitle(true));
                //分组
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("分组", "Group_"));
                //代码
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("代码", "Code_"));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // The URL lambda reads Code_ from dataOut's current record at the moment it runs,
                // not when it is built. So each card's link follows the record that dataOut is
                // positioned on while the chunk renders.
                block11.slot0(blockStyle.getRowString2("菜单", "Menu_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSysProc.menuList").putParam("procCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                block11.slot1(blockStyle.getRowString2("角色", "Role_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSysProc.userRolesList").putParam("procCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                // Each flag renders as a tick when true and as empty text when false, so unset
                // permissions leave a blank cell instead of a word.
                block21.slot0(blockStyle.getBoolean("执行", "Execute_").trueText("✔").falseText(""));
                block21.slot1(blockStyle.getBoolean("增加", "Append_").trueText("✔").falseText(""));
                block21.slot2(blockStyle.getBoolean("修改", "Modify_").trueText("✔").falseText(""));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getBoolean("删除", "Delete_").trueText("✔").falseText(""));
                block3.slot1(blockStyle.getBoolean("审核", "Final_").trueText("✔").falseText(""));
                block3.slot2(blockStyle.getBoolean("撤销", "Cancel_").trueText("✔").falseText(""));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(blockStyle.getBoolean("作废", "Recycle_").trueText("✔").falseText(""));
                block4.slot1(blockStyle.getBoolean("打印", "Print_").trueText("✔").falseText(""));
                block4.slot2(blockStyle.getBoolean("导出", "Output_").trueText("✔").falseText(""));
            } else {
                // Desktop layout: an ordinal column, then group, code and name, then the nine
                // permission flags, then two numeric columns that link to the detail pages.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                StringField group = new StringField(grid, "分组", "Group_", 6);
                // An empty short name is set on the group and code columns; the other columns keep
                // their defaults.
                group.setShortName("");
                StringField code = new StringField(grid, "代码", "Code_", 8);
                code.setShortName("");
                new StringField(grid, "名称", "Name_", 6);
                new BooleanField(grid, "执行", "Execute_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "增加", "Append_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "修改", "Modify_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "删除", "Delete_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "审核", "Final_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "撤销", "Cancel_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "作废", "Recycle_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "打印", "Print_", 2).setTrueText("✔").setFalseText("");
                new BooleanField(grid, "导出", "Output_", 2).setTrueText("✔").setFalseText("");
                // The createUrl lambda receives each record, so every cell links to menuList with
                // that row's own Code_ as procCode.
                new DoubleField(grid, "菜单", "Menu_", 2).createUrl((record, url) -> url
                        .setSite("TFrmSysProc.menuList")
                        .putParam("procCode", record.getString("Code_")));
                new DoubleField(grid, "角色", "Role_", 2).createUrl((record, url) -> url
                        .setSite("TFrmSysProc.userRolesList")
                        .putParam("procCode", record.getString("Code_")));
            }

            //底部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The diff page opens in a new window through the _blank target; the import pages and
            // the cache refresh replace this page.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("导入权限定义XML文件").setSite("TFrmSysProc.importProcProcess");
            section1.addUrl().setName("导入权限变更XML文件").setSite("TFrmSysProc.importHistoryProcess");
            section1.addUrl().setName("权限差异检测").setSite("TFrmSysProc.diffPermission").setTarget("_blank");
            section1.addUrl().setName("刷新权限缓存").setSite("TFrmSysProc.procListClear");

            //检测是否有提示语句
            String msg = jspPage.getValue(buff, "msg");
            // Blanking the buffered message after showing it keeps the same notice from appearing
            // again when the page is reloaded.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Form for creating one permission code, with all nine flags preset to true. The first visit
     * shows the form. A posted form is sent to the append service, and success redirects to modify
     * for the new code with a message left in modify's buffer.
     */
    public IPage append() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增权限");

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The help panel lists every existing group name, one line each, so a new code can reuse
        // an exact group spelling.
        UISheetHelp section = toolbar.getSheetHelp();
        DataSet dataGroup = AdminServices.TAppSysProc.listGroup.callRemote(new CenterToken(this)).getDataOutElseThrow();
        while (dataGroup.fetch()) {
            section.addLine(dataGroup.getString("Group_"));
        }

        // The "TFrmSysProc.append" buffer holds this page's stored state and any message meant for
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.append")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmSysProc.append");
            // Only the code is marked required; group, name and sort order may be posted empty.
            new StringField(form, "权限代码", "Code_").setRequired(true);
            new StringField(form, "权限组别", "Group_");
            new StringField(form, "权限名称", "Name_");
            // The pattern accepts an optional sign, digits, and an optional fraction, such as
            // "-3", "+12" or "1.5". It rejects ".5", "1." and "1e3".
            new DoubleField(form, "排序", "It_").setPattern("[-+]?\\d+(?:\\.\\d+)?");
            // Presetting true means a brand-new code grants every operation unless the user
            // unticks a box.
            new BooleanField(form, "执行", "Execute_").value().setValue(true);
            new BooleanField(form, "增加", "Append_").value().setValue(true);
            new BooleanField(form, "修改", "Modify_").value().setValue(true);
            new BooleanField(form, "删除", "Delete_").value().setValue(true);
            new BooleanField(form, "审核", "Final_").value().setValue(true);
            new BooleanField(form, "撤销", "Cancel_").value().setValue(true);
            new BooleanField(form, "作废", "Recycle_").value().setValue(true);
            new BooleanField(form, "打印", "Print_").value().setValue(true);
            new BooleanField(form, "导出", "Output_").value().setValue(true);
            // The values read here fill form.current(), which becomes the service input when the
            // page is posted.
            form.readAll();

            // 底部工具
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // 数据处理与跳转
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr = AdminServices.TAppSysProc.append.callRemote(new CenterToken(this), form.current());
                // A failed save returns the same page with the service message, and the user's
                // entered values are still in the form.
                if (!svr.isOk()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // The append page's buffer is cleared only after a successful save, so a later
                // visit to append starts without leftover state.
                buff.clear();
                // The code in the redirect comes from the service output rather than from the
                // form, so modify opens whatever code the service reports it stored.
                String code = svr.dataOut().getString("Code_");
                // 数据库写入成功时进行路由跳转
                try (MemoryBuffer buff2 = new MemoryBuffer(
                        BufferType.getUserForm, getUserCode(), "TFrmSysProc.modify")) {
                    // The message is written into modify's buffer because modify, not this page,
                    // will display it after the redirect.
                    buff2.setValue("msg", "新增成功");
                    // modify reads the code back through jspPage.getValue(buff, "Code"), so the
                    // parameter name must stay Code to match that read.
                    String url = UrlRecord.builder("TFrmSysProc.modify").put("Code", code).build().getUrl();
                    return new RedirectPage(this, url);
                }
            }
            // 对提示语句进行检测显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one permission code. It downloads the record, shows it in a form with the code
     * read-only, and on post calls the modify service. It stores a success or failure message and
     * redirects to itself, so a refresh does not post again.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改权限");

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = toolbar.getSheetHelp();
        DataSet dataGroup = AdminServices.TAppSysProc.listGroup.callRemote(new CenterToken(this)).getDataOutElseThrow();
        while (dataGroup.fetch()) {
            section.addLine(dataGroup.getString("Group_"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.modify")) {
            // The code comes through getValue on this page's buffer. The self-redirect below
            // passes no Code parameter, so the following visit depends on this read finding the
            // code again.
            String procCode = jspPage.getValue(buff, "Code");
            // The download service is keyed by Code_. An empty or unknown code comes back through
            // the isFail branch, where only the message is shown.
            ServiceSign svr = AdminServices.TAppSysProc.download.callRemote(new CenterToken(this), DataRow.of("Code_", procCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmSysProc.modify");
            // The downloaded record is bound to the form first, so fields show the stored values.
            // readAll then lays posted values over them on submit.
            form.setRecord(dataOut.current());
            // The code is the record key and cannot be edited here; renaming, merging or splitting
            // a code goes through sysProcChange.
            new StringField(form, "权限代码", "Code_").setReadonly(true);
            new StringField(form, "权限组别", "Group_");
            new StringField(form, "权限名称", "Name_");
            new DoubleField(form, "排序", "It_").setPattern("[-+]?\\d+(?:\\.\\d+)?");
            new BooleanField(form, "执行", "Execute_");
            new BooleanField(form, "增加", "Append_");
            new BooleanField(form, "修改", "Modify_");
            new BooleanField(form, "删除", "Delete_");
            new BooleanField(form, "审核", "Final_");
            new BooleanField(form, "撤销", "Cancel_");
            new BooleanField(form, "作废", "Recycle_");
            new BooleanField(form, "打印", "Print_");
            new BooleanField(form, "导出", "Output_");
            form.readAll();

            // 底部工具
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // 数据处理与跳转
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr2 = AdminServices.TAppSysProc.modify.callRemote(new CenterToken(this), form.current());
                if (!svr2.isOk()) {
                    // Both outcomes go into the buffer, not onto the page, because the redirect
                    // that follows renders a fresh page that reads the message from there.
                    buff.setValue("msg", svr2.dataOut().message());
                } else {
                    buff.setValue("msg", "保存成功");
                }
                return new RedirectPage(this, "TFrmSysProc.modify");
            }

            // 对提示语句进行检测显示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Lists the menus whose ProcCode_ equals the procCode request parameter. The data comes from
     * the cached MenuList rather than a service call, and each menu or module code links to the
     * menu editor in a new window.
     */
    public IPage menuList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("菜单明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("指定权限代码下包含的子菜单。");

        String procCode = this.getRequest().getParameter("procCode");
        // Without procCode the page shows only a message; the filter below would otherwise compare
        // every menu against null.
        if (Utils.isEmpty(procCode)) {
            jspPage.setMessage("procCode 不允许为空");
            return jspPage;
        }

        DataSet dataSet = new DataSet();
        MenuList menuList = MenuList.create();
        // Matching is exact string equality on ProcCode_, so a code that differs only in case or
        // spacing finds no menus.
        menuList.stream().filter(item -> procCode.equals(item.getProcCode_())).forEach(item -> {
            dataSet.append();
            dataSet.setValue("Module_", item.getModule_());
            dataSet.setValue("Group_", item.getGroup_());
            dataSet.setValue("OrderType_", item.getOrderType_());
            dataSet.setValue("Element_", item.getElement_());
            dataSet.setValue("Hide_", item.getHide_());
            dataSet.setValue("Code_", item.getCode_());
            dataSet.setValue("Name_", item.getName_());
            dataSet.setValue("Hide_", item.getHide_());
            dataSet.setValue("Remark_", item.getRemark_());
        });
        dataSet.setSort(new String[]{"Group_", "It_", "Name_"});
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        new ItField(grid);
        new StringField(grid, "模组", "Module_", 4).createUrl((record, url) -> url
                .setSite("FrmMenuManage.modify").putParam("code", record.getString("Module_")).setTarget("_blank"));
        new StringField(grid, "分组", "Group_", 4);
        new StringField(grid, "类型", "OrderType_", 3)
                .createText((record, html) -> {
                    // Any order type other than 标准菜单 prints in green, so non-standard menus stand
                    // out in the list.
                    MenuOrderType orderType = record.getEnum("OrderType_", MenuOrderType.class);
                    if (MenuOrderType.标准菜单 != orderType) {
                        html.print("<font color='green'>%s</font>\n", orderType.name());
                    } else {
                        html.print(orderType.name());
                    }
                })
                .setAlign("center");
        // Element_ and Hide_ use the same tick or blank rendering as the permission flags on the
        // list page.
        new BooleanField(grid, "数据元素", "Element_", 3).setTrueText("✔").setFalseText("");
        new BooleanField(grid, "隐藏菜单", "Hide_", 3).setTrueText("✔").setFalseText("");
        new StringField(grid, "代码", "Code_", 8).createUrl((record, url) -> url
                .setSite("FrmMenuManage.modify").putParam("code", record.getString("Code_")).setTarget("_blank"));
        new StringField(grid, "名称", "Name_", 6);
        new BooleanField(grid, "隐藏", "Hide_", 3).setTrueText("✔").setFalseText("");
        new StringField(grid, "备注", "Remark_", 8);
        return jspPage;
    }


    /**
     * 系统权限变更记录查询
     */
    public IPage searchSysProcChange() {
        // Search page for the permission change log: a code search box, a date range that defaults
        // to the current month, and an operation type, followed by the searchSysProcChangeLog
        // results as cards or a grid.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("系统权限变更记录");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询系统权限变更记录");

        // The buffer name matches this page's action, so messages written for
        // "TFrmSysProc.searchSysProcChange" show up here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.searchSysProcChange")) {
            // 查询框控件
            VuiForm search = new VuiForm(page.getContent());
            search.action("TFrmSysProc.searchSysProcChange").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchSysProcChange_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 搜索文本框
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("权限代码", "code_")));

            // 日期
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // Both default dates are set before readAll, so a submitted range replaces them while
            // a first visit searches from the month's first day to its last.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());

            // 操作类型
            search.addBlock(formStyle.getNumber("操作类型", "type_").toList(SysprocChangeLogEntity.ProcChangeTypeEnum.values()));
            // The type_ default is written before readAll, so it applies only when the request
            // does not supply type_.
            search.dataRow().setValue("type_", "0");

            // 读取控件的值
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = AdminServices.TAppSysProc.searchSysProcChangeLog.callRemote(new CenterToken(this), search.dataRow());
            // The isFail overload hands the failure message to page::setMessage, so one call both
            // reports the error and decides the early return.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // Phone cards and desktop columns render the same fields; type_ and result_ are shown
            // through their enum labels in both layouts.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                //序号
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                block3.slot1(blockStyle.getRowString2("变更人", "createdName"));
                //旧权限
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("旧权限", "old_code_"));
                //操作类型
                new VuiBlock1101(chunk).slot0(blockStyle.getRowNumber("操作类型", "type_").toList(SysprocChangeLogEntity.ProcChangeTypeEnum.values()));
                //新权限
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("新权限", "new_code_"));
                //变更时间
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("变更时间", "created_time_"));
                //执行结果
                new VuiBlock1101(chunk).slot0(blockStyle.getRowNumber("执行结果", "result_").toList(SysprocChangeLogEntity.ResultEnum.values()));
                //备注
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                //旧权限
                new StringField(grid, "旧权限", "old_code_", 5);
                //操作类型
                new RadioField(grid, "操作类型", "type_", 4)
                        .add(SysprocChangeLogEntity.ProcChangeTypeEnum.values())
                        .setAlign("center");
                //新权限
                new StringField(grid, "新权限", "new_code_", 5);
                //变更人
                new StringField(grid, "变更人", "createdName", 5);
                //变更时间
                new DateTimeField(grid, "变更时间", "created_time_", 5);
                //执行结果
                new RadioField(grid, "执行结果", "result_", 4)
                        .add(SysprocChangeLogEntity.ResultEnum.values())
                        .setAlign("center");
                new StringField(grid, "备注", "remark_", 6);
            }

            //检测是否有提示语句
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 系统权限变更
     */
    public IPage sysProcChange() {
        // Form for merging or splitting permission codes. It takes the old code, the operation
        // type and the new code, sends them to the sysProcChange service, and on success redirects
        // to itself with a done message. The help lines warn that the new code must already exist
        // and that Java code has to change with it.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("系统权限变更");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("进行系统权限的合并和拆分");
        section.addLine("<span style='color: red;'>重点注意：</span>");
        section.addLine("<span style='color: red;'>修改权限请将相关的java代码变更。</span>");
        section.addLine("<span style='color: red;'>变更权限前新权限不存在时，请先添加新增的权限</span>");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // The change log page opens in a new window, so the form stays in place while earlier
        // changes are checked.
        section1.addUrl().setName("系统权限变更记录").setSite("TFrmSysProc.searchSysProcChange").setTarget("_blank");

        // Messages left in the "TFrmSysProc.sysProcChange" buffer are shown only on the
        // first-visit branch below, which is where the self-redirect lands.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.sysProcChange")) {
            UIFormVertical form = page.createForm();
            form.setAction("TFrmSysProc.sysProcChange");

            UIFooter footer = page.getFooter();
            footer.addButton("执行", String.format("javascript:submitForm('%s','change')", form.getId()));

            new StringField(form, "旧权限", "oldCode");
            // copyValues fills the options from ProcChangeTypeEnum, the same enum the change log
            // pages use to label type_.
            new OptionField(form, "操作类型", "type_").copyValues(SysprocChangeLogEntity.ProcChangeTypeEnum.values());
            new StringField(form, "新权限", "newCode").setAutofocus(true);

            // An empty form read means a first visit, so the form and any stored message are shown.
            if (Utils.isEmpty(form.readAll())) {
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }

            // 执行跳转
            ServiceSign svr = AdminServices.TAppSysProc.sysProcChange.callRemote(new CenterToken(this), form.current());
            // On failure the page is returned with the posted values still in the form and the
            // service message shown, and no redirect happens.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            buff.setValue("msg", "执行完成");
            return new RedirectPage(this, "TFrmSysProc.sysProcChange");
        }
    }

    /**
     * 指定权限代码下的角色明细
     */
    public IPage userRolesList() {
        // Lists the user roles that hold a given permission code, fetched from
        // TAppUserRoles.getUserRoles. The help panel shows the code's group and name from the
        // ProcList cache, and each role code links to the role editor in a new window.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("角色明细");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("指定权限代码下包含的角色信息。");

        String procCode = this.getRequest().getParameter("procCode");
        if (Utils.isEmpty(procCode)) {
            // setMessage returns the page here, so the empty-parameter case needs only one
            // statement.
            return page.setMessage("procCode 不允许为空");
        }

        // 填写右侧 Help 信息
        section.addLine("权限类别： %s", ProcList.getGroup(procCode));
        section.addLine("权限代码： %s", procCode);
        section.addLine("权限名称： %s", ProcList.getName(procCode));

        ServiceSign svr = AdminServices.TAppUserRoles.getUserRoles.callRemote(new CenterToken(this), DataRow.of("ProcCode_", procCode));
        if (svr.isFail(page::setMessage)) {
            return page;
        }
        DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
        // Item 列
        ItField it = new ItField(grid);
        // 所属行业
        AbstractField industry = new StringField(grid, "所属行业", "IndustryCode_", 5)
                .createText((ds, html) -> html.println(IndustryList.getName(ds.getString("IndustryCode_"))));
        // 角色类别
        AbstractField typrField = new RadioField(grid, "角色类别", "RoleType_", 4)
                .add(UserRolesInfoEntity.RoleTypeEnum.values())
                .setAlign("center");
        // 角色代码
        AbstractField roleCode = new StringField(grid, "角色代码", "RoleCode_", 6)
                .createUrl((record, url) -> url
                        .setSite("FrmUserRoles.modifyRoleView")
                        .putParam("roleCode", record.getString("RoleCode_"))
                        .setTarget("_blank"));
        // 角色名称
        StringField name = new StringField(grid, "角色名称", "Name_", 6);
        // 是否停用
        BooleanField disable = new BooleanField(grid, "是否停用", "Disable_", 3).setTrueText("✔").setFalseText("");
        // 备注
        new StringField(grid, "备注", "Remark_", 8);

        // On phones the columns are regrouped into three lines: ordinal with industry, type with
        // role code, and name with the disabled flag. The remark column is not placed in any of
        // these lines.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, industry);
            grid.addLine().addItem(typrField, roleCode).setTable(true);
            grid.addLine().addItem(name, disable).setTable(true);
        }
        return page;
    }

    /**
     * 检查菜单权限代码是否与 Java 代码一致性
     */
    public IPage diffPermission() {
        // Compares the permission codes known to Java through Passport.getItems() with those in
        // the ProcList cache. It builds one row per code with java_ and data_ columns plus
        // code_diff_ and name_diff_ flags, and sorts the differences to the top. For one corp
        // value it also adds a link that creates any Java-only code.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("权限差异检测");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("权限差异检测绿色代表Java类或数据库有一方缺失或名称不匹配，黑色代表正常");

        // Each row carries java_code_/java_name_/java_group_ when the code exists in Java and
        // data_code_/data_name_/data_group_ when it exists in the cache.
        DataSet dataSet = new DataSet();
        ProcList mysql = ProcList.create();
        Map<String, DataRow> items = Passport.getItems();
        items.keySet().forEach(item -> {
            DataRow row = items.get(item);
            String javaName = row.getString("name_");
            dataSet.append();
            dataSet.setValue("java_code_", item).setValue("java_name_", javaName).setValue("java_group_", row.getString("group_"));
            // A code with no cache entry is Java-only. It is flagged as both a code and a name
            // difference, and checkbox_ marks it as eligible for the create link further down.
            if (mysql.get(item).isEmpty()) {
                dataSet.setValue("code_diff_", true).setValue("name_diff_", true).setValue("checkbox_", true);
            } else {
                dataSet.setValue("code_diff_", false)
                        .setValue("data_code_", item)
                        .setValue("data_name_", ProcList.getName(item))
                        .setValue("data_group_", ProcList.getGroup(item))
                        .setValue("name_diff_", !ProcList.getName(item).equals(javaName));
            }
        });
        // This second pass adds rows for cached codes that Java does not declare. These rows get
        // code_diff_ but never checkbox_, so they get no create link.
        mysql.stream().map(SysProcEntity::getCode_).forEach(item -> {
            if (!items.keySet().contains(item)) {
                dataSet.append().setValue("code_diff_", true)
                        .setValue("name_diff_", true)
                        .setValue("data_code_", item)
                        .setValue("data_group_", ProcList.getGroup(item))
                        .setValue("data_name_", ProcList.getName(item));
            }
        });
        // Sorting true before false puts Java-only and cache-only codes (code_diff_ true,
        // name_diff_ true) first, then matched codes with different names (false, true), and exact
        // matches (false, false) last.
        dataSet.setSort(new String[]{"code_diff_ desc", "name_diff_ desc"});

        // This buffer is where appendProc leaves its validation and failure messages before
        // redirecting back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.diffPermission")) {
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, "权限代码-Java", "java_code_", 8)
                    .createText((record, html) -> {
                        // Code columns use one green and name columns another, so a code mismatch
                        // and a name-only mismatch look different in the same row.
                        String style = record.getBoolean("code_diff_") ? "style='color:#55d576'" : "";
                        html.println("<span %s>%s</span>", style, record.getString("java_code_"));
                    });
            new StringField(grid, "权限名称-Java", "java_name_", 8)
                    .createText((record, html) -> {
                        String style = record.getBoolean("name_diff_") ? "style='color:#429A60'" : "";
                        html.println("<span %s>%s</span>", style, record.getString("java_name_"));
                    });
            new StringField(grid, "权限代码-Data", "data_code_", 8)
                    .createText((record, html) -> {
                        String style = record.getBoolean("code_diff_") ? "style='color:#55d576'" : "";
                        html.println("<span %s>%s</span>", style, record.getString("data_code_"));
                    });
            new StringField(grid, "权限名称-Data", "data_name_", 8)
                    .createText((record, html) -> {
                        String style = record.getBoolean("name_diff_") ? "style='color:#429A60'" : "";
                        html.println("<span %s>%s</span>", style, record.getString("data_name_"));
                    });
            // The operation column is added only when getCorpNo() returns the literal string
            // 000000; for any other corp the page is read-only.
            if ("000000".equals(this.getCorpNo())) {
                OperaField operaField = new OperaField(grid);
                operaField.createUrl((record, url) -> {
                    // Only rows flagged checkbox_, meaning Java-only codes, get a URL and the 新增权限
                    // label. The Java code, name and group are passed as query parameters to
                    // appendProc.
                    if (record.getBoolean("checkbox_")) {
                        url.setSite("TFrmSysProc.appendProc")
                                .putParam("code", record.getString("java_code_"))
                                .putParam("name", record.getString("java_name_"))
                                .putParam("group", record.getString("java_group_"))
                                .setTarget("_blank");
                        operaField.setValue("新增权限");
                    }
                });
            }

            //检测是否有提示语句
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 新增权限
     */
    public IPage appendProc() {
        // Creates one permission from the code, name and group query parameters sent by
        // diffPermission's link, with sort 0 and all nine flags true. Both buffers are opened
        // because the message must go to whichever page the redirect reaches.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.diffPermission");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.modify")) {
            String code = this.getRequest().getParameter("code");
            String name = this.getRequest().getParameter("name");
            String group = this.getRequest().getParameter("group");
            // Code and group are required, and either missing sends the user back to the diff page
            // with a message. An empty name is accepted and stored as sent.
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", "权限代码为空");
                return new RedirectPage(this, "TFrmSysProc.diffPermission");
            } else if (Utils.isEmpty(group)) {
                buff.setValue("msg", "权限类别为空");
                return new RedirectPage(this, "TFrmSysProc.diffPermission");
            }
            DataRow row = new DataRow();
            row.setValue("Code_", code).setValue("Name_", name).setValue("Group_", group);
            row.setValue("It_", 0)
                    .setValue("Execute_", true).setValue("Print_", true).setValue("Output_", true).setValue("Append_", true)
                    .setValue("Modify_", true).setValue("Delete_", true).setValue("Final_", true).setValue("Cancel_", true)
                    .setValue("Recycle_", true);
            // callLocal runs the same append service used by the append page, but in this process
            // instead of through a remote call with a CenterToken.
            ServiceSign svr = AdminServices.TAppSysProc.append.callLocal(this, row);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmSysProc.diffPermission");
            }
            buff1.setValue("msg", "权限新增成功。");
            // On success the message goes into modify's buffer and the redirect carries Code, so
            // modify opens the new record and shows the message once.
            return new RedirectPage(this, "TFrmSysProc.modify").put("Code", code);
        }
    }

    /**
     * 清理系统权限缓存
     */
    public IPage procListClear() {
        // Clears the cached ProcList, then sends the user back to the list page through its
        // buffer. Pages that read the cache, such as userRolesList, diffPermission and the import
        // page, use it again afterwards.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc")) {
            ProcList.create().clear();
            buff.setValue("msg", "系统权限缓存刷新成功");
            return new RedirectPage(this, "TFrmSysProc");
        }
    }

    /**
     * The filter option keys on both import pages are these constants' ordinals as strings, so 更新
     * is "0", 增加 is "1" and 删除 is "2". Reordering the constants changes which choice a stored key
     * picks.
     */
    public enum DiffType {
        更新, 增加, 删除;
    }

    /**
     * Builds a grid column that shows the XML value above the database value in one cell, both
     * read through valueFunc from xml_<field> and sql_<field>. On phones the column also gets its
     * own table line.
     */
    private AbstractField buildDiffField(DataGrid grid, String name, String field, int width, BiFunction<DataRow, String, String> valueFunc, List<String> gridDiffs) {
        String xmlField = "xml_" + field;
        String sqlField = "sql_" + field;
        AbstractField col = new StringField(grid, name, field, width).createText((record, html) -> {
            String cssStyle = "";
            String xmlValue = valueFunc.apply(record, xmlField);
            String sqlValue = valueFunc.apply(record, sqlField);
            // Objects.equals counts two nulls as equal and one null as a difference, so a code
            // missing on one side is marked in every field that side lacks.
            boolean diff = !Objects.equals(xmlValue, sqlValue);
            // XML 与数据库的值不同且该栏位参与比较时标记为绿色
            if (diff && gridDiffs.contains(field)) {
                // For example, with field "it", xml_it "3" and sql_it "5", both spans turn green
                // when "it" is in gridDiffs; equal values, or fields outside gridDiffs, stay
                // unstyled.
                cssStyle = "style='color: #07e912;'";
            }
            // Empty values print as &nbsp; so the XML and SQL lines stay aligned.
            html.println("<span %s>%s</span>", cssStyle, Utils.isEmpty(xmlValue) ? "&nbsp;" : xmlValue);
            html.println("</br>");
            html.println("<span %s>%s</span>", cssStyle, Utils.isEmpty(sqlValue) ? "&nbsp;" : sqlValue);
        });
        if (isPhone()) {
            grid.addLine().addItem(col).setTable(true);
        }
        return col;
    }

    /**
     * Merges the permission list from SysMenuList.getPermissionList() with the ProcList cache into
     * one row per code. By default only rows that differ are shown, optionally narrowed by
     * difference type. The 一键同步 button reloads this page with opera=update, which appends XML-only
     * codes and updates shared codes through batch services. Any exception ends in a logged error
     * and a short page message.
     */
    public IPage importProcProcess() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("导入");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、红色字段 -> 只比较不修改");
        section1.addLine("2、绿色字段 -> 比较并且修改");
        section1.addLine("3、黑色字段 -> 表示两者相同");
        page.addScriptCode((html -> {
            html.println("trPosition();");
            html.println("initScrollBarHistory('.content');");
        }));

        // 底部工具栏
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The two links only set diffView; the value is read back through getValue on this page's
        // buffer.
        section2.addUrl().setSite("TFrmSysProc.importProcProcess").putParam("diffView", "false").setName("显示所有");
        section2.addUrl().setSite("TFrmSysProc.importProcProcess").putParam("diffView", "true").setName("只看差异");

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.importProcProcess")) {
                // When getValue finds no diffView, the page defaults to showing only differences.
                String diffViewStr = page.getValue(buff, "diffView");
                if (Utils.isEmpty(diffViewStr)) {
                    diffViewStr = "true"; // 默认为true，即只看差异
                }
                boolean diffView = Boolean.parseBoolean(diffViewStr);

                VuiForm search = new VuiForm(page.getContent());
                search.buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_importProcProcess_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 差异类型
                LinkedHashMap<String, String> diffTypeMap = new LinkedHashMap<>();
                diffTypeMap.put("", "全部");
                for (DiffType item : DiffType.values()) {
                    diffTypeMap.put("" + item.ordinal(), item.name());
                }
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("差异类型", "diff_type_").toMap(diffTypeMap)));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                // 获取权限权限列表与数据库合并
                DataSet permissionDataSet = new SysMenuList().getPermissionList();

                DataSet dataSet = new DataSet();

                // xml_it is the record's position from recNo, so the XML order itself becomes the
                // target sort value for each code.
                while (permissionDataSet.fetch()) {
                    dataSet.append();
                    dataSet.setValue("xml_exist", true);
                    dataSet.setValue("code", permissionDataSet.getString("Code_"));
                    dataSet.setValue("xml_group", permissionDataSet.getString("Group_"));
                    dataSet.setValue("xml_it", permissionDataSet.recNo());
                    dataSet.setValue("xml_name", permissionDataSet.getString("Name_"));
                }
                // locate either finds the XML row for this code or a new row is appended. The
                // setValue calls below then write to whichever row is current, so a code in both
                // sources ends up as a single row with xml_ and sql_ columns.
                ProcList.create().stream().forEach(item -> {
                    if (!dataSet.locate("code", item.getCode_())) {
                        dataSet.append().setValue("code", item.getCode_());
                    }
                    dataSet.setValue("sql_exist", true);
                    dataSet.setValue("sql_group", item.getGroup_());
                    dataSet.setValue("sql_name", item.getName_());
                    dataSet.setValue("sql_it", item.getIt_());
                });
                // 底部工具
                UIFooter footer = page.getFooter();
                // The sync URL carries opera=update and no filter values, and the filtering block
                // below is skipped on that request, so the sync considers every merged row.
                String updateUrl = UrlRecord.builder("TFrmSysProc.importProcProcess").put("opera", "update").build().getUrl();
                footer.addButton("一键同步", updateUrl);

                DataRow current = search.dataRow();
                // 获取差异类型
                Optional<DiffType> optDiffType = Optional.ofNullable(current.getString("diff_type_")).filter(Utils::isNotEmpty)
                        .map(item -> current.getEnum("diff_type_", DiffType.class));
                // Only sort, group and name take part in the comparison and the green marking; the
                // permission flags are not compared.
                List<String> gridDiffs = List.of("it", "group", "name");
                // Filtering deletes rows from the DataSet, so it runs only for display requests.
                // With opera=update the full set stays intact for the sync loop.
                if (diffView && Utils.isEmpty(this.getRequest().getParameter("opera"))) {
                    while (dataSet.fetch()) {
                        boolean allMatch = gridDiffs.stream().allMatch(field -> {
                            String xmlValue = dataSet.getString("xml_" + field);
                            String sqlValue = dataSet.getString("sql_" + field);
                            return Objects.equals(xmlValue, sqlValue);
                        });
                        // A row whose three compared fields are equal on both sides is dropped,
                        // since it needs no sync.
                        if (allMatch) {
                            dataSet.delete();
                        } else {
                            if (optDiffType.isPresent()) {
                                // 更新 keeps codes present on both sides, 增加 keeps XML-only codes
                                // and 删除 keeps database-only codes. For example, under 增加 a row
                                // with xml_exist true and no sql_exist stays, while a row marked
                                // on both sides is deleted.
                                boolean match = switch (optDiffType.get()) {
                                    case 更新:
                                        yield dataSet.getBoolean("xml_exist") && dataSet.getBoolean("sql_exist");
                                    case 增加:
                                        yield dataSet.getBoolean("xml_exist") && !dataSet.getBoolean("sql_exist");
                                    case 删除:
                                        yield !dataSet.getBoolean("xml_exist") && dataSet.getBoolean("sql_exist");
                                };
                                if (!match) {
                                    dataSet.delete();
                                }
                            }
                        }
                    }
                }

                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "权限代码", "code", 6);
                if (isPhone()) {
                    col1.setShortName("");
                    grid.addLine().addItem(it, col1);
                }
                // The static XML-over-SQL labels line up with the two spans that buildDiffField
                // prints in each cell.
                new StringField(grid, "来源", "data", 2).createText((record, html) -> {
                    html.println("<span>XML</span>");
                    html.println("</br>");
                    html.println("<span>SQL</span>");
                }).setAlign("center");
                buildDiffField(grid, "排序", "it", 2, IRecord::getString, gridDiffs);
                buildDiffField(grid, "分组", "group", 6, IRecord::getString, gridDiffs);
                buildDiffField(grid, "名称", "name", 6, IRecord::getString, gridDiffs);
                String opera = this.getRequest().getParameter("opera");
                if ("update".equals(opera)) {
                    DataSet updateDataIn = new DataSet();
                    DataSet appendDataIn = new DataSet();
                    // The cursor is reset before the sync walk so that fetch visits every merged
                    // row again.
                    dataSet.first();
                    while (dataSet.fetch()) {
                        // 两者皆有的情况下
                        if (dataSet.getBoolean("xml_exist") && dataSet.getBoolean("sql_exist")) {
                            updateDataIn.append();
                            updateDataIn.setValue("Code_", dataSet.getString("code"));
                            updateDataIn.setValue("Name_", dataSet.getString("xml_name"));
                            updateDataIn.setValue("Group_", dataSet.getString("xml_group"));
                            updateDataIn.setValue("It_", dataSet.getString("xml_it"));
                        } else if (dataSet.getBoolean("xml_exist") && !dataSet.getBoolean("sql_exist")) {
                            // XML-only codes are created with every permission flag true.
                            // Database-only codes are neither created nor deleted by the sync.
                            appendDataIn.append();
                            appendDataIn.setValue("Code_", dataSet.getString("code"));
                            appendDataIn.setValue("Name_", dataSet.getString("xml_name"));
                            appendDataIn.setValue("Group_", dataSet.getString("xml_group"));
                            appendDataIn.setValue("It_", dataSet.getString("xml_it"));
                            appendDataIn.setValue("Execute_", true);
                            appendDataIn.setValue("Print_", true);
                            appendDataIn.setValue("Output_", true);
                            appendDataIn.setValue("Append_", true);
                            appendDataIn.setValue("Modify_", true);
                            appendDataIn.setValue("Delete_", true);
                            appendDataIn.setValue("Final_", true);
                            appendDataIn.setValue("Cancel_", true);
                            appendDataIn.setValue("Recycle_", true);
                        }
                    }
                    // A batch service is called only when at least one row was added to its
                    // DataSet, so an empty batch is never sent.
                    if (!appendDataIn.eof()) {
                        ServiceSign svr = AdminServices.TAppSysProc.batchAppend.callRemote(new CenterToken(this), appendDataIn);
                        // Appends run before updates, and a failed append returns straight away
                        // with showError, so the update batch is not sent in that case.
                        if (svr.isFail(page::showError)) {
                            return page;
                        }
                    }
                    if (!updateDataIn.eof()) {
                        ServiceSign svr = AdminServices.TAppSysProc.batchModify.callRemote(new CenterToken(this), updateDataIn);
                        if (svr.isFail(page::showError)) {
                            return page;
                        }
                    }
                    // The message stays in this page's own buffer, and the redirect drops opera,
                    // so the next visit displays it through the else branch below.
                    buff.setValue("msg", "更新成功");
                    return new RedirectPage(this, "TFrmSysProc.importProcProcess");
                } else {
                    String msg = buff.getString("msg");
                    if (!Utils.isEmpty(msg)) {
                        page.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            page.setMessage("导入Xsd解析异常");
        }

        return page;
    }


    /**
     * Reads a multipart upload, keeps the first part whose field name is "file", and stores its
     * UTF-8 text under "xsd" in the importProcProcess buffer. It returns null instead of a page,
     * and errors go into the list page's buffer.
     */
    @Deprecated
    public IPage importProc() {
        try {
            // 创建一个 DiskFileItemFactory
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // With a 5 * 1024 = 5120 byte threshold, commons-fileupload keeps smaller parts in
            // memory and writes larger ones to temporary disk files.
            factory.setSizeThreshold(5 * 1024);
            // 创建一个 ServletFileUpload
            ServletFileUpload upload = new ServletFileUpload(factory);
            List<FileItem> uploadFiles = upload.parseRequest(this.getRequest());
            // Any other parts are ignored, and if no part is named "file" nothing is stored and no
            // message is set.
            Optional<FileItem> fileItem = uploadFiles.stream().filter(item -> "file".equals(item.getFieldName())).findFirst();
            if (fileItem.isPresent()) {
                FileItem item = fileItem.get();
                try (InputStream inputStream = item.getInputStream()) {
                    String xsd = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.importProcProcess")) {
                        buff.setValue("xsd", xsd);
                    }
                }
            }
        } catch (Exception e) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc")) {
                buff.setValue("msg", String.format("导入失败：%s", e.getMessage()));
            }
        }
        return null;
    }

    /**
     * Reads the permission change history from menus.xml on the classpath and merges it with the
     * change log from searchSysProcChangeLog, matching on source, target and action. Rows can be
     * narrowed to history that exists only in the XML. Problems with the resource or its structure
     * send the user to the list page with a message, and other exceptions become a generic
     * parse-error message.
     */
    public IPage importHistoryProcess() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("导入");
        page.addScriptCode((html -> html.println("initScrollBarHistory('.content');")));
        try {
            // buff holds this page's filter state, and buff2 is the list page's buffer, used only
            // to carry messages across the early redirects.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.importHistoryProcess");
                 MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc")) {
                VuiForm search = new VuiForm(page.getContent());
                search.buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_importHistoryProcess_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 差异类型
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("差异类型", "diff_type_")
                                .toMap("", "全部")
                                .toMap(String.valueOf(DiffType.增加.ordinal()), DiffType.增加.name())));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                String xml;
                try (InputStream input = TFrmSysProc.class.getClassLoader().getResourceAsStream("menus.xml")) {
                    // getResourceAsStream returns null when menus.xml is not on the classpath,
                    // which is reported instead of failing in readAllBytes.
                    if (input == null) {
                        buff2.setValue("msg", "menus.xml 未获取到文件流");
                        return new RedirectPage(this, "TFrmSysProc");
                    }
                    xml = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    buff2.setValue("msg", "读取 menus.xml 文件失败");
                    return new RedirectPage(this, "TFrmSysProc");
                }

                if (Utils.isEmpty(xml)) {
                    buff2.setValue("msg", "menus.xml 文件内容为空");
                    return new RedirectPage(this, "TFrmSysProc");
                }
                // The mapper settings mostly affect serialization. Here it is only used with
                // readTree, which turns the XML into a JsonNode tree.
                XmlMapper mapper = XmlMapper.builder()
                        .defaultUseWrapper(false)
                        .serializationInclusion(JsonInclude.Include.NON_NULL)
                        .enable(MapperFeature.USE_STD_BEAN_NAMING)
                        .build();
                JsonNode tree = mapper.readTree(xml);

                JsonNode access = tree.get("access");
                if (access == null) {
                    buff2.setValue("msg", "未从 XML 中解析到 access 节点");
                    return new RedirectPage(this, "TFrmSysProc");
                }

                JsonNode tempNode = access.get("history");
                if (tempNode == null) {
                    buff2.setValue("msg", "未从 XML 中解析到 history 节点");
                    return new RedirectPage(this, "TFrmSysProc");
                }

                List<JsonNode> historyNodes = new ArrayList<>();
                // Jackson gives a single history element as an object and repeated ones as an
                // array, so both shapes are normalized into one list.
                if (tempNode.isArray()) {
                    for (JsonNode node : tempNode) {
                        historyNodes.add(node);
                    }
                } else {
                    historyNodes.add(tempNode);
                }
                DataSet dataSet = new DataSet();
                for (JsonNode node : historyNodes) {
                    dataSet.append();
                    dataSet.setValue("xml_exist", true);
                    // A history element that lacks source, target, action, remark or created makes
                    // get return null. The asText call then throws, and the outer catch turns this
                    // into the parse-error message.
                    dataSet.setValue("source_", node.get("source").asText());
                    dataSet.setValue("target_", node.get("target").asText());
                    // valueOf needs the action text to match a ProcChangeTypeEnum constant name
                    // exactly; any other text throws and reaches the same catch.
                    dataSet.setValue("action_", SysprocChangeLogEntity.ProcChangeTypeEnum.valueOf(node.get("action").asText()));
                    dataSet.setValue("remark_", node.get("remark").asText());
                    dataSet.setValue("created_", node.get("created").asText());
                }
                ServiceSign svr = AdminServices.TAppSysProc.searchSysProcChangeLog.callRemote(new CenterToken(this));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet procLogDataSet = svr.dataOut();
                while (procLogDataSet.fetch()) {
                    String source = procLogDataSet.getString("old_code_");
                    String target = procLogDataSet.getString("new_code_");
                    String action = procLogDataSet.getString("type_");
                    // locate takes the three field names joined by semicolons and matches all
                    // three values. A log entry without an XML counterpart gets a new row with
                    // xml_exist false.
                    if (!dataSet.locate("source_;target_;action_", source, target, action)) {
                        dataSet.append();
                        dataSet.setValue("xml_exist", false);
                        dataSet.setValue("source_", source);
                        dataSet.setValue("target_", target);
                        dataSet.setValue("action_", action);
                    }
                    dataSet.setValue("sql_exist", true);
                    // For matched rows, remark, created time and result come from the database log
                    // and replace the XML remark and created text.
                    dataSet.setValue("remark_", procLogDataSet.getValue("remark_"));
                    dataSet.setValue("created_", procLogDataSet.getValue("created_time_"));
                    dataSet.setValue("result_", procLogDataSet.getValue("result_"));
                }

                DataRow current = search.dataRow();
                // 获取差异类型
                Optional<DiffType> optDiffType = Optional.ofNullable(current.getString("diff_type_"))
                        .filter(Utils::isNotEmpty).map(item -> current.getEnum("diff_type_", DiffType.class));

                // Only 增加 narrows the rows, to XML-only history. Any other parsed value leaves
                // match true, so every row is kept.
                if (optDiffType.isPresent()) {
                    while (dataSet.fetch()) {
                        boolean match = true;
                        if (optDiffType.get() == DiffType.增加) {
                            match = dataSet.getBoolean("xml_exist") && !dataSet.getBoolean("sql_exist");
                        }
                        if (!match) {
                            dataSet.delete();
                        }
                    }
                }
                // Sorting xml_exist descending lists history from the XML before entries that
                // exist only in the database log.
                dataSet.setSort("xml_exist desc", "sql_exist", "xml_created", "sql_created");

                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                ItField it = new ItField(grid);
                new StringField(grid, "来源", "data", 3).createText((record, html) -> {
                    html.println("XML：%s", record.getBoolean("xml_exist") ? "✔" : "");
                    html.println("</br>");
                    html.println("SQL：%s", record.getBoolean("sql_exist") ? "✔" : "");
                });
                StringField col1 = new StringField(grid, "旧权限", "source_", 8);
                AbstractField col2 = new RadioField(grid, "操作类型", "action_", 3)
                        .add(SysprocChangeLogEntity.ProcChangeTypeEnum.values())
                        .setAlign("center");
                StringField col3 = new StringField(grid, "新权限", "target_", 8);
                DateTimeField col4 = new DateTimeField(grid, "变更时间", "created_", 6);
                // 等待执行 prints green, 写入失败 red and any other result black, using the enum name as
                // the visible text.
                AbstractField col5 = new StringField(grid, "执行结果", "result_", 4).createText((record, html) -> {
                    SysprocChangeLogEntity.ResultEnum result = record.getEnum("result_", SysprocChangeLogEntity.ResultEnum.class);
                    String color = switch (result) {
                        case 等待执行 -> "#07e912";
                        case 写入失败 -> "red";
                        default -> "black";
                    };
                    html.println("<span style='color:%s;'>%s</span>", color, result.name());
                }).setAlign("center");
                StringField col6 = new StringField(grid, "备注", "remark_", 10);

                // On phones the ordinal and operation type share the first line, and every other
                // column gets its own table line.
                if (isPhone()) {
                    col2.setShortName("");
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            page.setMessage("导入XML解析异常");
        }
        return page;
    }

    /**
     * Same upload handling as importProc, but the first "file" part is stored under "xml" in the
     * importHistoryProcess buffer. It likewise returns null, and errors go to the list page's
     * buffer.
     */
    @Deprecated
    public IPage importHistory() {
        try {
            // 创建一个 DiskFileItemFactory
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // The same 5120 byte in-memory threshold applies as in importProc.
            factory.setSizeThreshold(5 * 1024);
            // 创建一个 ServletFileUpload
            ServletFileUpload upload = new ServletFileUpload(factory);
            List<FileItem> uploadFiles = upload.parseRequest(this.getRequest());
            Optional<FileItem> fileItem = uploadFiles.stream().filter(item -> "file".equals(item.getFieldName())).findFirst();
            if (fileItem.isPresent()) {
                FileItem item = fileItem.get();
                try (InputStream inputStream = item.getInputStream()) {
                    String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc.importHistoryProcess")) {
                        buff.setValue("xml", text);
                    }
                }
            }
        } catch (Exception e) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSysProc")) {
                buff.setValue("msg", String.format("导入失败：%s", e.getMessage()));
            }
        }
        return null;
    }

    /**
     * 对比系统权限XML文件与数据库中的差异
     */
    public IPage procDiffXml() throws ServiceException, DataException, IOException {
        // Writes an HTML-ish text report straight to the response writer and returns null. SysProc
        // rows are read with select * into a MysqlQuery and paired with the XML permission list by
        // Code_.
        PrintWriter writer = this.getResponse().getWriter();
        MysqlQuery dsDB = new MysqlQuery(this);
        dsDB.add("select * from %s", "SysProc");
        dsDB.open();

        SysMenuList sm = new SysMenuList();
        DataSet dsXML = sm.getPermissionList();

        // From the callback's use, src rows belong to the database query and tar rows to the XML
        // list; either side is null when a code exists on only one side.
        SyncDataSet sync = new SyncDataSet(dsDB, dsXML, "Code_");
        sync.execute((src, tar) -> {
            if (src == null) // 缓存中未找到数据，表示需要增加
            {
                // An XML-only code is only reported here; no row is inserted.
                writer.append("增加权限代码" + tar.getString("Code_") + "<br/>");
            } else if (tar == null) // 源数据已找不到，表示需要删除
            {
                // A database-only code is reported and its row is deleted from the query's
                // DataSet.
                writer.append("删除权限代码" + src.getString("Code_") + "<br/>");
                src.dataSet().delete();
            } else {
                if (!src.getString("Group_").equals(tar.getString("Group_"))
                        || !src.getString("Name_").equals(tar.getString("Name_"))
                        || src.getInt("It_") != tar.dataSet().recNo()) {
                    // edit is called once before any field changes and post once after them, so
                    // all changed fields of one code go through a single post.
                    src.dataSet().edit();
                    if (!src.getString("Group_").equals(tar.getString("Group_"))) {
                        writer.append(String.format("权限代码%s，栏位Group_ 由 %s->%s<br/>", tar.getString("Code_"), src.getString("Group_"), tar.getString("Group_")));
                        src.setValue("Group_", tar.getString("Group_"));
                    }
                    if (!src.getString("Name_").equals(tar.getString("Name_"))) {
                        writer.append(String.format("权限代码%s，栏位Name_ 由 %s->%s<br/>", tar.getString("Code_"), src.getString("Name_"), tar.getString("Name_")));
                        src.setValue("Name_", tar.getString("Name_"));
                    }

                    if (src.getInt("It_") != tar.dataSet().recNo()) {
                        writer.append(String.format("权限代码%s，It_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("It_"), tar.dataSet().recNo()));
                        src.setValue("It_", tar.dataSet().recNo());
                    }
                    src.dataSet().post();
                }
            }
        });
        return null;
    }

    /**
     * 对比菜单XML文件与数据库中的差异
     */
    public IPage menuDiffXml() throws ServiceException, DataException, IOException {
        // Does the same kind of sync as procDiffXml for menus deeper than level 1 in s_menus,
        // compared with SysMenuList.getMenuList() by Code_. It writes one report line per change,
        // and deletes database menus missing from the XML.
        PrintWriter writer = this.getResponse().getWriter();
        MysqlQuery dsDB = new MysqlQuery(this);
        dsDB.add("select * from %s where Level_>1", "s_menus");
        dsDB.open();

        SysMenuList sm = new SysMenuList();
        DataSet dsXML = sm.getMenuList();

        SyncDataSet sync = new SyncDataSet(dsDB, dsXML, "Code_");
        sync.execute((src, tar) -> {
            if (src == null) // 缓存中未找到数据，表示需要增加
            {
                // XML-only menus flagged as data elements are skipped without a report line.
                if (!tar.getBoolean("Element_"))  // 非数据元素，数据元素不需要导入
                {
                    // An XML-only menu with Status_ 2 is reported with the 已停用 line. Status_ 0
                    // gets the 开发中 line when ServerConfig.isServerMaster() is true and an add line
                    // otherwise; any other status is reported as an add.
                    if (tar.getInt("Status_") == 2) {
                        writer.append(String.format("菜单%s，已停用，不导入<br/>", tar.getString("Code_")));
                    } else if (tar.getInt("Status_") == 0) {
                        if (ServerConfig.isServerMaster())
                            writer.append(String.format("菜单%s，开发中，不导入<br/>", tar.getString("Code_")));
                        else
                            writer.append("增加菜单代码" + tar.getString("Code_") + "<br/>");
                    } else
                        writer.append("增加菜单代码" + tar.getString("Code_") + "<br/>");
                }
            } else if (tar == null) // 源数据已找不到，表示需要删除
            {
                writer.append("删除菜单代码" + src.getString("Code_") + "<br/>");
                src.dataSet().delete();
            } else {
                // Any of these string comparisons, or an It_ that differs from the XML position,
                // opens an edit. Each field is then checked again below so that only the differing
                // ones are reported and copied.
                if (!src.getString("Group_").equals(tar.getString("Group_"))
                        || !src.getString("Module_").equals(tar.getString("Module_"))

                        || !src.getString("FormNo_").equals(tar.getString("FormNo_"))
                        || !src.getString("Name_").equals(tar.getString("Name_"))
                        || !src.getString("ShortName_").equals(tar.getString("ShortName_"))
                        || !src.getString("OrderType_").equals(tar.getString("OrderType_"))
                        || !src.getString("Hide_").equals(tar.getString("Hide_"))

                        || !src.getString("ProcCode_").equals(tar.getString("ProcCode_"))
                        || !src.getString("Remark_").equals(tar.getString("Remark_"))
                        || !src.getString("Status_").equals(tar.getString("Status_"))

                        || !src.getString("Update_").equals(tar.getString("Update_"))
                        || src.getInt("It_") != tar.dataSet().recNo()) {
                    src.dataSet().edit();
                    if (!src.getString("Group_").equals(tar.getString("Group_"))) {
                        writer.append(String.format("菜单%s，Group_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("Group_"), tar.getString("Group_")));
                        src.setValue("Group_", tar.getString("Group_"));
                    }
                    if (!src.getString("Module_").equals(tar.getString("Module_"))) {
                        writer.append(String.format("菜单%s，Module_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("Module_"), tar.getString("Module_")));
                        src.setValue("Module_", tar.getString("Module_"));
                    }
                    // FormNo_ is copied only when the XML value is neither empty nor "0". An XML
                    // FormNo_ of "0" or "" keeps the database value even though the comparison
                    // above saw a difference.
                    if (!src.getString("FormNo_").equals(tar.getString("FormNo_")) && !Utils.isEmpty(tar.getString("FormNo_")) && !"0".equals(tar.getString("FormNo_"))) {
                        writer.append(String.format("菜单%s，FormNo_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("FormNo_"), tar.getString("FormNo_")));
                        src.setValue("FormNo_", tar.getString("FormNo_"));
                    }
                    if (!src.getString("Name_").equals(tar.getString("Name_"))) {
                        writer.append(String.format("菜单%s，Name_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("Name_"), tar.getString("Name_")));
                        src.setValue("Name_", tar.getString("Name_"));
                    }
                    if (!src.getString("ShortName_").equals(tar.getString("ShortName_"))) {
                        writer.append(String.format("菜单%s，ShortName_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("ShortName_"), tar.getString("ShortName_")));
                        src.setValue("ShortName_", tar.getString("ShortName_"));
                    }
                    if (!src.getString("OrderType_").equals(tar.getString("OrderType_"))) {
                        writer.append(String.format("菜单%s，OrderType_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("OrderType_"), tar.getString("OrderType_")));
                        src.setValue("OrderType_", tar.getString("OrderType_"));
                    }
                    // Hide_ is compared as booleans in both directions, so only a
                    // true-versus-false change is reported and copied.
                    if (src.getBoolean("Hide_") && !tar.getBoolean("Hide_") || !src.getBoolean("Hide_") && tar.getBoolean("Hide_")) {
                        writer.append(String.format("菜单%s，Hide_栏位由%s->%s<br/>", tar.getString("Code_"), src.getBoolean("Hide_"), tar.getBoolean("Hide_")));
                        src.setValue("Hide_", tar.getBoolean("Hide_"));
                    }
                    if (!src.getString("ProcCode_").equals(tar.getString("ProcCode_"))) {
                        writer.append(String.format("菜单%s，ProcCode_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("ProcCode_"), tar.getString("ProcCode_")));
                        src.setValue("ProcCode_", tar.getString("ProcCode_"));
                    }
                    if (!src.getString("Remark_").equals(tar.getString("Remark_"))) {
                        writer.append(String.format("菜单%s，Remark_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("Remark_"), tar.getString("Remark_")));
                        src.setValue("Remark_", tar.getString("Remark_"));
                    }
                    if (!src.getString("Status_").equals(tar.getString("Status_"))) {
                        writer.append(String.format("菜单%s，Status_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("Status_"), tar.getString("Status_")));
                        src.setValue("Status_", tar.getString("Status_"));
                    }
                    // As with permissions, the menu's It_ is reset to its recNo position in the
                    // XML list.
                    if (src.getInt("It_") != tar.dataSet().recNo()) {
                        writer.append(String.format("菜单%s，It_栏位由%s->%s<br/>", tar.getString("Code_"), src.getString("It_"), tar.dataSet().recNo()));
                        src.setValue("It_", tar.dataSet().recNo());
                    }

                    src.dataSet().post();
                }
            }
        });
        return null;
    }

    /**
     * Dispatch of a function id for this form is handed unchanged to the base class's default
     * handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
