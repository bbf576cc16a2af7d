/*
 * Lets an administrator list, edit and add the approval department and position rows held for one
 * user account, through workflow services called locally. execute shows the user's rows in a grid,
 * with department codes resolved to names. modify and append render single-record forms that post
 * back to themselves, and getPosition answers a request with a JSON list of positions for a
 * department. The page methods share a per-user MemoryBuffer named after this class. It holds
 * userCode and a one-shot "msg" that modify and append set before redirecting to execute, which
 * shows the message once and then clears it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the container create a new form instance each time the bean is requested,
 * and access needs the base.account.manage permission.
 */
@Webform(module = "it", name = "签核部门和职位设置", group = MenuGroupEnum.其它工具)
@Permission("base.account.manage")
@Component
@Scope("prototype")
public class FrmUserDeptPosition extends CustomForm {

    public IPage execute() throws Exception {
        // The buffer is closed when the try block ends, whichever return path is taken.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserDeptPosition.class.getSimpleName())) {
            UICustomPage page = new UICustomPage(this);
            page.getFooter().addButton("增加", "FrmUserDeptPosition.append");
            String userCode = page.getValue(buff, "userCode");

            {
                UIHeader header = page.getHeader();
                header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
                // The edit link embeds the current userCode, so a code of U001 yields
                // TFrmSCMAccount.modifyData?code=U001.
                header.addLeftMenu(String.format("TFrmSCMAccount.modifyData?code=%s", userCode), "修改用户资料");
                header.setPageTitle("签核部门和职位设置");
            }

            {//帮助
                UIToolbar toolbar = page.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("签核部门和职位设置");
                section.addLine("当前设置帐号：%s", userCode);
            }

            ServiceSign svr = AdminServices.SvrWorkflow.searchUserDeptPosition.callLocal(this,
                    DataRow.of("user_code_", userCode));
            // A failed search puts the service message on the page and returns it without building
            // a grid.
            if (svr.isFail(message -> page.setMessage(message))) {
                return page;
            }

            // Finding no rows only adds a notice, and the empty grid is still built below.
            if (svr.dataOut().eof()) {
                page.setMessage("未查询到用户签核部门");
            }

            // Called without a filter, the result's rows supply the code-to-name map here, and in
            // modify and append they also supply the positions for each department.
            ServiceSign svrDept = AdminServices.SvrWorkflow.searchDeptPosition.callLocal(this);
            if (svrDept.isFail(message -> page.setMessage(message)))
                return page;

            Map<String, String> deptMap = svrDept.dataOut().toMap("dept_code_", "dept_name_");

            // 数据列
            DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
            new ItField(grid);
            StringField col1 = new StringField(grid, "部门", "dept_code_", 4);
            col1.createText((record, html) -> {
                // Codes missing from deptMap fall back to the code itself, so a code D9 with no
                // entry prints D9.
                String deptName = deptMap.getOrDefault(record.getString("dept_code_"), record.getString("dept_code_"));
                html.print("<span>%s</span>", deptName);
            });
            new OptionField(grid, "职位", "position_", 2);
            new BooleanField(grid, "启用状态", "status_", 2);
            OperaField opera1 = new OperaField(grid, "操作", 2);
            // Each row's link carries its own dept_code_ and position_, which modify reads back as
            // deptCode and position to load that row and later send as the old values.
            opera1.setShortName("").setValue("修改").createUrl((ds, url) -> {
                url.setSite("FrmUserDeptPosition.modify")
                        .putParam("deptCode", ds.getString("dept_code_"))
                        .putParam("position", ds.getString("position_"));
            });

            // One-shot message set by modify or append before they redirect here; it is cleared in
            // the buffer after display, so a reload does not show it again.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Loads one row identified by userCode, deptCode and position and shows it in an editable
     * form. On submission it sends the edited record to modifyUserDeptPosition: success stores a
     * message and redirects to the list, and failure stays on the form with the service message.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        {
            UIHeader header = page.getHeader();
            header.setPageTitle("签核部门和职位修改");
        }

        {//帮助
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("操作说明");
            section.addLine("签核部门和职位修改");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserDeptPosition.class.getSimpleName())) {
            page.addScriptFile("js/FrmUserDeptPosition.js");

            {
                String deptCode = page.getValue(buff, "deptCode");
                String position = page.getValue(buff, "position");
                String userCode = page.getValue(buff, "userCode");

                ServiceSign svr = AdminServices.SvrWorkflow.downloadUserDeptPosition.callLocal(this,
                        DataRow.of(
                                "user_code_", userCode,
                                "dept_code_", deptCode,
                                "position_", position));
                if (svr.isFail(message -> page.setMessage(message))) {
                    return page;
                }

                ServiceSign svrDept = AdminServices.SvrWorkflow.searchDeptPosition.callLocal(this);
                if (svrDept.isFail(message -> page.setMessage(message)))
                    return page;

                Map<String, String> deptMap = svrDept.dataOut().toMap("dept_code_", "dept_name_");

                UIFormVertical form = page.createForm();
                // The form starts from the downloaded record, so it shows the stored department
                // and status before anything is posted.
                form.setRecord(svr.dataOut().current());
                form.setId("form");
                // Posting back to modify lets the same method both render the form and save it.
                form.setAction("FrmUserDeptPosition.modify");
                form.setCssClass("modify");
                form.setOpenTabModel(false);

                UIFooter footer = page.getFooter();
                // The button calls submitForm from the script file added above, passing the form
                // id and the mode string modify.
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

                {
                    new OptionField(form, "部门", "dept_code_").copyValues(deptMap);
                    OptionField fdPosition = new OptionField(form, "职位", "position_");
                    new BooleanField(form, "启用", "status_");
                    // readAll fills the current record from the request, and a non-empty result is
                    // what the code treats as a save.
                    String sumbit = form.readAll();
                    // Position options are filled only after readAll, so they follow the
                    // department in the current record: the stored one on first load, or the
                    // posted one after a submit. For example, dept_code_ D1 with department rows
                    // D1/P1 and D1/P2 offers P1 and P2.
                    fdPosition.copyValues(getPositionMap(svrDept.dataOut(), form.current().getString("dept_code_")));

                    if (!Utils.isEmpty(sumbit)) {
                        // The old_ values are the ones the row was opened with, sent next to the
                        // edited dept_code_ and position_, because both of those columns can
                        // change in this form.
                        form.current().setValue("user_code_", userCode)
                                .setValue("old_dept_code_", deptCode)
                                .setValue("old_position_", position);

                        ServiceSign svrModify = AdminServices.SvrWorkflow.modifyUserDeptPosition.callLocal(this, form.current());
                        if (svrModify.isFail()) {
                            // On failure the form renders again with the posted values and the
                            // service message.
                            return page.setMessage(svrModify.message());
                        }

                        buff.setValue("msg", "修改成功");
                        return new RedirectPage(this, "FrmUserDeptPosition");
                    }
                }

                // Same one-shot message handling as in execute.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Renders an empty form for a new department and position row of the current userCode and
     * posts it to appendUserDeptPosition. On success it stores a message and redirects to the
     * list.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        {
            UIHeader header = page.getHeader();
            header.setPageTitle("新增部门职位");
        }

        {//帮助
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("操作说明");
            section.addLine("新增部门职位");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserDeptPosition.class.getSimpleName())) {
            page.addScriptFile("js/FrmUserDeptPosition.js");

            {
                String userCode = page.getValue(buff, "userCode");

                ServiceSign svrDept = AdminServices.SvrWorkflow.searchDeptPosition.callLocal(this);
                if (svrDept.isFail(message -> page.setMessage(message)))
                    return page;

                Map<String, String> deptMap = svrDept.dataOut().toMap("dept_code_", "dept_name_");

                UIFormVertical form = page.createForm();
                form.setId("form");
                form.setAction("FrmUserDeptPosition.append");
                form.setCssClass("modify");

                UIFooter footer = page.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));


                {
                    // The empty-key placeholder is added first, so no department is preselected.
                    new OptionField(form, "部门", "dept_code_").put("", "请选择部门").copyValues(deptMap);
                    // On first display the position list holds only the placeholder; it is filled
                    // from the department below only when a submit fails.
                    OptionField fdPosition = new OptionField(form, "职位", "position_").put("", "请选择职位");
                    new BooleanField(form, "启用", "status_");
                    // New rows default to enabled, and the value is set before readAll so that a
                    // posted value can replace it.
                    form.current().setValue("status_", true);
                    String sumbit = form.readAll();
                    if (!Utils.isEmpty(sumbit)) {
                        form.current().setValue("user_code_", userCode);

                        ServiceSign svrAppend = AdminServices.SvrWorkflow.appendUserDeptPosition.callLocal(this, form.current());
                        if (svrAppend.isFail()) {
                            // After a failed append, the position list is rebuilt for the posted
                            // department so the re-rendered form can show the chosen position.
                            fdPosition.copyValues(getPositionMap(svrDept.dataOut(), form.current().getString("dept_code_")));
                            return page.setMessage(svrAppend.message());
                        }

                        buff.setValue("msg", "新增成功");
                        return new RedirectPage(this, "FrmUserDeptPosition");
                    }
                }

            }

