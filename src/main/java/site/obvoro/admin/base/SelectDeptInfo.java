/*
 * Shows a department picker page. It reads a title, a target page and a pending message from a
 * per-user memory buffer, and lets the user filter by text and department level. It fetches the
 * matching departments through the local TAppDept.Download service and renders them as mobile
 * blocks on phones or as a grid elsewhere. Each row carries a 选择 link that sends its Code_ as
 * deptCode to the page named by selectTarget, so that value needs to be in the buffer before this
 * page opens.
 */
package site.obvoro.admin.base;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", group = MenuGroupEnum.其它工具, name = "选择部门")
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-27")
public class SelectDeptInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("部门资料维护");
        url1.setSite("TFrmDeptInfo");

        // The buffer is keyed by the current user and this form's name and is closed by
        // try-with-resources. Values read or cleared here, such as msg, therefore belong to this
        // user's copy only.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            header.setPageTitle(buff.getString("selectTitle"));

            // Any non-empty showSelf parameter, whatever its value, turns on the ShowSelf flag
            // sent to the service.
            String showSelf = getRequest().getParameter("showSelf");

            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form posts back to this same page and is bound to the buffer.
            search.buffer(buff).action("SelectDeptInfo").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // DeptLevel_ is sent as one of 8, 12, 16, 20, 24 or 28, and the empty key is the
            // all-levels choice.
            search.addBlock(style.getString("部门层级", "DeptLevel_").toMap("", "所有部门层级").toMap("8", "一级部门")
                    .toMap("12", "二级部门").toMap("16", "三级部门").toMap("20", "四级部门").toMap("24", "五级部门")
                    .toMap("28", "六级部门"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            // Disable_ is set to false first and the search values are copied over it, so a
            // Disable_ value in the search row would replace this default.
            headIn.setValue("Disable_", false);
            headIn.copyValues(search.dataRow());
            if (showSelf != null && !"".equals(showSelf)) {
                headIn.setValue("ShowSelf", true);
            }

            ServiceSign svr = PdmServices.TAppDept.Download.callLocal(this, headIn);
            // On failure the page shows the service's message and returns before any list is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The target is read once, so the phone links and the grid links point at the same
            // page.
            String selectTarget = buff.getString("selectTarget");
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block310101 = new VuiBlock310101(chunk);
                block310101.slot0(chunkStyle.getIt());
                block310101.slot1(chunkStyle.getRowString2("部门", "Name_"));
                // This lambda reads Code_ from dataOut's current record at the moment it runs, so
                // each link depends on the chunk having that row current while rendering.
                block310101.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(selectTarget).putParam("deptCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text("选择"));

                VuiBlock2101 block2101 = new VuiBlock2101(chunk);
                block2101.slot0(chunkStyle.getRowBoolean("外发否", "Depute_"));
                block2101.slot1(chunkStyle.getRowBoolean("停用否", "Disable_"));

                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(chunkStyle.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField opera = new OperaField(grid);
                opera.createText((dt, html) -> {
                    String deptCode = dt.getString("Code_");
                    // For a target of FrmOrder and a code of 0101, this prints a link to
                    // FrmOrder?deptCode=0101.
                    html.print("<a href=\"%s?deptCode=%s\">选择</a>", selectTarget, deptCode);
                });
                new StringField(grid, "部门名称", "Name_", 10).setShortName("部门");
                new BooleanField(grid, "外发否", "Depute_", 10);
                new BooleanField(grid, "停用否", "Disable_", 10).setAlign("center");
                new StringField(grid, "备注", "Remark_", 10);
            }

            // A message left in the buffer is shown once and then blanked, so it does not come
            // back on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function calls are all passed to the default dispatcher.
        return super.callDefault(funcId);
    }
}
