/*
 * Lists the staff assigned to issue-apply statuses and lets an admin add, edit, delete and
 * batch-toggle those assignments through remote service calls. execute builds a search by
 * responsible department, calls searchMyAuditor and renders a grid with one checkbox column per
 * status from DefaultIssueApplyStatus; that grid's form posts to batchSave. batchSave queries the
 * list again with the buffered search record, then sends checked pairs as in use and previously
 * set but unchecked pairs as stopped, in one batch. appendSet and modify handle single records and
 * redirect back to the list. All actions share a per-user MemoryBuffer named "FrmApplyCheckSet",
 * which carries the search values and a one-shot "msg" shown on the next list view.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each Spring lookup a fresh form instance, so per-request state held by
 * CustomForm is not shared between requests.
 */
@Webform(module = "Task", name = "工作人员设置", group = MenuGroupEnum.基本设置)
@Description("设置工作人员")
@Permission("admin")
@Component
@Scope("prototype")
public class FrmApplyCheckSet extends CustomForm {

    /**
     * Builds the list page; if the search service fails, only the message is shown and no grid is
     * built.
     */
    @Override
    public IPage execute() throws Exception {
        // 设置标题菜单及搜索工具
        UICustomPage page = new UICustomPage(this);

        // 设置标题栏
        UIHeader header = page.getHeader();
        header.setPageTitle("工作人员设置");

        UIFooter footer = page.getFooter();
        // Routes to appendSet on this same form.
        footer.addButton("新增工作人员", "FrmApplyCheckSet.appendSet");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("FrmIssueApply").setName("工作任务管理");

        // The same buffer key is opened by batchSave, appendSet and modify, which is how the
        // search criteria and the result message travel between these requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyCheckSet")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmApplyCheckSet");

            // 责任部门
            new CodeNameField(search, "责任部门", "duty_dept_")
                    .setDialog(DialogConfig.showDepartmentDialog());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // Must run before the service call, because search.current() passed below holds the
            // values readAll has just read.
            search.readAll();

            ServiceSign svr = AdminServices.SvrIssueApply.searchMyAuditor.callRemote(new CenterToken(this),
                    search.current());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();

            // 构建表单，用于保存数据
            UIForm form1 = new UIForm(page.getContent());
            form1.setAction("FrmApplyCheckSet.batchSave");
            // The id is referenced by the Save button's submitForm call further down; renaming one
            // requires renaming the other.
            form1.setId("form2");

            DataGrid grid = page.createGrid(form1, dataOut);
            ItField it = new ItField(grid);
            AbstractField col2 = new StringField(grid, "工作人员", "review_username_", 5).setAlign("center");
            AbstractField col3 = new BooleanField(grid, "是否默认", "default_", 3).setAlign("center");
            // 根据状态列表动态生成表头
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // Each status key becomes a checkbox column named after the key whose value is the
            // row's review_user_, so a post carries, per status, the list of checked staff codes;
            // for example status A checked on rows u1 and u3 posts A=u1&A=u3, which batchSave
            // reads with getParameterValues.
            for (Map.Entry<String, String> issueStatus : issueApplyStatusMap.entrySet()) {
                String key = issueStatus.getKey();
                String val = issueStatus.getValue();
                // The custom text prints a real input element, so the box is submitted with form2
                // instead of being display-only.
                new BooleanField(grid, val, key, 3).createText((record, html) -> {
                    html.print("<input type='checkbox' name='%s' value='%s' %s />", key,
                            record.getString("review_user_"),
                            (record.getBoolean(key) ? "checked" : ""));
                });
            }
            AbstractField col4 = new StringField(grid, "备注", "remark_", 8);
            // The row link opens modify, passing the row's UID_ as the uid parameter.
            AbstractField fd1 = new OperaField(grid).setShortName("");
            fd1.createUrl((record, url) -> {
                url.setSite("FrmApplyCheckSet.modify");
                url.putParam("uid", record.getString("UID_"));
            });
            // The 'save' mode is passed along with the post, but batchSave does not check it.
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form1.getId()));

            // The phone layout places only the index, edit link, staff, default and remark fields;
            // the status checkbox columns are not put on any phone line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fd1);

                grid.addLine().addItem(col2, col3).setTable(true);

                grid.addLine().addItem(col4).setTable(true);
            }

            // Shows a message left by a save, add, modify or delete before its redirect, then
            // clears it so it appears only once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Re-queries with the buffered search criteria so it knows which pairs were on before.
     * Example: u1 had status A on and the post sends only A=u2, giving rows (u2, A, in use) and
     * (u1, A, stopped); pairs already on and still checked are sent again as in use.
     */
    public IPage batchSave() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyCheckSet")) {
            DataSet dataOut = AdminServices.SvrIssueApply.searchMyAuditor.callRemote(new CenterToken(this),
                    buff.getRecord()).dataOut();
            DataSet dataIn = new DataSet();

            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

            for (Map.Entry<String, String> issueStatus : issueApplyStatusMap.entrySet()) {
                String key = issueStatus.getKey();
                String[] values = getRequest().getParameterValues(key);
                // A status with no checked boxes adds nothing here; any pairs it had on are
                // stopped by the loop below.
                if (Utils.isEmpty(values)) {
                    continue;
                }
                // used_ is stored as the UsedEnum ordinal, so reordering that enum changes the
                // stored meaning.
                for (String value : values) {
                    // 遍历选中的数据并进行修改为使用中
                    dataIn.append()
                            .setValue("review_user_", value)
                            .setValue("apply_status_", key)
                            .setValue("used_", UsedEnum.使用中.ordinal());
                }
            }
            // 遍历没有选中的数据设置为已停用
            while (dataOut.fetch()) {
                for (Map.Entry<String, String> issueStatus : issueApplyStatusMap.entrySet()) {
                    String key = issueStatus.getKey();
                    // Only pairs that were on before can be stopped; pairs that were off and
                    // remain unchecked produce no row.
                    if (!dataOut.getBoolean(key)) {
                        continue;
                    }
                    String reviewUser = dataOut.getString("review_user_");
                    // Matching on both fields finds the exact staff/status pair, so a pair that is
                    // still checked is not also added as stopped.
                    if (!dataIn.locate("review_user_;apply_status_", reviewUser, key)) {
                        // 没有选中则停用
                        dataIn.append()
                                .setValue("review_user_", reviewUser)
                                .setValue("apply_status_", key)
                                .setValue("used_", UsedEnum.已停用.ordinal());
                    }
                }
            }

            ServiceSign svr = AdminServices.SvrIssueFlowStatusBatchSave.execute.callRemote(new CenterToken(this), dataIn);
            // On failure the callback stores the service message in the buffer; either way the
            // list shows the outcome after the redirect.
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "保存成功");
            }
        }
        // Redirects by simple class name, which is also this form's web address.
        return new RedirectPage(this).setUrl(FrmApplyCheckSet.class.getSimpleName());
    }

    /**
     * The same address both shows the blank form and handles its post, told apart by the submit
     * value 'append'.
     */
    public IPage appendSet() throws Exception {
        UICustomPage page = new UICustomPage(this);

        // 设置标题
        UIHeader header = page.getHeader();
        header.setPageTitle("增加");

        // 设置工具栏
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("新增需求、方案、测试工作人员");

        // 设置表单项
        UIFormVertical form = page.createForm();
        form.setId("form");
        // Here the buffer is used only to leave the success message for the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyCheckSet")) {
            // 工作人员
            new StringField(form, "工作人员", "review_user_").setShowStar(true).setRequired(true).setReadonly(true)
                    .setDialog("showAuditorDialog", new String[]{"Code_", "Mobile_"});

            // 工作人员账号
            new StringField(form, "人员账号", "Code_").setHidden(true);
            // 手机号码
            new StringField(form, "手机号", "Mobile_").setReadonly(true);

            // 备注
            new StringField(form, "备注", "remark_");

            // default_ travels with the record to applyCheckSet along with staff code, phone and
            // remark.
            new BooleanField(form, "是否默认", "default_", 3);

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // 数据回写并判断数据接收状态
            String submit = form.readAll();
            // A first visit, or any other submit value, just returns the form; only 'append'
            // saves.
            if (!"append".equals(submit)) {
                return page;
            }
            ServiceSign svr = AdminServices.SvrIssueApply.applyCheckSet.callRemote(new CenterToken(this),
                    form.current());
            // On failure the user stays on the form with the entered values and the service
            // message.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            buff.setValue("msg", "新增成功");
            return new RedirectPage(this, "FrmApplyCheckSet");
        }
    }

    /**
     * Handles view, save and delete of one assignment identified by the uid query parameter.
     */
    public IPage modify() throws Exception {
        UICustomPage page = new UICustomPage(this);

        // 设置标题
        UIHeader header = page.getHeader();
        header.setPageTitle("修改工作人员设置");

        // 设置工具栏
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改工作人员");

        String uid = getRequest().getParameter("uid");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyCheckSet")) {
            // 设置表单项
            UIFormVertical form = page.createForm();
            form.setId("form");
            // 工作人员
            new StringField(form, "工作人员", "review_name_").setReadonly(true);
            // 手机号
            new StringField(form, "手机号", "Mobile_").setReadonly(true);
            // 备注
            new StringField(form, "备注", "remark_");
            new BooleanField(form, "是否默认", "default_", 3);
            new StringField(form, "uid", "uid").setHidden(true);
            // The hidden uid field makes the posted form carry the uid back on Save and Delete.
            form.current().setValue("uid", uid);
            // The record is loaded by UID_ on every request, including posts, before readAll reads
            // the submitted values.
            ServiceSign svr = AdminServices.SvrIssueApply.downloadAuditor.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            form.setRecord(svr.dataOut().current());

            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            page.getFooter().addButton("删除", String.format("javascript:submitForm('%s','cancel')", form.getId()));
            String submit = form.readAll();
            // A plain visit shows the loaded record; an unknown submit value falls through to the
            // same page at the end.
            if (submit == null)
                return page;
            if ("modify".equals(submit)) {
                ServiceSign svr1 = AdminServices.SvrIssueApply.modifyAuditor.callRemote(new CenterToken(this),
                        form.current());
                if (svr1.isFail()) {
                    return page.setMessage(svr1.dataOut().message());
                }
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "FrmApplyCheckSet");
            } else if ("cancel".equals(submit)) {
                // The Delete button's 'cancel' mode calls cancelAuditor with the current record.
                ServiceSign svr2 = AdminServices.SvrIssueApply.cancelAuditor.callRemote(new CenterToken(this),
                        form.current());
                if (svr2.isFail()) {
                    return page.setMessage(svr2.dataOut().message());
                }
                buff.setValue("msg", "删除成功");
                return new RedirectPage(this, "FrmApplyCheckSet");
            }
        }
        return page;
    }

    /**
     * Dispatch by funcId is left to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
