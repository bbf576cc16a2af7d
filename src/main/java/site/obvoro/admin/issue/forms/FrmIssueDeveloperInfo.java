/*
 * Edits the hours each staff member has available for work. execute reads an optional department
 * filter from the request and fetches matching staff from the remote developer-info service. It
 * shows them in a grid where each row's hours cell is a text input paired with a hidden user code.
 * The grid's form posts to batchSave, which pairs the submitted codes and hours by position, sends
 * them to the batch-save service and redirects back to execute. The two methods pass result
 * messages through a per-user memory buffer named after this form: batchSave writes "msg", and
 * execute shows it once and then clears it.
 */
package site.obvoro.admin.issue.forms;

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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 工作人员登记
 */
@Webform(module = "Task", name = "工作人员登记", group = MenuGroupEnum.日常操作)
@Description("工作人员登记")
@Permission("admin")
@Component
@Scope("prototype")
public class FrmIssueDeveloperInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);

        // 工具栏页签链接
        UIToolbar toolBar = page.getToolBar(this);
        UISheetUrl sheetUrl = new UISheetUrl(toolBar);
        // Both tabs open their forms, staff settings and the time report, in a new window.
        sheetUrl.addUrl().setName("工作人员设置").setSite(FrmApplyCheckSet.class.getSimpleName()).setTarget("_blank");
        sheetUrl.addUrl().setName("任务耗时统计").setSite(FrmIssueDeveloperTimeReport.class.getSimpleName()).setTarget("_blank");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueDeveloperInfo.class.getSimpleName())) {
            // 如果有自定义信息，则显示在页面上
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 查询
            DataRow dataRow = new DataRow();
            VuiForm search = new VuiForm(page.getContent());
            search.dataRow(dataRow);
            search.action(this.getClass().getSimpleName());
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            search.buffer(buff);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(
                    style.getCodeName("责任部门", "duty_dept_", new String[]{"showDepartmentDialog"}));
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // 表格
            ServiceSign svr = AdminServices.SvrIssueDeveloperInfoBase.search.callRemote(new CenterToken(this), dataRow);
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            {
                UIForm gridForm = new UIForm(page.getContent());
                gridForm.setId("gridForm");
                gridForm.setAction("FrmIssueDeveloperInfo.batchSave");
                VuiGrid grid = new VuiGrid(gridForm);
                grid.templateId("FrmIssueDeveloperInfo.execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString("责任部门", "dept_name_", 5));
                grid.addBlock(defaultStyle.getString("人员姓名", "name_", 5));
                grid.addBlock(defaultStyle.getString("人员手机", "mobile_", 9));
                // Each row emits a hidden user_code_ next to its editable develop_time_ input.
                // Every submitted row therefore adds one value to each parameter array, in the
                // same order, and batchSave pairs them by that order.
                grid.addBlock(defaultStyle.getString("可用工作时间(h)", "develop_time_", 5)).text("" //
                        + "<td align='${_align}' role='${_field}'>\n" //
                        + "<input type='hidden' name='user_code_' value='${dataset.user_code_}' />\n" //
                        + "<input type='text' name='${_field}' value='${dataset.develop_time_}' style='border: 1px solid #dcdcdc;' />\n" //
                        + "</td>");
                grid.loadConfig(this);
                // 页脚，保存按钮
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", gridForm.getId()));
            }
        }
        return page;
    }

    /**
     * Builds one record per submitted row from the parallel arrays and saves them in one remote
     * call. Every path ends in a redirect to execute, which shows the outcome.
     */
    public IPage batchSave() {
        Map<String, String[]> parameterMap = getRequest().getParameterMap();
        DataSet dataIn = new DataSet();
        String[] userCodeArr = parameterMap.get("user_code_");
        String[] developTimeArr = parameterMap.get("develop_time_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueDeveloperInfo.class.getSimpleName())) {
            // If either array is missing or empty, a message is stored and the user is redirected
            // without calling the service.
            if (Utils.isEmpty(userCodeArr) || Utils.isEmpty(developTimeArr)) {
                buff.setValue("msg", "未提交数据，不能进行保存");
                return new RedirectPage(this, FrmIssueDeveloperInfo.class.getSimpleName());
            }
            // Pairs the arrays by index, up to the length of userCodeArr. For example, rows for A
            // and B with hours 8 and 6 give the records (A, 8) and (B, 6).
            for (int i = 0; i < userCodeArr.length; i++) {
                dataIn.append().setValue("user_code_", userCodeArr[i])
                        .setValue("develop_time_", developTimeArr[i]);
            }
            ServiceSign svr = AdminServices.SvrIssueDeveloperInfoBase.batchSave.callRemote(new CenterToken(this), dataIn);
            // On failure the service's message is stored. Otherwise the success text is stored.
            if (!svr.isFail(message -> {
                buff.setValue("msg", message);
            })) {
                buff.setValue("msg", "保存成功");
            }
        }
        // The redirect reloads the list with the saved hours and shows the stored message.
        return new RedirectPage(this, FrmIssueDeveloperInfo.class.getSimpleName());
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands every function id to the base class's callDefault and adds no routing of its own.
        return super.callDefault(funcId);
    }
}
