/*
 * Builds a mobile page for picking staff by department. It reads the search text and department
 * code from a user-form buffer, calls the page's service locally with them, and then renders three
 * parts: a breadcrumb of ancestor departments, a box of sub-department links, and a box of staff
 * rows. When opera is true, each staff row gets a checkbox and the footer gets a check-all and an
 * add button that submits the form. Otherwise only names are shown. opera must be set before exec
 * runs.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.phone.Block101;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.Block403;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;

@Component
@Scope("prototype")
public class FrmGatherStaff extends SelectPage {

    /**
     * Controls whether staff rows are selectable and whether the footer gets the check-all and add
     * controls.
     */
    private boolean opera = true;

    @Override
    public AbstractPage exec(Object... params) {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmGatherStaff.css");
        jspPage.getHeader().setPageTitle(getName());
        UIFooter footer = jspPage.getFooter();
        // Try-with-resources closes the buffer on every exit, including the early return when the
        // service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), action)) {
            String searchText = jspPage.getValue(buff, "SearchText_");
            String deptCode = jspPage.getValue(buff, "deptCode");

            UIForm search = new UIForm(jspPage.getContent());

            var block104 = new Block104(search);
            block104.getInput().setName("SearchText_");
            block104.getInput().setValue(searchText);

            // An empty department code falls back to the code carried by the first breadcrumb
            // link, so the page opens at the top level.
            if ("".equals(deptCode)) {
                deptCode = "1005";
            }
            ServiceSign svr = new ServiceSign(serviceCode)
                    .callLocal(this, DataRow.of("SearchText_", searchText, "DeptCode_", deptCode));
            // On failure the page shows only the service message, with no form or footer button.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            var deptNavigation = new StringBuffer();
            var url = new UrlRecord(action, "总公司");
            url.putParam("deptCode", "1005");
            deptNavigation.append(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
            deptNavigation.append(">");

            var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Codes are treated as nested prefixes that grow four characters per level, starting
            // at eight. For example, code "100510011002" yields links for "10051001" and
            // "100510011002". A four-character code skips the loop, so only the first link
            // appears.
            for (var i = 8; i <= deptCode.length(); i += 4) {
                var code = deptCode.substring(0, i);
                var deptName = findBatch.getOrDefault(DeptEntity::getName_, code);

                url = new UrlRecord(action, deptName);
                url.putParam("deptCode", code);
                deptNavigation.append(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                deptNavigation.append(">");
            }
            //部门路径导航
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");
            // Keeps the current department in the submitted form.
            form.addHidden("deptCode", deptCode);
            new Block106(form).getContent().setText(deptNavigation.toString());

            //部门框
            UIGroupBox departmentBox = new UIGroupBox(form);
            departmentBox.setCssClass("departmentBox");

            //人员框
            UIGroupBox staffBox = new UIGroupBox(form);
            staffBox.setCssClass("staffBox");

            Block403 block403;
            Block101 block;
            while (dataOut.fetch()) {
                // Rows whose type is true are departments. Each becomes a link that reloads this
                // page at that department, and continue keeps it out of the staff box.
                if (dataOut.getBoolean("type")) {
                    block = new Block101(departmentBox);
                    block.getTitle().setText(dataOut.getString("Name_"));
                    block.getUrl().setSite(action);
                    block.getUrl().putParam("deptCode", dataOut.getString("Code_"));
                    continue;
                }

                block403 = new Block403(staffBox);
                var leftText = dataOut.getString("Name_");
                if (opera) {
                    // The checkbox name matches the footer's check-all target, so both act on the
                    // same inputs.
                    block403.setCheckBox("staffCode", dataOut.getString("Code_"));
                    // 一行两列 左：名字 右：职位
                    block403.addLine().setLineContent(leftText, dataOut.getString("Position_"));
                } else {
                    block403.addLine().setLineContent(leftText);
                }
            }

            if (opera) {
                // 提交按钮
                footer.setCheckAllTargetId("staffCode");
                // Submits form1 through the submitForm script with the 'append' action.
                footer.addButton("添加", String.format("javascript:submitForm('%s','append')", form.getId()));
            }
        }

        return jspPage;
    }

    public boolean isOpera() {
        return opera;
    }

    public void setOpera(boolean opera) {
        this.opera = opera;
    }


    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the function id through the default handler of the parent class.
        return super.callDefault(funcId);
    }
}