            return page;
        }
    }

    /**
     * Writes a JSON object with a positionList array straight to the response and returns null, so
     * no page is rendered. An empty deptCode gives the single placeholder entry, and a failed
     * lookup gives two fixed position names. Otherwise the list holds the position_ of every row
     * returned for that department, duplicates included, e.g. {"positionList":["P1","P2"]}.
     */
    public IPage getPosition() throws IOException {
        String deptCode = getRequest().getParameter("deptCode");

        Map<String, Object> map = new HashMap<>();
        List<String> positionList = new ArrayList<>();
        if (Utils.isEmpty(deptCode)) {
            map.put("positionList", Arrays.asList("请选择"));
            getResponse().getWriter().print(new ObjectMapper().writeValueAsString(map));
            return null;
        }

        ServiceSign svrDept = AdminServices.SvrWorkflow.searchDeptPosition.callLocal(this, DataRow.of("dept_code_", deptCode));
        if (svrDept.isFail()) {
            map.put("positionList", Arrays.asList("主管", "员工"));
            getResponse().getWriter().print(new ObjectMapper().writeValueAsString(map));
            return null;
        }

        positionList = svrDept.dataOut().records().stream().map(m -> m.getString("position_")).collect(Collectors.toList());
        map.put("positionList", positionList);

        String josn = new ObjectMapper().writeValueAsString(map);

        getResponse().getWriter().print(josn);

        return null;
    }

    /**
     * Maps each position of the given department to itself, for use as both option value and
     * label. Rows with another dept_code_ are dropped, and a null deptCode matches no row, giving
     * an empty map. Two rows with the same department and position make Collectors.toMap throw
     * IllegalStateException.
     */
    private Map<String, String> getPositionMap(DataSet dataSet, String deptCode) {
        return dataSet.records().stream().filter(f -> f.getString("dept_code_").equals(deptCode))
                .collect(Collectors.toMap(m -> m.getString("position_"), m -> m.getString("position_")));
    }

    /**
     * Delegates to the base form's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
