/*
 * Manages the remote-access authorization tokens of the current corporation through remote admin
 * services. `execute` lists the tokens returned by downloadERPToken: phones get a card chunk and
 * other clients get a grid, and each row links to modify and delete with its Token_ value as the
 * "token" parameter. `append` checks the posted fields, calls appendERPToken and redirects to
 * modify with the new token. `modify` loads one token and, on submit, sends the editable fields to
 * modifyERPToken. `delete` calls deleteERPToken, stores the outcome text in a per-user memory
 * buffer under "msg" and redirects to the list, which shows that message once and then clears it.
 */
package site.obvoro.admin.options;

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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Class-level permission marker and prototype scope, so the container hands out a new instance on
 * each lookup rather than a shared one.
 */
@Permission("base.account.manage")
@Component
@Scope("prototype")
@Webform(module = "it", name = "接入授权管理", group = MenuGroupEnum.基本设置)
public class FrmAuthorizeToken extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("在此设置远程访问系统的授权Token");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmAuthorizeToken.append");

        // The buffer key is the user code plus "FrmAuthorizeToken", the same key that delete()
        // writes to, which is how its result message reaches this page after the redirect;
        // try-with-resources closes it on every exit.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAuthorizeToken")) {
            // Only CorpNo_ is passed here, with no Token_ filter, whereas modify() narrows the
            // same service call to one token.
            DataSet dataOut = AdminServices.TAppOurInfo.downloadERPToken.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", getCorpNo())).dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                {
                    var block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle.getString2("授权帐号","UserCode_").hideTitle(true));
                    // The lambda reads Token_ from whatever row of dataOut is current when it
                    // runs, not when it is built, so each rendered card gets the token of its own
                    // row only if the chunk moves the cursor before calling it.
                    block.slot2(chunkCommonStyle.getCustomString("","opera",()->{
                        UIDiv div = new UIDiv(null);
                        var url = new UIUrl(div);
                        url.setCssStyle("margin-right: 1rem;");
                        url.setText("删除");
                        // The parameter name "token" must match what delete() and modify() read
                        // from the request.
                        url.setSite("FrmAuthorizeToken.delete").putParam("token", dataOut.getString("Token_"));

                        var url2 = new UIUrl(div);
                        url2.setText("内容");
                        url2.setSite("FrmAuthorizeToken.modify").putParam("token", dataOut.getString("Token_"));
                        return div.toString();
                    }));
                }
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("授权姓名","UserName_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("本机识别码","MachineCode_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("权限设置","Permissions_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注","Remark_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("计算机名","Computer_"));

            } else {
                // The numbers after each column are widths; the phone branch above shows the same
                // columns except that the links are built by hand.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "授权帐号", "UserCode_", 4).setShortName("");
                new StringField(grid, "授权姓名", "UserName_", 4);
                new StringField(grid, "计算机名", "Computer_", 8);
                new StringField(grid, "本机识别码", "MachineCode_", 8);
                new StringField(grid, "权限设置", "Permissions_", 5);
                new StringField(grid, "备注", "Remark_", 8);
                // Both operation columns read Token_ from the row handed to the callback, so every
                // grid row links to its own token.
                new OperaField(grid).setField("opera1").setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmAuthorizeToken.modify");
                    url.putParam("token", ds.getString("Token_"));
                });
                new OperaField(grid).setField("opera2").setShortName("").setValue("删除").createUrl((ds, url) -> {
                    url.setSite("FrmAuthorizeToken.delete");
                    url.putParam("token", ds.getString("Token_"));
                });
            }

            // The message is set by delete() before its redirect; blanking it after display stops
            // a page reload from showing it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加
     **/
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增远程访问系统的授权Token，权限设置有以下选项：");
        section1.addLine("星河集、云帆购物使用：");
        section1.addLine("mall.b2c");
        section1.addLine("商城微信小程序使用：");
        section1.addLine("mall.b2b");
        section1.addLine("系统远程打印服务使用：");
        section1.addLine("printer.set");
        section1.addLine("printer.out");
        section1.addLine("Erp_WorkFlow使用：");
        section1.addLine("erp.workflow");
        section1.addLine("ERP同步使用：");
        section1.addLine("erp.sync");
        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmAuthorizeToken.append");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        new StringField(form1, "授权帐号", "UserCode_").setPlaceholder("授权帐号不允许为空！").setShowStar(true);
        // The account field starts with the signed-in user's code, but the user may post a
        // different one.
        form1.current().setValue("UserCode_", getUserCode());
        new StringField(form1, "计算机名", "Computer_").setPlaceholder("计算机名不允许为空！").setShowStar(true);
        new StringField(form1, "本机识别码", "MachineCode_").setPlaceholder("本机识别码不允许为空！").setShowStar(true);
        new StringField(form1, "权限设置", "Permissions_").setPlaceholder("权限设置不允许为空！").setShowStar(true);
        new StringField(form1, "备注", "Remark_");
        form1.readAll();

        // A non-empty "opera" parameter marks a save; without it the method only shows the empty
        // form.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String userCode = getRequest().getParameter("UserCode_");
            // The checks run in field order and return on the first empty one, so only one error
            // appears per submit; Remark_ is the only optional field.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage("授权帐号不允许为空！");
                return jspPage;
            }

            String computer = getRequest().getParameter("Computer_");
            if (Utils.isEmpty(computer)) {
                jspPage.setMessage("计算机名不允许为空！");
                return jspPage;
            }

            String machineCode = getRequest().getParameter("MachineCode_");
            if (Utils.isEmpty(machineCode)) {
                jspPage.setMessage("本机识别码不允许为空！");
                return jspPage;
            }

            String permissions = getRequest().getParameter("Permissions_");
            if (Utils.isEmpty(permissions)) {
                jspPage.setMessage("权限设置不允许为空！");
                return jspPage;
            }

            // CorpNo_ comes from the session rather than the request, so a new token is always
            // filed under the current corporation.
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("UserCode_", userCode);
            headIn.setValue("Computer_", computer);
            headIn.setValue("MachineCode_", machineCode);
            headIn.setValue("Permissions_", permissions);
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            ServiceSign svr2 = AdminServices.TAppOurInfo.appendERPToken.callRemote(new CenterToken(this), headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // The token is generated by the service and read back from its output head;
            // redirecting to modify lets the user see the issued value straight away.
            String token = svr2.dataOut().head().getString("Token_");
            return new RedirectPage(this, "FrmAuthorizeToken.modify").put("token", token);
        }
        return jspPage;
    }

    /**
     * 修改
     **/
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改远程访问系统的授权相关信息，权限设置有以下选项：");
        section1.addLine("星河集、云帆购物使用：");
        section1.addLine("mall.b2c");
        section1.addLine("商城微信小程序使用：");
        section1.addLine("mall.b2b");
        section1.addLine("系统远程打印服务使用：");
        section1.addLine("printer.set");
        section1.addLine("printer.out");
        section1.addLine("Erp_WorkFlow使用：");
        section1.addLine("erp.workflow");
        section1.addLine("ERP同步使用：");
        section1.addLine("erp.sync");
        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmAuthorizeToken.modify");
        // Can be null when the page is opened without the parameter; the lookup below then
        // presumably finds nothing and the page stops with the "not found" message.
        String token = getRequest().getParameter("token");

        DataSet dataOut = AdminServices.TAppOurInfo.downloadERPToken.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Token_", token)).dataOut();
        // An empty result ends the method before the form is bound, so no fields or save button
        // are drawn for an unknown token.
        if (dataOut.eof()) {
            jspPage.setMessage(String.format("token %s 不存在！", token));
            return jspPage;
        }

        // Binding the fetched row makes the fields below show the stored values; readAll then lays
        // posted values over them on a submit.
        form1.setRecord(dataOut.current());

        UIFooter footer = jspPage.getFooter();
        // Passes the same 'append' value as the add page; what matters is only that "opera"
        // arrives non-empty, which triggers the save branch.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        new StringField(form1, "授权帐号", "UserCode_").setReadonly(true).setShowStar(true);
        // "token" is a form-only field filled from the request, not the Token_ column, so the
        // read-only display always matches the token being edited.
        new StringField(form1, "授权Token", "token").setReadonly(true);
        form1.current().setValue("token", token);
        new StringField(form1, "本机识别码", "MachineCode_").setReadonly(true);
        new StringField(form1, "计算机名", "Computer_").setRequired(true).setShowStar(true);
        new StringField(form1, "权限设置", "Permissions_").setRequired(true).setShowStar(true);
        new StringField(form1, "回调Token", "CallBackToken_");
        new StringField(form1, "备注", "Remark_");
        form1.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // Only the four editable fields are sent; UserCode_ and MachineCode_ are read-only
            // here and never change. Unlike append(), no empty-field check is done in this method
            // before the call.
            DataRow headIn = new DataRow();
            headIn.setValue("Token_", token);
            headIn.setValue("Permissions_", getRequest().getParameter("Permissions_"));
            headIn.setValue("Computer_", getRequest().getParameter("Computer_"));
            headIn.setValue("CallBackToken_", getRequest().getParameter("CallBackToken_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            ServiceSign svr2 = AdminServices.TAppOurInfo.modifyERPToken.callRemote(new CenterToken(this), headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // The page stays on the edit form rather than redirecting, so the fields keep the
            // just-posted values.
            jspPage.setMessage("保存成功！");
        }
        return jspPage;
    }

    /**
     * 删除
     **/
    public IPage delete() {
        // Writes to the same per-user buffer key that execute() reads, since the redirect drops
        // request state.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAuthorizeToken")) {
            String token = getRequest().getParameter("token");
            ServiceSign svr = AdminServices.TAppOurInfo.deleteERPToken.callRemote(new CenterToken(this),
                    DataRow.of("Token_", token));
            // The buffer gets either the service's error text or a confirmation naming the deleted
            // token; either way the user is sent back to the list.
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", String.format("token %s 已删除！", token));
            return new RedirectPage(this, "FrmAuthorizeToken");
        }
    }

    /**
     * Passes the function id straight to the parent's callDefault and returns its result
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
