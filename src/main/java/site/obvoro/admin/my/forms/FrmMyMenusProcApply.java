/*
 * Web form through which a user handles their own menu permission requests. execute builds a
 * search form, calls the remote search service and shows the results, as stacked chunk blocks on
 * phones or as a column grid elsewhere. append checks the requested menu code against the cached
 * menu list, prefills a request, submits it to the remote append service and redirects to modify
 * with the new request number. modify loads one request by that number, lets the save or cancel
 * buttons update it through the remote modify service, and locks the form unless the status is
 * still 申请中. Statuses travel between forms and services as enum ordinals.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuProcApplyEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.ColumnGroup;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a web form in module my and guarded by the users permission; prototype scope gives
 * each lookup a fresh instance, so per-request state on the form is not shared.
 */
@Webform(module = "my", name = "系统菜单权限申请列表", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-17")
public class FrmMyMenusProcApply extends CustomForm {

    @Override
    public IPage execute() throws Exception {

        UICustomPage page = new UICustomPage(this);
        page.getToolBar().getSheetHelp().addLine("查询自己提交过的菜单权限申请记录");

        //设置查询表单
        DataRow headIn = new DataRow();
        // Presetting app_user_ to the current user's code restricts the search to the caller's own
        // requests; the hidden field at the next lines keeps it inside the submitted form.
        headIn.setValue("app_user_", getUserCode());
        VuiForm search = new VuiForm(page.getContent());
        search.dataRow(headIn).strict(false);
        SsrFormStyleDefault searchStyle = search.defaultStyle();
        search.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));
        search.templateId(getClass().getSimpleName() + "_execute_search");
        search.addBlock(searchStyle.getHiddenField("创建人员", "app_user_"));
        // The empty key means no status filter; every other key is an enum ordinal as text, so the
        // first status constant is sent as "0" and shown by its name.
        LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
        statusMap.put("", "全部");
        for (Enum<?> item : MenuProcApplyEntity.ApplyStatusEnum.values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
        search.addBlock(searchStyle.getString("审核状态", "apply_status_").toMap(statusMap));
        search.loadConfig(this);
        // The return value is ignored, so the search also runs on first load with only the preset
        // values.
        search.readAll(this.getRequest(), "submit");

        //服务请求
        ServiceSign svr = AdminServices.SvrMenusProcApply.search.callRemote(new CenterToken(this), search.dataRow());
        // On failure the service error becomes the page message and the list is skipped.
        if (svr.isFail(page::setMessage))
            return page;

        //列表展示
        DataSet dataSet = svr.dataOut();
        if (isPhone()) {
            VuiChunk chunk = new VuiChunk(page.getContent());
            chunk.dataSet(dataSet);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
            VuiBlock310101 line1 = new VuiBlock310101(chunk);
            line1.slot0(style.getIt()); //序号
            // The menu name is looked up from menu_code_ in the menu cache, reading the dataset's
            // current record at render time rather than a stored name.
            line1.slot1(style2.getCustomString("", "menu_name_", () -> MenuList.getName(dataSet.getString("menu_code_"))));//菜单
            // Each row links to the modify page with its request number tb_no_ as tbNo.
            line1.slot2(style.getOpera(() -> String.format("FrmMyMenusProcApply.modify?tbNo=%s", dataSet.getString("tb_no_")))); //操作

            VuiBlock2201 line2 = new VuiBlock2201(chunk);
            line2.slot0(style2.getCustomString("申请时间", "app_date_", () -> dataSet.getDatetime("app_date_").getDate())); //申请时间
            line2.slot1(style.getNumber("审核状态", "apply_status_").toList(MenuProcApplyEntity.ApplyStatusEnum.values())); //审核状态

            VuiBlock2101 line3 = new VuiBlock2101(chunk);
            line3.slot0(style.getRowBoolean("执行", "execute_"));
            line3.slot1(style.getRowBoolean("增加", "append_"));

            VuiBlock2101 line4 = new VuiBlock2101(chunk);
            line4.slot0(style.getRowBoolean("修改", "modify_"));
            line4.slot1(style.getRowBoolean("删除", "delete_"));

            // Only the audit flag sits on this line; its first slot is left empty.
            VuiBlock2101 line5 = new VuiBlock2101(chunk);
            line5.slot1(style.getRowBoolean("审核", "final_"));

            VuiBlock2101 line6 = new VuiBlock2101(chunk);
            line6.slot0(style.getRowBoolean("撤销", "cancel_"));
            line6.slot1(style.getRowBoolean("作废", "recycle_"));

            VuiBlock2101 line7 = new VuiBlock2101(chunk);
            line7.slot0(style.getRowBoolean("打印", "print_"));
            line7.slot1(style.getRowBoolean("导出", "output_"));
            
            VuiBlock2201 line8 = new VuiBlock2201(chunk);
            line8.slot0(style.getString2("审核人员", "check_user_"));
            line8.slot1(style.getString2("审核时间", "check_date_"));

            VuiBlock1101 line9 = new VuiBlock1101(chunk);
            line9.slot0(style.getRowString2("备注", "remark_"));
        } else {
            DataGrid dataGrid = new DataGrid(page.getContent());
            dataGrid.setDataSet(dataSet);
            new ItField(dataGrid);
            ColumnGroup group = new ColumnGroup(dataGrid, "申请信息", 6);
            // As on phones, the grid shows the cached menu name for menu_code_ instead of the
            // menu_name_ value.
            new StringField(group, "菜单", "menu_name_", 6).createText(
                    (dataRow, html) -> html.print(MenuList.getName(dataRow.getString("menu_code_")))
            );
            new DateField(group, "时间", "app_date_", 6);

            // True flags render as a check mark and false ones as blank.
            new BooleanField(dataGrid, "执行", "execute_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "变更", "append_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "修改", "modify_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "删除", "delete_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "审核", "final_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "撤销", "cancel_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "作废", "recycle_", 2).setBooleanText("✔", "");

            new BooleanField(dataGrid, "打印", "print_", 2).setBooleanText("✔", "");
            new BooleanField(dataGrid, "导出", "output_", 2).setBooleanText("✔", "");

            ColumnGroup group2 = new ColumnGroup(dataGrid, "审核信息", 6);
            // The radio field turns the stored status value into the matching enum name.
            new RadioField(group2, "状态", "apply_status_", 6).add(MenuProcApplyEntity.ApplyStatusEnum.values()).setAlign("center");
            new StringField(group2, "姓名", "check_name_", 6);
            new DateField(group2, "时间", "check_date_", 6);

            new StringField(dataGrid, "备注", "remark_", 6);


            // The operation column opens modify for the row's request number.
            new OperaField(dataGrid).createUrl((dataRow, uiUrl) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMyMenusProcApply.modify");
                url.putParam("tbNo", dataRow.getString("tb_no_"));
                uiUrl.setHref(url.getUrl());
            });
        }

        return page;
    }

    /**
     * Shows a prefilled request form for the menuCode parameter and, on submit, files the request.
     */
    public IPage append() {
        //设置页面头部
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("系统菜单权限申请");
        page.getToolBar().getSheetHelp().addLine("在此界面向管理员提交菜单权限申请。");

        //校验当前申请的菜单是否存在于系统
        String menuCode = this.getRequest().getParameter("menuCode");
        MenuList menuList = MenuList.create();
        Optional<MenuInfoEntity> menu = menuList.get(menuCode);
        // A missing or unknown menu code stops here with a message and no form.
        if (menu.isEmpty())
            return page.setMessage("当前申请的菜单不存在于系统！");

        //设置表单数据
        DataRow row = new DataRow();
        row.setValue("menu_code_", menuCode);
        row.setValue("menu_name_", menu.get().getName_()); //菜单
        row.setValue("proc_code_", menu.get().getProcCode_()); //功能代码
        // Every right except execute_ starts as true; execute_ is left unset.
        row.setValue("append_", true);
        row.setValue("modify_", true);
        row.setValue("delete_", true);
        row.setValue("final_", true);
        row.setValue("cancel_", true);
        row.setValue("recycle_", true);
        row.setValue("print_", true);
        row.setValue("output_", true);
        // _isPhone is handed to the form template so it can pick its layout.
        row.setValue("_isPhone", this.getClient().isPhone());

        // The form template with id form is shared with modify; marking the 操作 block with pageRole
        // append distinguishes the two pages, and get() on the Optional throws if the block is
        // absent.
        VuiForm ssrForm = new VuiForm(page.getContent(), getClass(), "form");
        ((SsrBlock) ssrForm.template().get("操作").get()).option("pageRole", "append");
        ssrForm.dataRow(row).strict(false);
        ssrForm.loadConfig(this);
        // Only when the request carries submit is the form data sent to the remote append service.
        if (ssrForm.readAll(this.getRequest(), "submit")) {
            //提交申请
            DataRow headIn = ssrForm.dataRow();
            ServiceSign svr = AdminServices.SvrMenusProcApply.append.callRemote(new CenterToken(this), headIn);
            if (svr.isFail(page::setMessage))
                return page;

            DataSet dataSet = svr.dataOut();
            // The message is stored under the createTBNo buffer keyed by the modify page and
            // written when the try block closes; modify reads and clears it, so it shows once
            // after the redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.createTBNo, "FrmMyMenusProcApply.modify")) {
                buff.setValue("message", "菜单权限申请成功，请耐心等待复核结果。");
            }
            // The redirect carries the new request number returned by the service.
            return new RedirectPage(this, "FrmMyMenusProcApply.modify")
                    .put("tbNo", dataSet.getString("tb_no_"));
        }

        return page;
    }

    /**
     * Displays one request and applies save or cancel actions to it.
     */
    public IPage modify() {
        //设置页面头部
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("系统菜单权限申请内容");
        page.getToolBar().getSheetHelp().addLine("管理员未审核之前，可以变更提交的菜单权限申请。");

        //获取菜单申请号
        String tbNo = this.getRequest().getParameter("tbNo");
        // Without a request number nothing can be loaded.
        if (Utils.isEmpty(tbNo))
            return page.setMessage("申请单号不能为空");

        // Shows the message left by append once, then blanks it so a reload does not repeat it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.createTBNo, "FrmMyMenusProcApply.modify")) {
            String message = buff.getString("message");
            if (!Utils.isEmpty(message)) {
                buff.setValue("message", "");
                page.setMessage(message);
            }
        }

        //读取菜单申请内容
        ServiceSign svr = AdminServices.SvrMenusProcApply.search.callRemote(new CenterToken(this), DataRow.of("tb_no_", tbNo));
        if (svr.isFail(page::setMessage))
            return page;

        DataRow row = svr.dataOut().current();
        row.setValue("_isPhone", this.getClient().isPhone());

        VuiForm ssrForm = new VuiForm(page.getContent(), getClass(), "form");
        ((SsrBlock) ssrForm.template().get("菜单名称").get()).option("menu_name_", MenuList.getName(row.getString("menu_code_")));
        ssrForm.dataRow(row).strict(false);
        ssrForm.loadConfig(this);
        // Because of short-circuiting, a save request skips the cancel check here; the cancel
        // check at the next branch decides the message and status.
        if (ssrForm.readAll(getRequest(), "save") || ssrForm.readAll(getRequest(), "cancel")) {
            DataRow headIn = ssrForm.dataRow();
            //更新数据库
            String message = "菜单权限申请修改成功。";
            if (ssrForm.readAll(getRequest(), "cancel")) {
                // Cancelling is a modify call with the status forced to 已撤销, so both buttons go
                // through the same service.
                headIn.setValue("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.已撤销);
                message = "菜单权限申请已撤销。";
            }
            ServiceSign svr2 = AdminServices.SvrMenusProcApply.modify.callRemote(new CenterToken(this), headIn);
            if (svr2.isFail(page::setMessage))
                return page;

            // The record returned by the service replaces the loaded one, so the page shows the
            // stored state after the update.
            row = svr2.dataOut().current();
            page.setMessage(message);
        }
        // Set again because the row may have been replaced by the service result, which lacks this
        // flag.
        row.setValue("_isPhone", this.getClient().isPhone());
        ssrForm.dataRow(row);

        MenuProcApplyEntity.ApplyStatusEnum applyStatus = row.getEnum("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.class);
        // Any status other than 申请中 makes the request read-only.
        boolean readOnly = applyStatus != MenuProcApplyEntity.ApplyStatusEnum.申请中;
        //设置菜单申请状态
        ((SsrBlock) ssrForm.template().get("申请状态").get()).toMap(Map.of(
                "_applyStatusName", applyStatus.name(),
                "_applyStatus", String.valueOf(applyStatus.ordinal())
        ));

        //检验申请状态，非申请中则只读
        if (readOnly)
            ((SsrBlock) ssrForm.template().get("form.begin").get()).option("readOnly", "true");
        else
            ((SsrBlock) ssrForm.template().get("操作").get()).option("pageRole", "modify");

        return page;
    }

    /**
     * Dispatches function ids through the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
