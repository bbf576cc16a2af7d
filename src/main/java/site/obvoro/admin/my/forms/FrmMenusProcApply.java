/*
 * Serves an admin web form for listing menu permission requests and reviewing a single request.
 * execute builds a search form whose inputs persist in a per-user MemoryBuffer. It sends them to
 * the remote request search and renders the result either as phone chunks or as a PC grid, where
 * pending rows link to modify. modify loads one request by tbNo and shows the users who already
 * hold the menu. On agree it runs a fixed chain of remote calls, then updates the request and
 * clears the applicant's menu cache. On refuse it requires a remark. Outcomes reach the user
 * through the buffer key "msg" across a redirect back to modify, which shows that message once and
 * then blanks it.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.MenuCacheTool;
import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuProcApplyEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.ColumnGroup;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form is registered in the "it" module and gated by the "base.account.manage" permission;
 * prototype scope makes the Spring container hand out a fresh instance on each lookup.
 */
@Webform(module = "it", name = "菜单权限申请管理", group = MenuGroupEnum.管理模组)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-02")
public class FrmMenusProcApply extends CustomForm {

    /**
     * These are the request parameter names read in step 3 of an approval, where each becomes a
     * boolean on the blacklist row. They are the same nine right columns the list page shows.
     */
    private final static String[] targerFields = new String[]{"execute_", "append_", "modify_", "delete_", "final_",
            "cancel_", "recycle_", "print_", "output_",};

    /**
     * Builds the request list page; the search form and its result rendering share the one buffer
     * opened here.
     */
    public IPage execute() throws Exception {
        final UICustomPage page = new UICustomPage(this);
        page.getToolBar().getSheetHelp().addLine("查询提交的菜单权限申请记录");
        // The buffer is keyed by user code and the class simple name, so this user's search inputs
        // persist between visits. try-with-resources closes it on every return path, including the
        // early return on service failure.
        final MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmMenusProcApply.class.getSimpleName());
        try (buff) {
            // 创建搜索表单
            VuiForm search = new VuiForm(page.getContent());
            // 绑定缓存
            search.buffer(buff);
            // 搜索表单的数据行
            DataRow searchCurrent = new DataRow();
            // A fresh empty row backs the form; the default status and anything read from the
            // buffer or request fill it in the steps below.
            search.dataRow(searchCurrent);
            // 关闭严格检查
            search.strict(false);
            // 定义关键字
            var searchStyle = search.defaultStyle();
            {
                search.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));

