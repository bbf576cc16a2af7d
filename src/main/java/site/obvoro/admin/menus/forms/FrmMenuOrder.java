/*
 * Shows, per account set, how many menus it has ordered, with a drill-down page listing the
 * ordered menus of one account set. execute builds a search form whose values persist in a
 * per-user memory buffer, sends the filled search row to the remote SvrMenuOrder.search service,
 * and lays the result out as stacked blocks on phones or as a grid elsewhere. In both layouts the
 * ordered-count cell links to FrmMenuOrder.detail with that row's corpNo, and detail checks that
 * parameter, calls SvrMenuOrder.detail and lists the returned menus with their prices.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "McMenus", name = "菜单订购统计", group = MenuGroupEnum.管理报表)
@Permission("service.run.view")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-10")
public class FrmMenuOrder extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点数量可查看帐套订购明细");
        // The buffer is keyed by user code and form name, so a user's search text is kept between
        // requests; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMenuOrder")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmMenuOrder");
            // The row starts empty and is filled from the request; that same row is passed
            // unchanged as the input of the remote search below.
            DataRow row = new DataRow();
            search.dataRow(row);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = AdminServices.SvrMenuOrder.search.callRemote(new CenterToken(this), search.dataRow());
            // On a failed call only the service's message is shown, and neither the chunk nor the
            // grid is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get a stacked card per record instead of a table; the cards carry the same
            // fields as the grid columns except that the contact phone gets its own full-width
            // block.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("企业", "ShortName_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("帐套", "CorpNo_"));
                block2.slot1(chunkStyle.getString2("联系人", "Contact_"));
                // The link supplier runs while each record is rendered and reads CorpNo_ from
                // dataOut's current record, so each count links to its own account set's detail
                // page.
                block2.slot2(chunkStyle.getString2("已订购", "Count_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMenuOrder.detail");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    return url.getUrl();
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("联系方式", "Tel_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("帐套", "CorpNo_", 4));
                grid.addBlock(gridStyle.getString("企业", "ShortName_", 8));
                grid.addBlock(gridStyle.getString("联系人", "Contact_", 4));
                grid.addBlock(gridStyle.getString("联系方式", "Tel_", 10));
                // Same drill-down link as the phone layout, with the count right-aligned;
                // loadConfig runs after all columns are added so it applies to the finished grid.
                grid.addBlock(gridStyle.getString("已订购", "Count_", 4, "right").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMenuOrder.detail");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    return url.getUrl();
                }));
                grid.loadConfig(this);
            }

        }
        return jspPage;
    }

    /**
     * Reached through the count links built in execute, which pass the account set as the corpNo
     * request parameter.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("订购明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("在此查看帐套订购菜单明细");

        String corpNo = this.getRequest().getParameter("corpNo");
        // A missing or empty corpNo stops here with a message, so the remote detail service is
        // never called without an account set.
        if (Utils.isEmpty(corpNo)) {
            jspPage.setMessage("帐套代码不允许为空");
            return jspPage;
        }
        section1.addLine("当前帐套：%s", corpNo);

        // The service receives a single-field row with CorpNo_, and a failure again shows only its
        // message.
        ServiceSign svr = AdminServices.SvrMenuOrder.detail.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // One row per ordered menu: module, parent menu, menu name and price.
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, "所属模组", "Module_", 4);
        new StringField(grid, "父级菜单", "ParentName_", 4);
        new StringField(grid, "菜单", "Name_", 8);
        new DoubleField(grid, "价格", "Price_", 4);
        return jspPage;
    }

    /**
     * Function ids such as detail are dispatched by the inherited default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
