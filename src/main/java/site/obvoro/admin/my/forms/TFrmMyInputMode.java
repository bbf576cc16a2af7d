/*
 * Builds the "my preferences" page, where the signed-in user views and saves personal option
 * values. The options include default warehouses, departments, customer, auto-save interval, mail
 * address, process, report staff and several on/off switches. `execute` chooses between two
 * sources: if the request carries a non-empty `opera` parameter, `saveUserOptions` posts every
 * option to the remote user-option service and the page then shows the submitted request values.
 * Otherwise each value is fetched one by one through `getUserOption`. Codes are then resolved to
 * display names through batch caches, and the vertical form is filled in, with plugins able to add
 * their own fields.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.AddPartBySelectSort;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.BEUserDefaultCusCode;
import site.obvoro.common.admin.options.user.BomStaffCode;
import site.obvoro.common.admin.options.user.CancelCollectUserMenu;
import site.obvoro.common.admin.options.user.EnableWorkFlowNext;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.MenuAutoNewWindow;
import site.obvoro.common.admin.options.user.OPDefaultMachineHead;
import site.obvoro.common.admin.options.user.OPDefaultTakeDept;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowUserMenu;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.admin.options.user.UserEmailAddress;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The form is registered as a web page under the "my" module and is gated by the
 * `base.account.update` permission. Prototype scope makes Spring create a new instance each time
 * the bean is requested, so per-request state does not leak between users.
 */
@LastModified(name = "张三", date = "2024-02-23")
@Webform(module = "my", name = "设置我的喜好", group = MenuGroupEnum.基本设置)
@Permission("base.account.update")
@Component
@Scope("prototype")
public class TFrmMyInputMode extends CustomForm {

    /**
     * Produces the whole page in one pass: page chrome, optional save, value loading, name lookup,
     * field building, plugin fields and the save button, in that order.
     */
    @SuppressWarnings("unchecked")
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // Phone clients get a script that hides the toolbar instead of the help section shown to
        // other clients.
        if (this.getClient().isPhone()) {
            jspPage.addScriptCode(html -> {
                html.println("hidePhoneToolBar();");
            });
        } else {
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 操作提示
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption("操作提示");
            section1.addLine("设置我的喜好将会覆盖系统参数设置!");
        }