                // On phones the status filter starts hidden and the template id is
                // "FrmMenusProcApply_execute_search". On PCs the filter is shown for selection and
                // the id gains a "_pc" suffix.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                // LinkedHashMap keeps insertion order, so the "-1" entry for all statuses comes
                // first, followed by each status keyed by its ordinal as a string (the first
                // constant becomes "0").
                var applyMap = new LinkedHashMap<String, String>();
                applyMap.put("-1", "全部");
                for (var item : MenuProcApplyEntity.ApplyStatusEnum.values()) {
                    applyMap.put(String.valueOf(item.ordinal()), item.name());
                }
                search.addBlock(searchStyle.getString("审核状态", "apply_status_").toMap(applyMap)).display(display);
                // The pending status is put into the row before the buffer and request are read,
                // so it acts only as the starting value of the filter.
                search.dataRow().setValue("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.申请中.ordinal());
            }
            // 读取表单录入
            search.loadConfig(this);
            // Request values for the named submits are read into the search row; the return value
            // is ignored here because the service call below runs on every visit.
            search.readAll(this.getRequest(), "submit", "search");
            // 通过中心服务进行查询
            ServiceSign svr = AdminServices.SvrMenusProcApply.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            // 获取服务中返回的数据
            DataSet dataSet = svr.dataOut();
            // The phone layout stacks several blocks per record, while the PC layout gives each
            // record one grid row.
            if (isPhone()) {
                // 手机专用页面
                {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataSet);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 line1 = new VuiBlock310101(chunk);
                        line1.slot0(style.getIt());
                        // The supplier reads dataSet's current record at call time rather than
                        // capturing a value now, and maps menu_code_ to a display name through
                        // MenuList.
                        line1.slot1(chunkStyle.getCustomString("", "menu_name_",
                                () -> MenuList.getName(dataSet.getString("menu_code_"))));
                        // The operation link carries the request number, so for tb_no_ "X1" it
                        // targets "FrmMenusProcApply.modify?tbNo=X1", the same entry modify reads
                        // its key from.
                        line1.slot2(style.getOpera(
                                () -> String.format("FrmMenusProcApply.modify?tbNo=%s", dataSet.getString("tb_no_"))));
                    }
                    {
                        VuiBlock3201 line2 = new VuiBlock3201(chunk);
                        line2.slot0(style.getString2("申请人员", "app_name_"));
                        line2.slot1(chunkStyle.getCustomString("申请时间", "app_date_",
                                () -> dataSet.getDatetime("app_date_").getDate()));
                        line2.slot2(style.getNumber("审核状态", "apply_status_").toList(MenuProcApplyEntity.ApplyStatusEnum.values()));
                    }
                    {
                        VuiBlock2101 line3 = new VuiBlock2101(chunk);
                        line3.slot0(style.getRowBoolean("执行", "execute_"));
                        line3.slot1(style.getRowBoolean("增加", "append_"));
                    }
                    {
                        VuiBlock2101 line4 = new VuiBlock2101(chunk);
                        line4.slot0(style.getRowBoolean("修改", "modify_"));
                        line4.slot1(style.getRowBoolean("删除", "delete_"));
                    }
                    {
                        VuiBlock2101 line5 = new VuiBlock2101(chunk);
                        line5.slot1(style.getRowBoolean("审核", "final_"));
                    }
                    {
                        VuiBlock2101 line6 = new VuiBlock2101(chunk);
                        line6.slot0(style.getRowBoolean("撤销", "cancel_"));
                        line6.slot1(style.getRowBoolean("作废", "recycle_"));
                    }
                    {
                        VuiBlock2101 line7 = new VuiBlock2101(chunk);
                        line7.slot0(style.getRowBoolean("打印", "print_"));
                        line7.slot1(style.getRowBoolean("导出", "output_"));
                    }
                    {
                        VuiBlock2201 line8 = new VuiBlock2201(chunk);
                        line8.slot0(style.getString2("审核人员", "check_user_"));
                        line8.slot1(style.getString2("审核时间", "check_date_"));
                    }
                    {
                        VuiBlock1101 line9 = new VuiBlock1101(chunk);
                        line9.slot0(style.getRowString2("备注", "remark_"));
                    }
                }
            } else {
                // 电脑专用页面
                {
                    // The PC grid groups the application columns, then shows one narrow column per
                    // right, then the review columns.
                    DataGrid grid = new DataGrid(page.getContent());
                    grid.setDataSet(dataSet);
                    new ItField(grid);
                    { // 申请信息
                        var group1 = new ColumnGroup(grid, "申请信息", 6);
                        // The cell text is rebuilt from menu_code_ for each record instead of
                        // printing menu_name_ directly.
                        new StringField(group1, "菜单", "menu_name_", 6).createText((record, html) -> {
                            html.print(MenuList.getName(record.getString("menu_code_")));
                        });
                        new StringField(group1, "姓名", "app_name_", 6);
                        new DateField(group1, "时间", "app_date_", 6);
                    }
                    {
                        // An empty false text leaves ungranted rights blank, so only requested
                        // rights show a tick.
                        new BooleanField(grid, "执行", "execute_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "增加", "append_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "修改", "modify_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "删除", "delete_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "审核", "final_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "撤销", "cancel_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "作废", "recycle_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "打印", "print_", 2).setBooleanText("✔", "");
                        new BooleanField(grid, "导出", "output_", 2).setBooleanText("✔", "");
                    }
                    { // 审核信息
                        var group2 = new ColumnGroup(grid, "审核信息", 6);
                        new RadioField(group2, "状态", "apply_status_", 6)
                                .add(MenuProcApplyEntity.ApplyStatusEnum.values()).setAlign("center");
                        new StringField(group2, "姓名", "check_name_", 6);
                        new DateField(group2, "时间", "check_date_", 6);
                    }
                    new StringField(grid, "备注", "remark_", 6);
                    OperaField operaField = new OperaField(grid);
                    // Only records still in the pending status get a link to modify, labelled as a
                    // review action. Any other status shows its enum name as plain text and sets
                    // no site.
                    operaField.createUrl((record, url) -> {
                        var status = record.getEnum("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.class);
                        if (status == MenuProcApplyEntity.ApplyStatusEnum.申请中) {
                            url.setSite("FrmMenusProcApply.modify").putParam("tbNo", record.getString("tb_no_"));
                            operaField.setValue("审核");
                        } else
                            operaField.setValue(status.name());
                    });
                }
            }
            return page;
        }
    }

    /**
     * Shows one request for review and handles the agree and refuse submits on that same page.
     */
    public IPage modify() {
        final UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("菜单权限申请审核");
        page.getToolBar().getSheetHelp().addLine("在此界面可以变更提交的菜单权限申请。");
        page.addScriptFile("js/FrmMyMenusProcApply.js");
        // The ".modify" suffix keeps this buffer separate from the list search buffer; it carries
        // tbNo and the one-shot "msg" value.
        final MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmMenusProcApply.class.getSimpleName() + ".modify");
        try (buff) {
            // The redirects below pass no tbNo parameter, so the reloaded page relies on this
            // lookup through buff to find the same request again.
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage("申请单号不能为空");
            }
            // 单据查询
            ServiceSign svrSearch = AdminServices.SvrMenusProcApply.search.callRemote(new CenterToken(this), DataRow.of("tb_no_", tbNo));
            if (svrSearch.isFail(page::setMessage)) {
                return page;
            }
            // 申请人
            DataRow row = svrSearch.dataOut().current();
            String applicant = row.getString("app_user_");
            // 查询菜单
            String menuCode = row.getString("menu_code_");
            MenuList menuList = MenuList.create();
            // The menu record is required later for its module name and its ProcCode_; if the menu
            // code no longer resolves, the page stops with a message.
            Optional<MenuInfoEntity> optional = menuList.get(menuCode);
            if (optional.isEmpty()) {
                return page.setMessage("菜单信息不存在，请联系客服处理");
            }
            MenuInfoEntity menuInfo = optional.get();

            VuiForm search = new VuiForm(page.getContent(), this.getClass(), "modify");
            // The row is bound to the template, so the template can read whether the client is a
            // phone from the _isPhone value alongside the request fields.
            row.setValue("_isPhone", this.getClient().isPhone());
            ((SsrBlock) search.template().get("申请人").get()).option("_app_user_name", UserList.getName(applicant));
            ((SsrBlock) search.template().get("菜单").get()).option("_menu_name", MenuList.getName(menuCode));
            ((SsrBlock) search.template().get("模组").get()).option("_menu_module_name", MenuList.getName(menuInfo.getModule_()));
            search.dataRow(row);
            search.strict(false);
            search.loadConfig(this);
            // The form is read for each of the two submit names; the check is repeated on the next
            // line to tell which of the two it was.
            if (search.readAll(this.getRequest(), "agree") || search.readAll(this.getRequest(), "refuse")) {
                boolean isAgree = search.readAll(this.getRequest(), "agree");
                // Agree always proceeds. Refuse proceeds only with a non-empty remark_; otherwise
                // the else branch posts a hint and the page renders again without saving anything.
                if (isAgree || !Utils.isEmpty(search.dataRow().getString("remark_"))) {
                    // The reviewer, the current time, the request number and the new status are
                    // stamped onto the form row, which is then sent as the update in step 4.
                    DataRow headIn = search.dataRow();
                    headIn.setValue("check_user_", this.getUserCode());
                    headIn.setValue("check_date_", new Datetime());
                    headIn.setValue("tb_no_", tbNo);
                    if (isAgree) {
                        headIn.setValue("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.已同意);
                    } else {
                        headIn.setValue("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.已拒绝);
                    }
                    // The approval steps run in order: switch the applicant to custom permissions,
                    // grant the menu to the role coded as the applicant, then set the per-right
                    // flags. A failure stores its message and redirects before step 4, so the
                    // request record keeps its pending status while earlier successful steps stay
                    // applied.
                    if (isAgree) { // 1-将用户权限修改为自定义权限
                        ServiceSign svrUpdateDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), DataRow.of("UserCode_", applicant));
                        if (svrUpdateDiy.isFail()) {
                            buff.setValue("msg", svrUpdateDiy.message());
                            return new RedirectPage(this, "FrmMenusProcApply.modify");
                        }

                        // 2-赋予角色菜单权限
                        DataRow roleMenuIn = new DataRow();
                        roleMenuIn.setValue("role_code_", applicant);
                        roleMenuIn.setValue("menu_code_", menuCode);
                        ServiceSign svrAgreeRole = AdminServices.SvrUserRolesCorp.agreeRoleMenu.callRemote(new CenterToken(this), roleMenuIn);
                        if (svrAgreeRole.isFail()) {
                            buff.setValue("msg", svrAgreeRole.message());
                            return new RedirectPage(this, "FrmMenusProcApply.modify");
                        }

                        // 3-赋予用户角色下菜单的黑名单
                        DataRow blacklistIn = new DataRow();
                        blacklistIn.setValue("role_code_", applicant);
                        blacklistIn.setValue("menu_code_", menuCode);
                        // Each right is true when its parameter is present and non-empty, and
                        // false when it is missing or blank; for example, with only "print_=on"
                        // submitted, print_ is true and the other eight are false.
                        for (String field : targerFields) {
                            String value = this.getRequest().getParameter(field);
                            blacklistIn.setValue(field, !Utils.isEmpty(value));
                        }

                        ServiceSign svrBlacklist = AdminServices.SvrRoleMenuBlacklist.modify.callRemote(new CenterToken(this), blacklistIn);
                        if (svrBlacklist.isFail(page::setMessage)) {
                            buff.setValue("msg", svrBlacklist.message());
                            return new RedirectPage(this, "FrmMenusProcApply.modify");
                        }
                    }

                    // 4-修改申请单据信息，并清除用户缓存
                    ServiceSign svrModify = AdminServices.SvrMenusProcApply.modify.callRemote(new CenterToken(this), headIn);
                    if (svrModify.isFail(page::setMessage)) {
                        buff.setValue("msg", svrModify.message());
                        return new RedirectPage(this, "FrmMenusProcApply.modify");
                    }

                    // The applicant's menu cache is cleared only after the request update
                    // succeeds, so the next load reflects the new grants.
                    MenuCacheTool.clearUser(applicant);

                    // The outcome text is parked in the buffer and shown once by the redirected
                    // page near the end of this method.
                    buff.setValue("msg", isAgree ? "已同意" : "已拒绝");
                    return new RedirectPage(this, "FrmMenusProcApply.modify");
                } else {
                    page.setMessage("拒绝时请填写备注信息。");
                }
            }
            // 非申请中的单据不能修改
            boolean readOnly = row.getEnum("apply_status_", MenuProcApplyEntity.ApplyStatusEnum.class)
                    != MenuProcApplyEntity.ApplyStatusEnum.申请中;
            if (readOnly) {
                ((SsrBlock) search.template().get("form.begin").get()).option("readOnly", "true");
            } else {
                ((SsrBlock) search.template().get("操作").get()).option("pageRole", "modify");
            }

            // 查询拥有该菜单权限的用户
            ServiceSign svrAccess = AdminServices.TAppUserAccesss.getUserByAccess.callRemote(new CenterToken(this), DataRow.of(
                    "CorpNo_", this.getCorpNo(), "ProcCode_", menuInfo.getProcCode_(), "menuCode_", menuCode));
            if (svrAccess.isFail(page::setMessage)) {
                return page;
            }

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(svrAccess.dataOut());
                SsrBlockStyleDefault style = chunk.defaultStyle();
                {
                    VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    line1.slot0(style.getIt());
                    line1.slot1(style.getString2("用户名", "Name_").hideTitle(true));
                }
                {
                    VuiBlock3201 line2 = new VuiBlock3201(chunk);
                    // Phones show an explicit cross for false, whereas the PC grid below leaves
                    // false cells blank.
                    line2.slot0(style.getBoolean("超级管理员", "SuperUser_").trueText("✔").falseText("×"));
                    line2.slot1(style.getBoolean("增加", "Append_").trueText("✔").falseText("×"));
                    line2.slot2(style.getBoolean("修改", "Modify_").trueText("✔").falseText("×"));
                }
                {
                    VuiBlock3201 line3 = new VuiBlock3201(chunk);
                    line3.slot0(style.getBoolean("删除", "Delete_").trueText("✔").falseText("×"));
                    line3.slot1(style.getBoolean("审核", "Final_").trueText("✔").falseText("×"));
                    line3.slot2(style.getBoolean("撤销", "Cancel_").trueText("✔").falseText("×"));
                }
                {
                    VuiBlock3201 line4 = new VuiBlock3201(chunk);
                    line4.slot0(style.getBoolean("作废", "Recycle_").trueText("✔").falseText("×"));
                    line4.slot1(style.getBoolean("打印", "Print_").trueText("✔").falseText("×"));
                    line4.slot2(style.getBoolean("导出", "Output_").trueText("✔").falseText("×"));
                }
            } else {
                // The PC grid shows the same nine flags as the phone layout and also adds the
                // account code column.
                DataGrid grid = new DataGrid(page.getContent());
                grid.setDataSet(svrAccess.dataOut());
                new ItField(grid);
                new StringField(grid, "帐号", "Code_", 4);
                new StringField(grid, "用户名", "Name_", 6);
                new BooleanField(grid, "超级管理员", "SuperUser_", 4).setBooleanText("✔", "");
                new BooleanField(grid, "增加", "Append_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "修改", "Modify_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "删除", "Delete_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "审核", "Final_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "撤销", "Cancel_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "作废", "Recycle_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "打印", "Print_", 3).setBooleanText("✔", "");
                new BooleanField(grid, "导出", "Output_", 3).setBooleanText("✔", "");
            }

            // A message left by a redirect is shown and then blanked, so reloading the page does
            // not show it again.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * The function id is handed to the parent's default handling unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
