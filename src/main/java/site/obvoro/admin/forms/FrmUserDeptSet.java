/*
 * Shows which departments a user account is linked to as a checkbox grid and saves the checked
 * set. execute loads the link rows through the PDM service for the userCode. The grid sits inside
 * form2, which posts the checked LinkDeptCode_ values plus a hidden userCode to saveSelect.
 * saveSelect builds a dataset for the save service, records the outcome as a one-shot message in
 * the per-user buffer, and redirects to execute, which shows that message and clears it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "李明", date = "2024-01-03")
@Webform(module = "it", name = "挂靠部门设置", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class FrmUserDeptSet extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();
        {//标题
            header.setPageTitle("挂靠部门设置");
        }
        {//操作说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("挂靠部门设置");
            section.addLine("设置用户账号挂靠的部门");
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2')");
        // userCode is written back to the buffer so that the redirect from saveSelect, which
        // passes no parameters, reopens the same account.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserDeptSet.class.getSimpleName())) {

            String userCode = jspPage.getValue(buff, "userCode");
            buff.setValue("userCode", userCode);
            header.addLeftMenu("TFrmSCMAccount.modifyData?code=" + userCode, "账号权限管理");
            jspPage.addScriptCode(html -> {
                html.println("blockCheck();");
            });

            ServiceSign svr = PdmServices.SvrUserDeptSet.downloadPermission.callLocal(this,
                    DataRow.of("UserCode_", userCode));
            // On failure the message is taken from the service's output dataset.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The account must exist in the user cache, and its code and name fill the read-only
            // search header.
            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(userCode);
            if (userOpt.isEmpty()) {
                jspPage.setMessage(String.format("%s 用户代码不存在", userCode));
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmUserDeptSet.saveSelect");
            // The hidden field carries the account to saveSelect, which reads it from the request
            // rather than from the buffer.
            form.addHidden("userCode", userCode);
            DataGrid grid = jspPage.createGrid(form, dataOut);
            UIFormSearch search = jspPage.createSearch();
            new StringField(search, "用户姓名", "Name_", 4).setReadonly(true);
            new StringField(search, "用户账号", "Code_", 4).setReadonly(true);
            search.setRecord(new DataRow().setValue("Code_", userOpt.get().getCode_()).setValue("Name_", userOpt.get().getName_()));
            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((e, html) -> {
                // Each checkbox value is the linked department code, and all checkboxes share the
                // name checkBoxName, which saveSelect reads and the footer's check-all targets.
                // Only the exact string true in Status_ marks a box as checked.
                html.print("<input type=\"checkBox\"name=\"checkBoxName\"value=\"%s\"", e.getString("LinkDeptCode_"));
                if ("true".equals(e.getString("Status_"))) {
                    html.println("checked='checked'");
                }
                html.print("/>");
            });
            StringField col2 = new StringField(grid, "部门名称", "DeptName_", 4);
            col2.setShortName("");
            StringField col3 = new StringField(grid, "部门备注", "Remark_", 7);
            // On phones the grid uses two lines per record: the checkbox, the it field and the
            // department name first, then the remark as a table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col3).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Collects the checked department codes and saves them for the posted userCode; checking D1
     * and D3, for example, gives two rows with LinkDeptCode_ D1 and D3. With no box checked the
     * request has no checkBoxName values. The one-element empty array and the emptiness check then
     * leave the dataset without rows, so only the head's UserCode_ is sent.
     */
    public IPage saveSelect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserDeptSet.class.getSimpleName())) {
            String[] empty = {""};
            String[] items = getRequest().getParameterValues("checkBoxName") == null ? empty : getRequest().getParameterValues("checkBoxName");
            DataSet dataSet = new DataSet();
            for (String userCode : items) {
                if (!Utils.isEmpty(userCode)) {
                    dataSet.append();
                    dataSet.setValue("LinkDeptCode_", userCode);
                }
            }
            dataSet.head().setValue("UserCode_", getRequest().getParameter("userCode"));
            ServiceSign svr = PdmServices.SvrUserDeptSet.saveSelect.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "保存成功");
            }
            // Both outcomes redirect to the list, where the stored message is displayed once.
            return new RedirectPage(this, "FrmUserDeptSet");
        }
    }

    /**
     * Delegates to the base form's callDefault.
     */
    @Override
    public String _call(String functionId) throws Exception {
        return callDefault(functionId);
    }

}