        // 更多不属于主干的功能：实例化插件
        List<TFrmMyInputMode_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmMyInputMode_executeImpl.class);
        // 事件提交
        String submit = this.getRequest().getParameter("opera");
        // Every variable is reassigned in both branches below, so these empty strings only satisfy
        // definite assignment.
        String localDefaultWHIn = "", localDefaultWHOut = "", lineDepartment = "", salesValueByCusInfo = "",
                bEUserDefaultCusCode = "", tranAutoSave = "", userEmailAddress = "",
                procCode = "", takeDeptCode = "", menuAutoNewWindow = "", selectSort = "",
                staffCode = "", cancelCollectUserMenuCode = "", machineHead = "", workFlowNext = "";
        // 获取工序代码表信息
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 获取客户信息
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The department cache serves two lookups below, the default department and the report
        // take-over department. The person cache likewise serves both the staff list and the
        // machine head.
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<PhrEntity> ph = EntityQuery.findBatch(this, PhrEntity.class);

        // A null or empty `opera` means a plain page load. Any other value means the form was
        // submitted and must be saved first.
        if (submit != null && !"".equals(submit)) {
            // 保存用户选项
            this.saveUserOptions(jspPage);

            // After saving, values are read back from the request rather than from the store, so
            // the page shows what was posted even when the save failed. Each option uses the same
            // key form (bean key or class simple name) here, in `getUserOption` and in
            // `saveUserOptions`, and changing one without the others would break the round trip.
            localDefaultWHIn = this.getParam(Application.getBean(LocalDefaultWHIn.class).getKey());
            localDefaultWHOut = this.getParam(Application.getBean(LocalDefaultWHOut.class).getKey());
            lineDepartment = this.getParam(Application.getBean(LineDepartment.class).getKey());
            salesValueByCusInfo = this.getParam(Application.getBean(SalesValueByCusInfo.class).getKey());
            bEUserDefaultCusCode = this.getParam(Application.getBean(BEUserDefaultCusCode.class).getKey());
            tranAutoSave = this.getParam(Application.getBean(TranAutoSave.class).getKey());
            userEmailAddress = this.getParam(Application.getBean(UserEmailAddress.class).getKey());
            // From here on the option keys are the option classes' simple names rather than a
            // bean's `getKey()`.
            procCode = this.getParam(BAOPDefaultProcCode.class.getSimpleName());
            takeDeptCode = this.getParam(OPDefaultTakeDept.class.getSimpleName());
            menuAutoNewWindow = this.getParam(MenuAutoNewWindow.class.getSimpleName());
            selectSort = this.getParam(AddPartBySelectSort.class.getSimpleName());
            staffCode = this.getParam(BomStaffCode.class.getSimpleName());
            cancelCollectUserMenuCode = this.getParam(CancelCollectUserMenu.class.getSimpleName());
            machineHead = this.getParam(OPDefaultMachineHead.class.getSimpleName());
            workFlowNext = this.getParam(EnableWorkFlowNext.class.getSimpleName());
        } else {
            // Each `getUserOption` call is a separate remote call, so a plain load makes fifteen
            // calls. Any one failing throws `WorkingException` and aborts the page.
            localDefaultWHIn = this.getUserOption(Application.getBean(LocalDefaultWHIn.class).getKey());
            localDefaultWHOut = this.getUserOption(Application.getBean(LocalDefaultWHOut.class).getKey());
            lineDepartment = this.getUserOption(Application.getBean(LineDepartment.class).getKey());
            salesValueByCusInfo = this.getUserOption(Application.getBean(SalesValueByCusInfo.class).getKey());
            bEUserDefaultCusCode = this.getUserOption(Application.getBean(BEUserDefaultCusCode.class).getKey());
            tranAutoSave = this.getUserOption(Application.getBean(TranAutoSave.class).getKey());
            // An empty stored auto-save value falls back to "3", the lowest non-zero entry in the
            // option list built further down. The default applies only on load, not after a
            // submit.
            if ("".equals(tranAutoSave)) {
                tranAutoSave = "3";
            }
            userEmailAddress = this.getUserOption(Application.getBean(UserEmailAddress.class).getKey());
            procCode = this.getUserOption(BAOPDefaultProcCode.class.getSimpleName());
            takeDeptCode = this.getUserOption(OPDefaultTakeDept.class.getSimpleName());
            menuAutoNewWindow = this.getUserOption(MenuAutoNewWindow.class.getSimpleName());
            selectSort = this.getUserOption(AddPartBySelectSort.class.getSimpleName());
            staffCode = this.getUserOption(BomStaffCode.class.getSimpleName());
            cancelCollectUserMenuCode = this.getUserOption(CancelCollectUserMenu.class.getSimpleName());
            machineHead = this.getUserOption(OPDefaultMachineHead.class.getSimpleName());
            workFlowNext = this.getUserOption(EnableWorkFlowNext.class.getSimpleName());
            // An empty stored value for the sign-next switch falls back to "1" on load only.
            if ("".equals(workFlowNext)) {
                workFlowNext = "1";
            }
        }

        // 获取客户简称、工序名称、部门名称及人员名称
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, bEUserDefaultCusCode);
        // Each code is mapped to its display name through the matching batch cache. The code and
        // its name fill the two halves of a code/name field.
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        String deptName = dl.getOrDefault(DeptEntity::getName_, lineDepartment);
        String takeDeptName = dl.getOrDefault(DeptEntity::getName_, takeDeptCode);
        // `staffCode` may hold several comma-separated person codes. Their names are joined in the
        // same order.
        StringBuffer staffName = new StringBuffer();
        if(!Utils.isEmpty(staffCode)){
            String[] staffCodes = staffCode.split(",");
            // All codes except the last get a trailing comma, and the last is appended without
            // one. For example, "E01,E02" gives "Name1," and then "Name2". Codes not present in
            // the person cache are skipped.
            for(int i = 0; i < staffCodes.length - 1; i ++){
                if(ph.get(staffCodes[i]).isPresent()){
                    staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[i])).append(",");
                }
            }
            if(ph.get(staffCodes[staffCodes.length - 1]).isPresent()){
                staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]));
            }
        }
        String machineName = ph.getOrDefault(PhrEntity::getName_, machineHead);

        // The id "modify" is what the save button at the end passes to `submitForm`, so both must
        // stay in step.
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("modify");

        OptionField dfStockFile = new OptionField(search, "默认库存仓别", "LocalDefaultWHIn");
        OptionField dfShipFile = new OptionField(search, "默认发货仓别", "LocalDefaultWHOut");
        // The warehouse list from `getCWCode` ends with an empty entry, so an empty saved value
        // still matches an option. The current value is set only when a listed item equals the
        // loaded code.
        for (String item : this.getCWCode()) {
            dfStockFile.put(item, item);
            if (item.equals(localDefaultWHIn)) {
                dfStockFile.current().setValue(dfStockFile.getField(), item);
            }
            dfShipFile.put(item, item);
            if (item.equals(localDefaultWHOut)) {
                dfShipFile.current().setValue(dfShipFile.getField(), item);
            }
        }
        CodeNameField dfDeptName = new CodeNameField(search, "默认部门", "LineDepartment");
        // The field is read-only and filled from the department dialog. Only the `LineDepartment`
        // code is saved, while `deptName` is for display.
        dfDeptName.setNameField("deptName").setReadonly(true).setDialog("showDepartmentDialog");
        dfDeptName.setPlaceholder("请选择你的默认部门");
        /*设置显示值*/
        dfDeptName.current().setValue(dfDeptName.getField(), lineDepartment);
        dfDeptName.current().setValue(dfDeptName.getNameField(), deptName);

        CodeNameField dfCustomer = new CodeNameField(search, "零售默认客户", "BEUserDefaultCusCode");
        // The customer dialog comes from `DialogConfig`. The code and short name are pre-filled
        // from the loaded value.
        dfCustomer.setNameField("cusName").setReadonly(true).setDialog(DialogConfig.showCusDialog());
        dfCustomer.setPlaceholder("请点击选择获取客户信息");
        /*设置显示值*/
        dfCustomer.current().setValue(dfCustomer.getField(), bEUserDefaultCusCode);
        dfCustomer.current().setValue(dfCustomer.getNameField(), cusName);

        OptionField autoSave = new OptionField(search, "单据自动保存", "TranAutoSave");
        // The options are "0" and then 3 to 59, which gives 58 entries in all. Values 1 and 2 are
        // not offered.
        autoSave.put("0", "0");
        for (int num = 3; num < 60; num++) {
            autoSave.put(String.valueOf(num), String.valueOf(num));
        }
        // On a submit that posted no auto-save value, `tranAutoSave` is "" from `getParam` and no
        // "3" default is applied.
        autoSave.current().setValue(autoSave.getField(), tranAutoSave);
        autoSave.setMark(new UIText().add("单位为秒，0为自动关闭"));

        StringField acceptMail = new StringField(search, "导出文件接收邮箱", "UserEmailAddress");
        // The mail address is written straight onto the form's current row under the field's
        // column.
        search.current().setValue(acceptMail.getField(), userEmailAddress);

        CodeNameField proc = new CodeNameField(search, "领料\\报工默认制程", "BAOPDefaultProcCode");
        // The process field keeps its code in `BAOPDefaultProcCode` and its name in `ProcName`,
        // both filled from the values resolved above.
        proc.setNameField("ProcName").setReadonly(true).setDialog("showBOMProcessDialogDialog");
        proc.current().setValue(proc.getField(), procCode);
        proc.current().setValue(proc.getNameField(), procName);

        CodeNameField takeDept = new CodeNameField(search, "报工默认转至部门", "OPDefaultTakeDept");
        // This field reuses the department dialog but binds its own code column
        // `OPDefaultTakeDept`, so it stays separate from the default department.
        takeDept.setNameField("takeDeptName").setReadonly(true).setDialog("showDepartmentDialog");
        takeDept.setPlaceholder("请选择部门");
        takeDept.current().setValue(takeDept.getField(), takeDeptCode);
        takeDept.current().setValue(takeDept.getNameField(), takeDeptName);

        CodeNameField Staff = new CodeNameField(search, "报工人员", "BomStaffCode");
        Staff.setNameField("staffName").setReadonly(true).setDialog("showWorkers");
        Staff.setPlaceholder("请选择报工人员");
        // The column names are written literally here and must match the
        // `BomStaffCode`/`staffName` pair set on the field just above. `staffName` is the joined
        // name list built earlier.
        search.current().setValue("BomStaffCode", staffCode);
        search.current().setValue("staffName", staffName);

        // No field declared in this method binds these two columns. They are placed on the row
        // before the plugins run.
        search.current().setValue("OPDefaultMachineHead", machineHead);
        search.current().setValue("machineName", machineName);

        // Plugin fields are attached at this point, so they appear after the report fields and
        // before the checkboxes, and they see the row values set so far.
        pluginsList.forEach(plugin -> plugin.execute_attachSearch(search));

        BooleanField useSalesValue = new BooleanField(search, "行使业务助理职责", "SalesValueByCusInfo");
        // The checkbox posts "on" when ticked. The row holds a boolean derived from comparing the
        // loaded text with "on".
        useSalesValue.setValue("on");
        useSalesValue.setMark(new UIText().add("登记业务订单，销售出货等主责业务依客户基本资料"));
        search.current().setValue(useSalesValue.getField(), "on".equals(salesValueByCusInfo));

        // 模组子菜单默认新窗口打开
        BooleanField menuAutoNewTab = new BooleanField(search, "模组子菜单默认新窗口打开", "MenuAutoNewWindow");
        menuAutoNewTab.setValue("on");
        // `menuAutoNewWindow` is never null here, because both `getParam` and `getUserOption`
        // return "" instead of null.
        search.current().setValue(menuAutoNewTab.getField(), menuAutoNewWindow.equals("on"));
        // 勾选商品加入单据时，根据勾选先后进行排序
        BooleanField addPartBySelectSort = new BooleanField(search, "按商品勾选顺序加入单据", "AddPartBySelectSort");
        addPartBySelectSort.setValue("on");
        search.current().setValue(addPartBySelectSort.getField(), selectSort.equals("on"));
        // 取消收藏菜单
        CancelCollectUserMenu cancleCollectUserMenu = Application.getBean(CancelCollectUserMenu.class);
        // The label comes from the option bean's title. The column is the class simple name,
        // matching the save and load keys.
        BooleanField fdCancleCollectUserMenu = new BooleanField(search, cancleCollectUserMenu.getTitle(), CancelCollectUserMenu.class.getSimpleName());
        fdCancleCollectUserMenu.setValue("on");
        search.current().setValue(fdCancleCollectUserMenu.getField(), cancelCollectUserMenuCode.equals("on"));
        // 开启签核下一单功能
        OptionField enableWorkFlowNext = new OptionField(search, "开启签核下一单功能", "EnableWorkFlowNext");
        // The choices are copied from the `WorkFlowNextStatus` enum values, and the row value is
        // the loaded string, "1" by default on load.
        enableWorkFlowNext.copyValues(EnableWorkFlowNext.WorkFlowNextStatus.values());
        search.current().setValue("EnableWorkFlowNext", workFlowNext);

        // The footer button submits the form whose id was set to "modify" above.
        jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
        return jspPage;
    }

    // 插件接口：向搜索栏添加字段
    public interface TFrmMyInputMode_executeImpl extends PluginsImpl {
        /**
         * Called once per plugin with the page's vertical form, so a plugin can add its own fields
         * to it.
         */
        void execute_attachSearch(UIFormVertical search);
    }

    // 保存用户选项
    private void saveUserOptions(UICustomPage jspPage) {
        // The head carries the user code, and each appended record is one option as a
        // `Code_`/`Value_` pair, sixteen records in all. Values come through `getParam`, so a
        // missing or blank parameter is stored as "" and a "1" on the listed switches becomes
        // "on".
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("UserCode", this.getUserCode());
        dataIn.append().setValue("Code_", Application.getBean(SalesValueByCusInfo.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(SalesValueByCusInfo.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(BEUserDefaultCusCode.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(BEUserDefaultCusCode.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(LocalDefaultWHIn.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(LocalDefaultWHIn.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(LocalDefaultWHOut.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(LocalDefaultWHOut.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(TranAutoSave.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(TranAutoSave.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(LineDepartment.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(LineDepartment.class).getKey()));
        // This option is saved from whatever the request carries under its key. No field built in
        // `execute` binds that key.
        dataIn.append().setValue("Code_", Application.getBean(ShowUserMenu.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(ShowUserMenu.class).getKey()));
        dataIn.append().setValue("Code_", Application.getBean(UserEmailAddress.class).getKey())
                .setValue("Value_", this.getParam(Application.getBean(UserEmailAddress.class).getKey()));
        dataIn.append().setValue("Code_", BAOPDefaultProcCode.class.getSimpleName())
                .setValue("Value_", this.getParam(BAOPDefaultProcCode.class.getSimpleName()));
        dataIn.append().setValue("Code_", OPDefaultTakeDept.class.getSimpleName())
                .setValue("Value_", this.getParam(OPDefaultTakeDept.class.getSimpleName()));

        dataIn.append().setValue("Code_", MenuAutoNewWindow.class.getSimpleName())
                .setValue("Value_", this.getParam(MenuAutoNewWindow.class.getSimpleName()));
        dataIn.append().setValue("Code_", AddPartBySelectSort.class.getSimpleName())
                .setValue("Value_", this.getParam(AddPartBySelectSort.class.getSimpleName()));
        dataIn.append().setValue("Code_", BomStaffCode.class.getSimpleName())
                .setValue("Value_", this.getParam(BomStaffCode.class.getSimpleName()));
        dataIn.append().setValue("Code_", CancelCollectUserMenu.class.getSimpleName())
                .setValue("Value_", this.getParam(CancelCollectUserMenu.class.getSimpleName()));
        dataIn.append().setValue("Code_", OPDefaultMachineHead.class.getSimpleName())
                .setValue("Value_", this.getParam(OPDefaultMachineHead.class.getSimpleName()));
        dataIn.append().setValue("Code_", EnableWorkFlowNext.class.getSimpleName())
                .setValue("Value_", this.getParam(EnableWorkFlowNext.class.getSimpleName()));
        // 服务提交
        ServiceSign svr = AdminServices.SvrUserOption.SaveUserOptions
                .callRemote(new CenterToken(this), dataIn);
        // On failure the service's message is shown and the success message is skipped. `execute`
        // still carries on and renders the page.
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        // 提示保存后的提示信息
        jspPage.setMessage("我的喜好设置成功！");
    }

    /**
     * Normalises a request parameter. A missing or whitespace-only value becomes "". A literal "1"
     * becomes "on" for five switch keys only, so a client posting 1 still matches the `"on"`
     * comparisons in `execute`. For example, `MenuAutoNewWindow=1` yields "on". Any other value is
     * returned untrimmed.
     */
    private String getParam(String param) {
        String result = this.getRequest().getParameter(param);
        if (result == null) {
            return "";
        } else if (result.trim().isEmpty()) {
            return "";
        } else if ("1".equals(result)) {
            // 在需要兼容 on 值时需要的操作
            if (Application.getBean(SalesValueByCusInfo.class).getKey().equals(param)
                    || Application.getBean(ShowUserMenu.class).getKey().equals(param)
                    || MenuAutoNewWindow.class.getSimpleName().equals(param)
                    || AddPartBySelectSort.class.getSimpleName().equals(param)
                    || CancelCollectUserMenu.class.getSimpleName().equals(param)) {
                result = "on";
            }
        }
        return result;
    }

    /**
     * Fetches one stored option for the current user from the remote service. A failed call throws
     * with the service message, and an empty result gives "".
     */
    private String getUserOption(String code) throws WorkingException {
        ServiceSign svr = AdminServices.SvrUserOption.getOptionValue
                .callRemote(new CenterToken(this), DataRow.of("UserCode_", this.getUserCode(), "Code_", code));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        return ds.eof() ? "" : ds.getString("Value_");
    }

    /**
     * Lists the warehouse codes from the local stock service and adds a trailing empty entry. For
     * example, rows A and B give [A, B, ""]. When the service fails, the list comes back empty,
     * with no blank entry, so the warehouse dropdowns have no choices.
     */
    private List<String> getCWCode() {
        List<String> items = new ArrayList<String>();
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            return items;
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            items.add(ds.getString("CWCode_"));
        }
        items.add("");
        return items;
    }

    /**
     * Routes a named function call to the base form's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
