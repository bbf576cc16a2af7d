/*
 * Lists the current user's draft documents as one record per document type, with a count for each.
 * execute calls the draft search service locally for the user and renders its rows as cards on
 * phones or as a grid elsewhere. In both layouts the type name and the count link to
 * showTBNumDetail, with the type in the tb parameter. showTBNumDetail reads that tb value through
 * a per-user memory buffer, calls the detail service for that type and user, and renders the
 * result as a grid.
 */
package site.obvoro.admin.my.forms;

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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Unlike the password form, this page requires the base.account.update permission.
 */
@Webform(module = "my", name = "我的草稿单据", group = MenuGroupEnum.日常操作)
@Permission("base.account.update")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-09-06")
public class FrmMyGraftTB extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("我的草稿单据");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此查看最近半年内自己建立的所有草稿单据");
        // 服务调用
        ServiceSign svr = AdminServices.SvrCheckDraftTB.search.callLocal(this,
                DataRow.of("UserCode_", getUserCode()));
        // A failed search stops here with the service message shown as an error, so no table or
        // cards are built.
        if (svr.isFail()) {
            jspPage.showError(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        jspPage.addScriptCode(html -> {
            html.print("trPosition();");
        });

        // Phones get a card layout of three blocks per record; other clients get a grid with the
        // same fields.
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
            // 序号与单据名称
            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(style.getIt());
            // The URL supplier reads TB_ from dataOut when the link is built, not when the block
            // is defined, so it takes the type of the record dataOut is on at that time.
            block1.slot1(style.getString2("", "TBName_").url(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMyGraftTB.showTBNumDetail");
                url.putParam("tb", dataOut.getString("TB_"));
                return url.getUrl();
            }));

            // 类别与数量
            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            block2.slot0(style.getRowString2("单据类别", "TB_"));
            block2.slot1(style.getRowString2("数量", "Num_").url(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMyGraftTB.showTBNumDetail");
                url.putParam("tb", dataOut.getString("TB_"));
                return url.getUrl();
            }));

            VuiBlock1101 block3 = new VuiBlock1101(chunk);
            block3.slot0(style2.getCustomRowString("备注", "Remark_", () -> {
                // Remark_ may be missing from the service output, so an absent field renders as an
                // empty string instead of being read.
                return dataOut.exists("Remark_") ? dataOut.getString("Remark_") : "";
            }));
        } else {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "单据类别", "TB_", 3);
            StringField col2 = new StringField(grid, "单据名称", "TBName_", 6);
            col2.setShortName("");
            // Grid links are built from each row's own record, so every name and count links to
            // the detail page for that row's type.
            col2.createUrl((record, url) -> {
                url.setSite("FrmMyGraftTB.showTBNumDetail");
                url.putParam("tb", record.getString("TB_"));
            });
            DoubleField col3 = new DoubleField(grid, "数量", "Num_");
            col3.createUrl((record, url) -> {
                url.setSite("FrmMyGraftTB.showTBNumDetail");
                url.putParam("tb", record.getString("TB_"));
            });
            new StringField(grid, "备注", "Remark_", 6);
        }
        return jspPage;
    }

    public IPage showTBNumDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单
        UIHeader header = jspPage.getHeader();
        // The back link returns to this form's list page.
        header.addLeftMenu("FrmMyGraftTB", "我的草稿单据");
        header.setPageTitle("草稿单据明细");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此查看最近半年内自己建立的所有草稿单据明细");
        // The buffer is keyed by the user code and this method's path. Try-with-resources closes
        // it once the page is built, including on the early return after a failed call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMyGraftTB.showTBNumDetail")) {
            // tb comes from the page value of that name, backed by the buffer; it is shown in the
            // toolbar and sent as TB_ to the detail service.
            String tb = jspPage.getValue(buff, "tb");
            section.addLine("当前单别：%s", tb);

            // 服务调用
            ServiceSign svr = AdminServices.SvrCheckDraftTB.detail.callLocal(this,
                    DataRow.of("TB_", tb, "UserCode_", getUserCode()));
            // On failure only the message is set, and the page returns without a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            jspPage.addScriptCode(html -> {
                html.print("trPosition();");
            });

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            col1.setAlign("center").setShortName("");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            col2.setShortName("");

            UserField col3 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");
            col3.setAlign("center");
            DateTimeField col4 = new DateTimeField(grid, "更新日期", "UpdateDate_");

            UserField col5 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            col5.setAlign("center");
            DateTimeField col6 = new DateTimeField(grid, "建档日期", "AppDate_");

            StringField col7 = new StringField(grid, "备注", "Remark_", 15);

            // On phones the columns are regrouped into four lines, with the two user/date pairs
            // laid out as tables; other clients skip this and use the grid's columns as added.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            }
        }
        return jspPage;
    }

    /**
     * Delegates request dispatch by funcId to the base form's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
