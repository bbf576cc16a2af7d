/*
 * Shows issue requests awaiting scheme audit in a checkbox grid and lets the user approve or
 * reject the ticked ones in one batch. execute builds a search form, queries the issue service
 * with status_ 3 and check 2 added to the user's criteria, and renders the rows inside a form that
 * posts to auditAll. auditAll calls the audit service with status_ 2 once per ticked apply number,
 * stores a result message in a per-user memory buffer and redirects back. execute shows that
 * message once and clears it.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * 方案审核
 */
@LastModified(name = "李明", date = "2024-01-04")
@Deprecated
@Webform(module = "Task", name = "工单方案审核", group = MenuGroupEnum.日常操作)
@Description("审核工单方案")
@Permission("users")
@Component
@Scope("prototype")
public class FrmSchemeAudit extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/applyAudit.js");
        page.addCssFile("css/FrmIssueApplyModify.css");

        UIFooter footer = page.getFooter();
        // The check-all target must equal the checkbox name printed in the grid and read by
        // auditAll; changing one of them breaks select-all or the batch submit.
        footer.setCheckAllTargetId("checkboxName");

        // 批注
        new UIText(footer.getOperation()).setText("&nbsp;审批意见：");
        // This remark input lives in the footer's operation area, while auditAll reads the hidden
        // remark field of the grid form.
        new UIInputText().setId("checkRemark").setOwner(footer.getOperation());

        // 一键：通过
        footer.addButton("通过", "javascript:agreeAll()");
        // 一键：拒绝
        footer.addButton("拒绝", "javascript:disAgreeAll();");

        // The key is the user code plus this form's name, matching auditAll's buffer, so its
        // message survives the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSchemeAudit")) {
            page.addScriptCode(html -> html.println("blockCheck();"));
            // 查询条件
            var search = page.createSearch(buff);
            search.setAction("FrmSchemeAudit");
            var fdTbNo = new StringField(search, "工单号", "apply_no_");
            fdTbNo.setAutofocus(true);
            var fdDateFrom = new DateField(search, "起始日期", "date_from_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Both dates default to today before readAll, so a date read from the submitted search
            // replaces the default.
            search.current().setValue(fdDateFrom.getField(), new FastDate());

            var fdDateTo = new DateField(search, "截止日期", "date_to_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 调用服务根据条件查询数据
            ServiceSign svr = AdminServices.SvrIssueApply.search.callRemote(new CenterToken(this),
                    search.current().setValue("date_field_", "create_date_")
                            .setValue("status_", 3).setValue("check", 2));
            // The search row is sent with date_field_ create_date_, status_ 3 and check 2 added,
            // and these values are also written into the search record. On failure only the
            // service message is shown and no grid is built.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            // Submitting posts to auditAll of this class through _call.
            form.setAction("FrmSchemeAudit.auditAll");

            // These start empty, and auditAll takes whatever they hold at submit time.
            form.addHidden("isAgree", "");
            form.addHidden("remark", "");

            // 使用数据表格显示数据
            DataGrid grid = new DataGrid(form).setDataSet(dataOut);

            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            // Every checkbox shares one name and carries its row's apply_no_, so the request holds
            // one value per ticked row.
            select.createText((ds, html) -> {
                html.print("""
                        <input type="checkbox" name="checkboxName" value="%s" style="width: max-content;height: max-content;"/>""", ds.getString("apply_no_"));
            });
            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "工单号", "apply_no_", 4).setAlign("center");
            col1.createUrl((dataRow, href) -> {
                href.setSite("FrmIssueApply.modify");
                href.putParam("applyNo", dataRow.getString("apply_no_"));
                href.setTarget("_blank");
            });

            AbstractField col7 = new StringField(grid, "申请日期", "apply_date_", 4).setAlign("center")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            AbstractField col2 = new OptionField(grid, "项目", "project_", 3).setAlign("center");
            col2.createText((ds, html) -> {
                // Only the exact value "DT" gets the first label; every other project_ gets the
                // second.
                html.print("DT".equals(ds.getString("project_")) ? "地藤管家" : "呈链");
            });

            StringField col3 = new StringField(grid, "标题", "title_", 27);

            AbstractField col5 = new StringField(grid, "工单状态", "status_", 4).setAlign("center");
            // Fixed text is printed whatever the row's status_ holds.
            col5.createText((ds, html) -> html.print("待复核"));

            // 备注
            AbstractField col8 = new StringField(grid, "备注", "remark_", 8).setAlign("center");

            // 移动端展示顺序
            if (getClient().isPhone()) {
                // 第一行{序号、选择、单号}
                grid.addLine().addItem(it, select, col1);
                // 第二行{日期、项目}
                grid.addLine().addItem(col7, col2).setTable(true);
                // 第三行{标题}
                grid.addLine().addItem(col3).setTable(true);
                // 第四行{状态}
                grid.addLine().addItem(col5).setTable(true);
                // 第五行{备注}
                grid.addLine().addItem(col8).setTable(true);
            }

            // The message written by auditAll is shown, then blanked so it appears only once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage auditAll() throws DataValidateException, WorkingException, ServiceExecuteException {
        String[] applyNos = getRequest().getParameterValues("checkboxName");
        String isAgree = getRequest().getParameter("isAgree");
        String remark = getRequest().getParameter("remark");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSchemeAudit")) {
            for (String applyno : applyNos) {
                // status_ 2 is sent as the audit stage, with the same isAgree and remark on every
                // call.
                ServiceSign svr = AdminServices.SvrIssueApply.audit.callRemote(new CenterToken(this), DataRow.of("apply_no_", applyno, "status_", 2, "isAgree_", isAgree, "reason_", remark));
                // The first failure stores the service message and ends the loop; earlier numbers
                // stay audited and later ones are never sent.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, FrmSchemeAudit.class.getSimpleName());
                }
            }
            // Reached only when every call succeeded.
            buff.setValue("msg", "操作成功！");
            return new RedirectPage(this, FrmSchemeAudit.class.getSimpleName());
        }
    }

    /**
     * 按函数名调用默认处理
     *
     * @param funcCode 内部函数名
     */
    @Override
    public String _call(String funcCode) throws Exception {
        // Delegates to the default dispatch, which runs the method named by funcCode, such as
        // auditAll.
        return super.callDefault(funcCode);
    }

}
