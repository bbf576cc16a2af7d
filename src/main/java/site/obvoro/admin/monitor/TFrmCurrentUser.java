/*
 * Lists user login sessions, narrowed by a search form, and lets a session be forced offline.
 * execute reads the search form, sends its row to the remote GetCurrentUser service, and renders
 * the result as a card list on phones or as a grid otherwise. Each row whose Viability_ is
 * positive links to killSession. killSession calls the remote KillSession service, stores the
 * outcome text under "msg" in the per-user memory buffer, and redirects back. The next execute
 * shows that message once and then clears it, so both methods must open the buffer under the same
 * key.
 */
package site.obvoro.admin.monitor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "admin", name = "当前在线用户", group = MenuGroupEnum.管理报表)
@Permission("service.run.view")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-18")
public class TFrmCurrentUser extends CustomForm {

    /**
     * Builds the search form, fetches the session list, renders it, then shows any message left in
     * the buffer. A failed remote call returns early with only the error message and the form.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by the user code plus "TFrmCurrentUser". killSession uses the same
        // key, which is how its result message reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCurrentUser");) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // On phones the extra filter blocks start hidden and the mobile template is used.
            // Other clients get the "_pc" template, and the display mode lets the user choose
            // which filters to show.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getDateRange("日期", "LoginFrom_", "LoginTo_")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            // Both ends of the login date range default to today, and Viability_ defaults to true.
            // These defaults are set before loadConfig and readAll, so those later calls run with
            // the defaults already in place.
            search.dataRow().setValue("LoginFrom_", new FastDate());
            search.dataRow().setValue("LoginTo_", new FastDate());
            search.addBlock(style.getString("帐套编号", "CorpNo_")).display(display);
            search.addBlock(style.getString("用户帐号", "Account_")).display(display);
            search.addBlock(style.getBoolean("只看当前在线用户", "Viability_")).display(display);
            search.dataRow().setValue("Viability_", true);

            search.loadConfig(this);
            // Request values arriving through the "submit"/"search" action are read into the
            // search row here, after the defaults were written.
            search.readAll(getRequest(), "submit", "search");

            // The whole search row, including SearchText_, CorpNo_, Account_, the date range and
            // Viability_, is sent as the service input.
            ServiceSign svr = AdminServices.TAppHeartbeat.GetCurrentUser.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients get a vertical card per record built from vui blocks. Other clients
            // get a column grid with the same fields plus an operation column.
            if (this.getClient().isPhone()) {
                // <vui-chunk dataSet="${ }"/>
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // <vui-block-310101 slot0="" slot1="" slot2=""/>
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("主机", "LoginServer_"));
                block1.slot2(chunkCommonStyle.getCustomString("", "opera", () -> {
                    // This supplier reads dataOut directly, so its result depends on which dataOut
                    // record is current when it runs. A positive Viability_ yields a killSession
                    // link carrying LoginID_, while zero or less yields the expired label.
                    if (dataOut.getInt("Viability_") > 0) {
                        UIUrl url = new UIUrl(null);
                        url.setText("下线");
                        url.setSite("TFrmCurrentUser.killSession");
                        url.putParam("loginID", dataOut.getString("LoginID_"));
                        return url.toString();
                    } else {
                        return "已过期";
                    }
                }));

                // <vui-block-2101 slot0="" slot1=""/>
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("帐套", "CorpNo_"));
                block2.slot1(chunkStyle.getRowString2("企业", "ShortName_"));

                // <vui-block-2101 slot0="" slot1=""/>
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("帐号", "Account_"));
                block3.slot1(chunkStyle.getRowString2("姓名", "Name_"));

                // <vui-block-2201 slot0="" slot1=""/>
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getString2("登录", "LoginTime_"));
                block4.slot1(chunkStyle.getString2("登出", "LogoutTime_"));

                // <vui-block-1101 slot0=""/>
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("生命", "Viability_"));

                // <vui-block-1101 slot0=""/>
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("设备", "Computer_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "主机", "LoginServer_", 4);
                new StringField(grid, "帐套", "CorpNo_", 4);
                new StringField(grid, "企业", "ShortName_", 6);
                new StringField(grid, "帐号", "Account_", 4);
                new StringField(grid, "姓名", "Name_", 4);
                new DateTimeField(grid, "登录", "LoginTime_", 6);
                new StringField(grid, "生命", "Viability_", 2);
                new DateTimeField(grid, "登出", "LogoutTime_", 6);
                new StringField(grid, "设备", "Computer_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // This is the grid counterpart of the phone operation slot, but it reads each row
                // from the record argument. Rows with Viability_ of 0 or less get the expired
                // label and no link parameters.
                opera.createUrl((record, url) -> {
                    if (record.getInt("Viability_") > 0) {
                        opera.setValue("下线");
                        url.setSite("TFrmCurrentUser.killSession");
                        url.putParam("loginID", record.getString("LoginID_"));
                    } else {
                        opera.setValue("已过期");
                    }
                });
            }
            // This is a one-shot message: once shown, it is blanked in the buffer so a plain
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Forces the session named by the loginID request parameter offline and always answers with a
     * redirect to the list page. The outcome travels through the buffer's "msg" entry.
     */
    public IPage killSession() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCurrentUser");) {

            String token = getRequest().getParameter("loginID");
            // An empty loginID returns before any remote call, with its message stored in the
            // buffer.
            if (Utils.isEmpty(token)) {
                buff.setValue("msg", "LoginID 不允许为空");
                return new RedirectPage(this, "TFrmCurrentUser");
            }

            // The loginID value from the list link is sent as SessionID_.
            ServiceSign svr = AdminServices.TAppHeartbeat.KillSession.callRemote(new CenterToken(this), DataRow.of(
                    "SessionID_", token
            ));
            // Either the service's error text or the success text is stored. The redirect then
            // runs execute, which displays and clears it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "成功下线");
            }
            return new RedirectPage(this, "TFrmCurrentUser");
        }
    }

    /**
     * Dispatches the named function through the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
