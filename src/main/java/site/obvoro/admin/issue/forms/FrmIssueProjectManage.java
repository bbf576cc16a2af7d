/*
 * Runs the project definition admin screen. It has a list page where each project's optional
 * status flags are toggled by checkbox and saved in bulk, plus add and edit pages for single
 * projects. execute searches projects through the remote SvrIssueProject service and draws the
 * rows as a phone table or a desktop grid. When the post carries the submit parameter, it rebuilds
 * the flags from the posted checkboxes and sends the whole dataset back. append and modify save
 * through the same service, then put a success message in a per-user MemoryBuffer before
 * redirecting, so the target page shows it once and clears it.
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UITable;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UITr;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueProjectEntity;
import site.obvoro.common.core.BufferType;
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
 * Access requires the issue.admin.manage permission; prototype scope makes the container create a
 * new instance on each lookup instead of sharing one.
 */
@Description("维护工单和任务管理项目")
@Component
@Webform(module = "Task", name = "项目定义设置", group = MenuGroupEnum.基本设置)
@Permission("issue.admin.manage")
@Scope("prototype")
public class FrmIssueProjectManage extends CustomForm {

    /**
     * Builds the list page, and on a post that includes the submit button also saves the flags. A
     * failed save returns this page with the service message; a successful one redirects back to
     * this same entry point.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueProjectManage.js");
        page.addScriptCode(h -> {
            // Relies on initTdEvent being defined by the FrmIssueProjectManage.js file added just
            // above.
            h.print("initTdEvent();");
        });

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询条件可同时根据项目名称、项目状态进行查询");

        // The buffer is keyed by user and this form's name. append writes its success message
        // under the same key, so that message appears here after its redirect. try-with-resources
        // closes the buffer on every return path below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueProjectManage")) {
            UIFormHorizontal searchForm = page.createSearch(buff);
            //项目名称
            new StringField(searchForm, "项目名称", "search_name_")
                    .setPlaceholder("请输入项目名称").setAutofocus(true);
            //项目状态
            new OptionField(searchForm, "项目状态", "search_status_")
                    .put("", "全部").copyValues(UsedEnum.values());
            new ButtonField(searchForm.getButtons(), "查询", "opera", "search");

            // readAll fills the form's current row from the request; choosing 全部 sends an empty
            // search_status_ to the service.
            searchForm.readAll();

            // The whole current search row, holding search_name_ and search_status_, is the
            // service input.
            ServiceSign svr = AdminServices.SvrIssueProject.search.callRemote(new CenterToken(this),
                    searchForm.current());
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            // Rows are sorted by sort_, so both layouts list projects in that order.
            DataSet dataOut = svr.dataOut().setSort(new String[]{"sort_"});
            //按钮
            UIForm form = new UIForm(page.getContent());
            // A post that includes this button's name makes getParameter("submit") non-null, which
            // triggers the save block further down.
            new UIButton(form).setName("submit").setValue("submit").setCssClass("projectManageSave");

            //处理展示数据
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

            //手机显示详情
            if (getClient().isPhone()) {
                // Phone layout: each project gets a header row with its name spanning 10 cells,
                // then rows of label and checkbox cell pairs.
                UITable table = new UITable(form);
                String code;
                for (dataOut.first(); dataOut.fetch(); ) {
                    code = dataOut.getString("code_");
                    //项目名称
                    UITr authName = new UITr(table);
                    authName.setCssClass("authName");
                    UITd uiTd = new UITd(authName).setColspan(10);
                    uiTd.setText(String.format("项目名称：%s", dataOut.getString("name_")));
                    UITr line1 = new UITr(table);
                    new UITd(line1).setText(issueApplyStatusMap.get("0"));
                    // Flags 0, 3 and 6 are drawn disabled, and browsers leave disabled inputs out
                    // of a post, so the save block never changes them; here their checked state
                    // still follows the row data.
                    String input1 = setTdChecked(dataOut, "status_0_", code, true);
                    new UITd(line1).setText(input1);
                    new UITd(line1).setText(issueApplyStatusMap.get("1"));
                    String input2 = setTdChecked(dataOut, "status_1_", code, false);
                    new UITd(line1).setText(input2);
                    new UITd(line1).setText(issueApplyStatusMap.get("2"));
                    String input3 = setTdChecked(dataOut, "status_2_", code, false);
                    new UITd(line1).setText(input3);
                    new UITd(line1).setText(issueApplyStatusMap.get("3"));
                    String input4 = setTdChecked(dataOut, "status_3_", code, true);
                    new UITd(line1).setText(input4);
                    UITr line2 = new UITr(table);
                    new UITd(line2).setText(issueApplyStatusMap.get("4"));
                    String input5 = setTdChecked(dataOut, "status_4_", code, false);
                    new UITd(line2).setText(input5);
                    new UITd(line2).setText(issueApplyStatusMap.get("5"));
                    String input6 = setTdChecked(dataOut, "status_5_", code, false);
                    new UITd(line2).setText(input6);
                    String input7 = setTdChecked(dataOut, "status_6_", code, true);
                    new UITd(line1).setText(issueApplyStatusMap.get("6"));
                    new UITd(line1).setText(input7);
                    new UITd(line2).setText(issueApplyStatusMap.get("7"));
                    String input8 = setTdChecked(dataOut, "status_7_", code, false);
                    new UITd(line2).setText(input8);
                }
            } else {
                //电脑端显示详情
                if (!dataOut.eof()) {
                    DataGrid grid = page.createGrid(form, dataOut);

                    new ItField(grid);
                    //项目名称
                    new StringField(grid, "项目名称", "name_", 4);
                    // 各状态的勾选列，带 disabled 的为固定勾选
                    AbstractField execute = new StringField(grid, issueApplyStatusMap.get("0"), "name_", 4).setAlign("center");
                    execute.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_0_' value='%s' checked='checked' disabled />", row.getString("code_"));
                    });
                    AbstractField append = new StringField(grid, issueApplyStatusMap.get("1"), "name_", 4).setAlign("center");
                    append.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_1_' value='%s' ", row.getString("code_"));
                        // A flag counts as set only when its string is exactly "true"; any other
                        // value, empty included, leaves the box unchecked.
                        if ("true".equals(row.getString("status_1_"))) {
                            html.println("checked='checked'");
                        }
                        html.println("/>");
                    });

                    AbstractField modify = new StringField(grid, issueApplyStatusMap.get("2"), "name_", 4).setAlign("center");
                    modify.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_2_' value='%s' ", row.getString("code_"));
                        if ("true".equals(row.getString("status_2_"))) {
                            html.println("checked='checked'");
                        }
                        html.println("/>");
                    });

                    AbstractField delete = new StringField(grid, issueApplyStatusMap.get("3"), "name_", 4).setAlign("center");
                    delete.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_3_' value='%s'  checked='checked' disabled />", row.getString("code_"));
                    });
                    AbstractField fnl = new StringField(grid, issueApplyStatusMap.get("4"), "name_", 4).setAlign("center");
                    fnl.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_4_' value='%s' ", row.getString("code_"));
                        if ("true".equals(row.getString("status_4_"))) {
                            html.println("checked='checked'");
                        }
                        html.println("/>");
                    });

                    AbstractField cancel = new StringField(grid, issueApplyStatusMap.get("5"), "name_", 4).setAlign("center");
                    cancel.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_5_' value='%s' ", row.getString("code_"));
                        if ("true".equals(row.getString("status_5_"))) {
                            html.println("checked='checked'");
                        }
                        html.println("/>");
                    });

                    AbstractField recycle = new StringField(grid, issueApplyStatusMap.get("6"), "name_", 4).setAlign("center");
                    recycle.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_6_' value='%s' checked='checked' disabled />", row.getString("code_"));
                    });


                    AbstractField print = new StringField(grid, issueApplyStatusMap.get("7"), "name_", 4).setAlign("center");
                    print.createText((row, html) -> {
                        html.print("<input type='checkbox' name='status_7_' value='%s' ", row.getString("code_"));
                        if ("true".equals(row.getString("status_7_"))) {
                            html.println("checked='checked'");
                        }
                        html.println("/>");
                    });

                    //内容
                    OperaField operaField = new OperaField(grid);
                    operaField.setWidth(4);
                    operaField.setAlign("center");
                    operaField.setValue("内容");
                    // Each row links to modify, passing the project's code_ as the code parameter.
                    operaField.createUrl((row, url) -> url.setSite("FrmIssueProjectManage.modify").putParam("code", row.getString("code_")));
                }

            }

            if (getRequest().getParameter("submit") != null) {
                // With no rows nothing is saved, even if checkboxes were posted.
                if (!dataOut.eof()) {
                    // Every optional flag on every row is cleared first, because an unchecked box
                    // sends nothing; only codes present in the post are then set back to true.
                    for (dataOut.first(); dataOut.fetch(); ) {
                        dataOut.setValue("status_1_", false);
                        dataOut.setValue("status_2_", false);
                        dataOut.setValue("status_4_", false);
                        dataOut.setValue("status_5_", false);
                        dataOut.setValue("status_7_", false);
                    }

                    // getParameterValues returns null when no box of that name was checked, hence
                    // the null guards below.
                    String[] status_1_ = getRequest().getParameterValues("status_1_");
                    String[] status_2_ = getRequest().getParameterValues("status_2_");
                    String[] status_4_ = getRequest().getParameterValues("status_4_");
                    String[] status_5_ = getRequest().getParameterValues("status_5_");
                    String[] status_7_ = getRequest().getParameterValues("status_7_");

                    if (status_1_ != null) {
                        for (String str : status_1_) {
                            // locate moves the cursor to the row whose code_ matches, and a code
                            // not among the search results is skipped. Example: rows P01, P02, P03
                            // with status_1_ posted as [P01, P03] end with status_1_ true on P01
                            // and P03 and false on P02.
                            if (dataOut.locate("code_", str)) {
                                dataOut.setValue("status_1_", true);
                            }
                        }
                    }
                    if (status_2_ != null) {
                        for (String str : status_2_) {
                            if (dataOut.locate("code_", str)) {
                                dataOut.setValue("status_2_", true);
                            }
                        }
                    }
                    if (status_4_ != null) {
                        for (String str : status_4_) {
                            if (dataOut.locate("code_", str)) {
                                dataOut.setValue("status_4_", true);
                            }
                        }
                    }
                    if (status_5_ != null) {
                        for (String str : status_5_) {
                            if (dataOut.locate("code_", str)) {
                                dataOut.setValue("status_5_", true);
                            }
                        }
                    }
                    if (status_7_ != null) {
                        for (String str : status_7_) {
                            if (dataOut.locate("code_", str)) {
                                dataOut.setValue("status_7_", true);
                            }
                        }
                    }
                    // The full dataset goes in one call, including flags 0, 3 and 6 as loaded and
                    // rows nobody touched.
                    ServiceSign modifySvr = AdminServices.SvrIssueProject.modifyCustomStatus.callRemote(new CenterToken(this),
                            dataOut);
                    if (modifySvr.isFail()) {
                        // A failed save is shown on this same response, not stored in the
                        // buffer.
                        page.setMessage(modifySvr.message());
                    } else {
                        // The message goes through the buffer because the redirect starts a new
                        // request; the block near the end of this method reads it and clears it.
                        buff.setValue("msg", "保存成功");
                        // Redirecting after a successful post means a browser refresh reloads the
                        // list instead of posting the flags again.
                        return new RedirectPage(this, "FrmIssueProjectManage");
                    }
                }
            }
            // Shows a pending message once, then blanks it so the next load does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            UIFooter footer = page.getFooter();
            // 增加 opens the append entry point of this form.
            footer.addButton("增加", "FrmIssueProjectManage.append");
            footer.addButton("保存", "javascript:save();");
            return page;
        }

    }

    /**
     * Shows an empty project form. readAll returns non-empty only on a post, and only then is the
     * append service called.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增项目，项目名称不可为空");

        UIHeader header = page.getHeader();
        header.setPageTitle("增加");

        // 表单
        UIFormVertical form = page.createForm();

        //项目名称
        new StringField(form, "项目名称", "name_").setRequired(true)
                .setShowStar(true);
        //状态
        new OptionField(form, "状态", "status_").copyValues(UsedEnum.values());

        new DoubleField(form, "排序", "sort_");

        new StringField(form, "备注", "remark_");

        // 页脚
        UIFooter footer = page.getFooter();
        // submitForm posts the form with the operation append, which is what makes readAll below
        // return non-empty.
        footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", form.getId()));

        if (!Utils.isEmpty(form.readAll())) {
            //新增保存
            ServiceSign svr = AdminServices.SvrIssueProject.append.callRemote(new CenterToken(this), form.current());
            if (svr.isFail()) {
                // On failure the page is returned with the service message and nothing is written
                // to the buffer.
                return page.setMessage(svr.dataOut().message());
            }
            // Opens the list page's buffer with the same key execute uses, so the list shows 保存成功
            // after the redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueProjectManage")) {
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmIssueProjectManage");
            }

        }
        return page;
    }

    /**
     * Edits one project: downloads it by code, fills the form, and on a post sends the edited row
     * to the modify service, then redirects back to this entry point.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改项目");

        UIHeader header = page.getHeader();
        header.setPageTitle("修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueProjectManage.modify")) {
            // The code comes through page.getValue with this entry point's own buffer. The
            // redirect after saving passes no code, so the reloaded page relies on that lookup.
            String code = page.getValue(buff, "code");

            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Links to the user-binding form with the same project code.
            sheetUrl.addUrl().setName("维护任务项目与用户绑定")
                    .setSite("FrmIssueProjectUserManage")
                    .putParam("code", code);

            //下载原有数据
            ServiceSign svr = AdminServices.SvrIssueProject.download.callRemote(new CenterToken(this),
                    DataRow.of("code_", code));
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            // Only the current row of the download is used.
            DataSet dataOut = svr.dataOut();

            // 表单
            UIFormVertical form = page.createForm();

            // The record is set before readAll, so posted values overlay the stored ones and
            // unposted fields keep their loaded values.
            form.setRecord(dataOut.current());

            //项目名称
            new StringField(form, "项目名称", "name_").setRequired(true).setShowStar(true);
            //状态
            new OptionField(form, "状态", "status_").copyValues(UsedEnum.values());

            //项目类型
            new OptionField(form, "项目类型", "type_").copyValues(IssueProjectEntity.IssueProjectTypes.values());

            new DoubleField(form, "排序", "sort_");

            new StringField(form, "备注", "remark_");

            // 页脚
            UIFooter footer = page.getFooter();
            // submitForm posts with the operation modify, making readAll return non-empty.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));

            String opera = form.readAll();
            // A non-empty operation means a post; the merged row goes to the modify service.
            if (!Utils.isEmpty(opera)) {
                //保存修改
                ServiceSign modifySvr = AdminServices.SvrIssueProject.modify.callRemote(new CenterToken(this),
                        form.current());
                if (modifySvr.isFail()) {
                    return page.setMessage(modifySvr.dataOut().message());
                }
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmIssueProjectManage.modify");
            }

            // Shows the stored success message once, then blanks it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Builds one checkbox as raw HTML for the phone table; it is checked only when the field's
     * string is exactly "true". Example: status_1_ "true", code P01, disabled false gives name
     * status_1_, value P01, checked, and no disabled attribute.
     */
    private String setTdChecked(DataSet ds, String field, String value, boolean disabled) {
        String html;
        if ("true".equals(ds.getString(field))) {
            html = String.format("<input type='checkbox' name='%s' value='%s' checked='checked' %s>", field, value, disabled ? "disabled" : "");
        } else {
            html = String.format("<input type='checkbox' name='%s' value='%s' %s>", field, value, disabled ? "disabled" : "");
        }
        return html;
    }

    /**
     * Hands the function id to the base form's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
