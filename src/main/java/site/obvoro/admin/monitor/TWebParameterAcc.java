/*
 * Builds an admin report that lists each parameter code with a total, plus a drill-down page
 * listing the entries behind one code. execute reads a search text, sends it to
 * TAppParameterAcc.search, and renders the result as phone blocks or as a desktop grid. In both
 * layouts, each Total_ value links to TWebParameterAcc.detail, carrying the row's Code_ as key.
 * detail reads that key, merges it with its own search row, calls getParamDetail and lists
 * CorpNo_, CorpName_ and Value_. Both methods open a MemoryBuffer with the same type, user code
 * and class simple name, so they share one buffer.
 */
package site.obvoro.admin.monitor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "it", name = "帐套参数统计", group = MenuGroupEnum.管理报表)
@Permission("base.account.manage")
@Component
@Scope("prototype")
public class TWebParameterAcc extends CustomForm {

    /**
     * The search row read from the request is passed unchanged as the service input, so every
     * field the search form accepts goes to the remote service.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("帐套参数统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("帐套参数统计");

        // try-with-resources closes the buffer on every exit, including the early return after a
        // failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebParameterAcc.class.getSimpleName())) {
            // 查询头表单抬头
            VuiForm search = new VuiForm(jspPage.getContent());
            // The action points the form back at this same entry, so submitting the search reloads
            // this list.
            search.buffer(buff).action("TWebParameterAcc").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The template id differs from detail's "_detail_search" suffix, so each search form
            // has its own id even though both share the buffer.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // Fills search.dataRow() from the request, with "submit" given as the submit parameter
            // name; that row is the only input to the search service.
            search.readAll(getRequest(), "submit");

            // 远程服务调取
            ServiceSign svr = AdminServices.TAppParameterAcc.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the service message is shown and no list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get stacked blocks per record; all other clients get a tabular grid
            // over the same dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("参数名称", "Name_").hideTitle(true));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("参数代码", "Code_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The lambda takes no row argument, so the Code_ it puts in the link comes from
                // whichever record dataOut is positioned on when the URL is produced.
                block3.slot0(chunkStyle.getRowNumber("总计", "Total_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebParameterAcc.detail");
                    url.putParam("key", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "参数代码 ", "Code_", 5);
                StringField col2 = new StringField(grid, "参数名称 ", "Name_", 10);
                col2.setShortName("");

                DoubleField col3 = new DoubleField(grid, "总计 ", "Total_");
                // Unlike the phone branch, the grid passes the row being rendered into the
                // callback, so each link's key comes from that row's Code_.
                col3.createUrl((dataRow, field) -> {
                    field.setSite("TWebParameterAcc.detail");
                    field.putParam("key", dataRow.getString("Code_"));
                });
            }
        }

        return jspPage;
    }

    /**
     * Shows, for the parameter code passed as key, each entry's CorpNo_, CorpName_ and Value_,
     * filterable by CorpNo_.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TWebParameterAcc.class.getSimpleName(), "帐套参数统计");
        header.setPageTitle("参数开启明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("参数开启明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebParameterAcc.class.getSimpleName())) {
            // The key is read through the page together with the shared buffer, so it comes from
            // the link's key parameter or from a value already held in that buffer.
            String key = jspPage.getValue(buff, "key");

            // 查询头表单抬头
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TWebParameterAcc.detail").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            // The CorpNo_ text field is wrapped in a custom search button, so that field is the
            // only filter on this page.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("帐套代码", "CorpNo_").autofocus(true)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Code_ is set before copyValues runs, so a Code_ field in the search row would
            // replace the key.
            DataRow headIn = new DataRow();
            headIn.setValue("Code_", key);
            headIn.copyValues(search.dataRow());
            // 远程服务调取
            ServiceSign svr = AdminServices.TAppParameterAcc.getParamDetail.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("帐套名称", "CorpName_").hideTitle(true));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("帐套代码 ", "CorpNo_"));
                block2.slot1(chunkStyle.getRowString2("参数值 ", "Value_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "帐套代码 ", "CorpNo_", 5);
                col1.setAlign("center");

                StringField col2 = new StringField(grid, "帐套名称", "CorpName_", 7);
                col2.setShortName("");

                StringField col3 = new StringField(grid, "参数值 ", "Value_", 5);
                col3.setAlign("center");
            }

            // The current parameter code is added to the help section only after a successful
            // call; the failure path returns before this line.
            section.addLine(String.format("当前参数为：%s", key));
        }
        return jspPage;
    }

    /**
     * Dispatches funcId (for example "detail") through the default routing of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
