package site.obvoro.admin.forms;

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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.RoleMenuBlacklistEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.ProcList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.SysFunctionOpenRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * 加载修改权限
     */
    public IPage load_blacklist() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifySysFunction.js");
        // 应用初始化复选框
        jspPage.addScriptCode(html -> html.println("initCheckEvent('execute_');"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.load_blacklist")) {
            // 获取查询参数
            String userCode = jspPage.getValue(buff, "userCode");
            String roleCode = jspPage.getValue(buff, "roleCode");
            String procCode = jspPage.getValue(buff, "procCode");

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("it", "系统设置");
            header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
            // 把角色功能权限作为子菜单
            header.addLeftMenu(String.format("TFrmSCMAccount.modifySysFunction?userCode=%s", userCode), "修改角色权限");
            header.setPageTitle("角色权限高级设置");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("用户代码：%s", userCode));
            section1.addLine(String.format("用户名称：%s", UserList.getName(userCode)));
            section1.addLine(String.format("角色代码：%s", roleCode));
            section1.addLine(String.format("角色名称：%s", RolesList.getName(roleCode)));
            ServiceSign procSvr;
            DataSet dataSet = new DataSet();
            // ==========================根据单据生成 start===================================
            {
                // 生成单据设置
                procSvr = AdminServices.TAppUserAccesss.downloadByProc.callRemote(new CenterToken(this), DataRow.of("ProcCode_", procCode, "RoleCode_", roleCode));
                if (procSvr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                // 生成单据授权
                String[] sourceFields = new String[]{"Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_", "Print_", "Output_"};
                // These names pair with sourceFields by position, e.g. Execute_ copies to
                // execute_, so both arrays must keep the same order and length.
                String[] targetFields = new String[]{"execute_", "append_", "modify_", "delete_", "final_", "cancel_", "recycle_", "print_", "output_"};
                // The proc row has no menu_code_, so all of its checkboxes render disabled.
                dataSet.append().setValue("module_name_", ProcList.getName(procCode))
                        .setValue("menu_name_", procCode)
                        .copyRecord(procSvr.dataOut().current(), sourceFields, targetFields);
            }
            // ==========================根据单据生成 end===================================

            // ==========================根据权限黑名单生成 begin===================================
            //  生成权限
            ServiceSign svr = AdminServices.SvrRoleMenuBlacklist.searchWithSameProc.callRemote(new CenterToken(this),
                    DataRow.of("role_code_", roleCode, "proc_code_", procCode));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            // 单据授权所在的第一行
            DataRow firstDataRow = dataSet.current();
            dataSet.appendDataSet(svr.dataOut());
            // ==========================根据权限黑名单生成 end===================================

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("权限菜单");
            section2.setHideDocument(true);
            // Row 0 is always the proc row appended above, so the counts cover blacklist rows
            // only. The dataSet always holds at least that one row, so this sublist cannot go out
            // of range.
            List<DataRow> dataMenus = dataSet.records().subList(1, dataSet.records().size());

            // For example, with 10 menus of which 7 have execute_ true, the forbidden count shown
            // is 10 - 7 = 3.
            long execute = dataMenus.stream()
                    .map(dataRow -> dataRow.getBoolean("execute_"))
                    .filter(item -> item).count();
            section2.addLine("权限所有菜单 %s", dataMenus.size());
            section2.addLine("角色可用菜单 %s", execute);
            section2.addLine("角色禁止菜单 %s", dataMenus.size() - execute);

            // 生成表头
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmSCMAccount.save_blacklist");
            form.setId("form");

            DataGrid grid = jspPage.createGrid(form, dataSet);
            new ItField(grid);
            new StringField(grid, "菜单编号", "form_no_", 4).setAlign("center");
            new StringField(grid, "菜单模组", "module_name_", 4).setAlign("center");
            new StringField(grid, "菜单名称", "menu_name_", 8);
            for (String fieldKey : RoleMenuBlacklistEntity.fieldsMap.keySet()) {
                String fieldName = RoleMenuBlacklistEntity.fieldsMap.get(fieldKey);
                // Each column's checkboxes are named after the fieldsMap key and carry menu_code_
                // as their value. save_blacklist reads only the names listed in its targetFields.
                // Browsers do not submit disabled or unchecked boxes.
                StringField touchField = new StringField(grid, fieldName, "checkbox", 3);
                touchField.createText((record, html) -> {
                    html.print("<input type='checkbox' name='%s' value='%s' ",
                            fieldKey, record.getString("menu_code_"));
                    if (record.getBoolean(fieldKey))
                        html.println("checked='checked'");
                    // menu_code_不存在的情况 或者 procCode里的此值为false都不应该可以点击
                    if (!(record.hasValue("menu_code_") && firstDataRow.getBoolean(fieldKey))) {
                        html.println("disabled");
                    }
                    html.println("/>");
                }).setAlign("center");
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared from the buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 保存黑名单
     */
    public IPage save_blacklist() {
        UICustomPage jspPage = new UICustomPage(this);

        // This uses the same buffer key as load_blacklist, so the msg stored here is what
        // load_blacklist shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.load_blacklist")) {
            // 获取查询参数
            String userCode = jspPage.getValue(buff, "userCode");
            String procCode = jspPage.getValue(buff, "procCode");
            // 验证参数
            if (Utils.isEmpty(userCode)) {
                buff.setValue("msg", "用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 把角色更改为diy
            ServiceSign svrUserDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svrUserDiy.isFail()) {
                buff.setValue("msg", "用户自定义角色启用失败");
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 如果角色代号为空就默认用户代号为角色代号
            String roleCode = UserList.build().get(userCode).map(UserInfoEntity::getRoleCode_).orElse(userCode);
            // 查找展示的所有黑名单
            ServiceSign svr = AdminServices.SvrRoleMenuBlacklist.searchWithSameProc.callRemote(new CenterToken(this),
                    DataRow.of("role_code_",
                            roleCode,
                            "proc_code_",
                            procCode));
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 查找数据库中的所有黑名单，再与新的对比，要保存的 业务权限字段应加在该方法
            DataSet dataOut = svr.dataOut();
            // 需要参加业务权限列在此加入数组内
            String[] targetFields = new String[]{"execute_", "append_", "modify_", "delete_", "final_", "cancel_", "recycle_", "print_", "output_"};
            // 查找勾选的的所有业务权限
            DataSet dataIn = new DataSet();
            for (String field : targetFields) {
                // 黑名单数据只存了3列数据 菜单代号 业务权限 角色
                String[] fileds = this.getRequest().getParameterValues(field);
                if (Utils.isEmpty(fileds)) {
                    continue;
                }
                for (String menuCode : fileds) {
                    // 空的不进行加入
                    if (Utils.isEmpty(menuCode)) {
                        continue;
                    }
                    // 如果新的没有此菜单代号进行添加
                    if (!dataIn.locate("menu_code_", menuCode)) {
                        dataIn.append().setValue("menu_code_", menuCode);
                    }
                    dataIn.setValue(field, true);
                }
            }
            // 把原有黑名单的菜单代号也加入
            while (dataOut.fetch()) {
                String menuCode = dataOut.getString("menu_code_");
                if (!dataIn.locate("menu_code_", menuCode)) {
                    dataIn.append().setValue("menu_code_", menuCode);
                }
            }
            // role_code_ is sent once in the head rather than on each row.
            DataRow current = dataIn.head();
            current.setValue("role_code_", roleCode);
            ServiceSign svrSave = AdminServices.SvrRoleMenuBlacklist.save.callRemote(new CenterToken(this), dataIn);
            if (svrSave.isFail()) {
                buff.setValue("msg", svrSave.message());
            } else {
                buff.setValue("msg", "保存成功");
            }
            // The redirect carries the role code derived above, not one taken from the request.
            String url = UrlRecord.builder("TFrmSCMAccount.load_blacklist")
                    .put("roleCode", roleCode)
                    .put("procCode", procCode)
                    .put("userCode", userCode)
                    .build().getUrl();
            return new RedirectPage(this, url);
        }
    }

    /**
     * Field modifiers are compared as whole values, so only a field that is exactly public (1),
     * private (2) or protected (4) is copied. A field with any extra modifier, such as public
     * final (17) or private static (10), is skipped. Package-private fields (0) are skipped too.
     */
    private static void copyToRecord(Object obj, DataRow record) {
        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                if (!field.getName().isEmpty()) {
                    fieldName = field.getName();
                }
                if (field.getModifiers() == 1) {
                    record.setValue(fieldName, field.get(obj));
                } else if (field.getModifiers() == 2 || field.getModifiers() == 4) {
                    field.setAccessible(true);
                    record.setValue(fieldName, field.get(obj));
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private String setTdChecked(DataSet ds, String field, String value) {
        String html;
        // The box is checked only when the field's string value is exactly "true".
        if ("true".equals(ds.getString(field))) {
            html = String.format("<input type='checkbox' name='%s' value='%s' checked='checked'>", field, value);
        } else {
            html = String.format("<input type='checkbox' name='%s' value='%s'>", field, value);
        }
        return html;
    }

    /**
     * Groups are keyed in listGroup's Group_ sort order, and LinkedHashMap keeps that order. A
     * group with no functions still appears with an empty list.
     */
    private Map<String, List<SysFunctionOpenRecord>> buildGroupMenus(DataSet dataSet) {
        Map<String, List<SysFunctionOpenRecord>> items = new LinkedHashMap<>();
        DataSet groupList = AdminServices.TAppSysProc.listGroup.callRemote(new CenterToken(this)).dataOut();
        groupList.setSort(new String[]{"Group_"});
        while (groupList.fetch()) {
            String group = groupList.getString("Group_");
            items.put(group, new ArrayList<>());
        }
        // first() restarts the scan from the first record, whatever the cursor position was
        // before.
        for (dataSet.first(); dataSet.fetch(); ) {
            String group = dataSet.getString("Group_");
            if ("".equals(group)) {
                continue;
            }
            DataRow dataRow = dataSet.current();
            SysFunctionOpenRecord function = new SysFunctionOpenRecord(dataRow);
            // This relies on every non-empty Group_ in dataSet being one of the keys filled above.
            List<SysFunctionOpenRecord> list = items.get(group);
            list.add(function);
        }
        return items;
    }

}
