/*
 * Web form for managing the link (互联) between the current account and a supplier. execute reads
 * mobile, code and shortName for this user, asks the central service for the link status, and
 * redirects. It goes to showConnect, which shows an existing link card, or to showUnunited, which
 * lists companies the supplier can be linked to. createApply, cancelApply and updateFinal are
 * action endpoints: each calls a service, leaves a result message in a per-user MemoryBuffer and
 * redirects back to execute. The display pages show that message once and then clear it.
 */
package site.obvoro.admin.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registered as a web form in module TLink and guarded by the sell.base.manage permission;
 * prototype scope gives each request its own instance.
 */
@LastModified(name = "王小明", date = "2023-09-05")
@Webform(module = "TLink", name = "互联申请管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmAssistant extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant")) {
            String mobile = jspPage.getValue(buff, "mobile");
            String code = jspPage.getValue(buff, "code");
            String shortName = jspPage.getValue(buff, "shortName");
            //首先判断手机号是否存在
            if ("".equals(mobile)) {
                try (MemoryBuffer buffSup = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
                    buffSup.setValue("msg", "协力供应商的手机号码不允许为空！");
                    return new RedirectPage(this, "TFrmSupInfo.modify");
                }
            }
            // The status query is keyed only by the supplier code and runs under the central
            // token.
            ServiceSign svr = AdminServices.SvrApplyLink.getStatusFromCusToSup
                    .callRemote(new CenterToken(this), DataRow.of("SupCode_", code));
            // On failure, only the service message is shown on an otherwise empty page.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            //是否存在互联关系
            DataRow headOut = svr.dataOut().head();
            UrlRecord url = new UrlRecord();
            // ExistLink travels as a URL parameter so that showUnunited can leave out the
            // enterprise-number field and search button when a link relation already exists.
            if (headOut.getBoolean("ExistLink")) {
                url.putParam("ExistLink", "true");
            } else {
                url.putParam("ExistLink", "false");
            }
            // A non-empty DownCusCode_ picks the branch. showConnect needs only the card number,
            // while showUnunited needs code, mobile and shortName to fill its form. Example: with
            // DownCusCode_ empty, the target is FrmAssistant.showUnunited with ExistLink, code,
            // mobile and shortName as parameters.
            if (!"".equals(headOut.getString("DownCusCode_"))) {
                //已有下游客户代码，展示互联信息
                url.setSite("FrmAssistant.showConnect");
                url.putParam("cardNo", headOut.getString("CardNo_"));
            } else {
                //否则展示未互联页面
                url.setSite("FrmAssistant.showUnunited");
                url.putParam("code", code);
                url.putParam("mobile", mobile);
                url.putParam("shortName", shortName);
            }
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Read-only view of one link card, looked up by the cardNo passed from execute.
     */
    public IPage showConnect() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", "供应商资料维护");
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle("互联管理");
        //调用服务返回供应商信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant.showConnect")) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            //调用互联卡详细信息
            ServiceSign svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // eof means the service returned no rows, so a card number that matches nothing gets
            // its own message instead of an empty form.
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此互联卡 %s 的相关信息！", cardNo));
                return jspPage;
            }
            //写入尾部
            UIFooter footer = jspPage.getFooter();
            // The footer button offers the opposite of the current Final_ flag. An active card
            // (true) gets a stop link with final=false, and an inactive one gets an enable link
            // with final=true; both are handled by updateFinal.
            if (dataOut.getBoolean("Final_")) {
                footer.addButton("停用互联卡", String.format("FrmAssistant.updateFinal?cardNo=%s&final=false", cardNo));
            } else {
                footer.addButton("启用互联卡", String.format("FrmAssistant.updateFinal?cardNo=%s&final=true", cardNo));
            }
            // Binds the form to the returned current row; the fields added afterwards display
            // values from it.
            search.setRecord(dataOut.current());
            //互联卡信息
            StringField col1 = new StringField(search, "互联卡号", "CardNo_");
            col1.setReadonly(true);
            StringField col3 = new StringField(search, "上游帐套", "SupCode_");
            col3.setReadonly(true);
            StringField col4 = new StringField(search, "上游简称", "UpSupName_");
            col4.setReadonly(true);
            //客户类型：企业用户、会员用户
            StringField colup = new StringField(search, "客户类型", "CusUPLevel_");
            colup.setReadonly(true);
            colup.createText((record, html) -> {
                int cusUPLevel = record.getInt("CusUPLevel_");
                // Example: CusUPLevel_ 0, 1 or 2 shows 企业用户; 3 or more shows 会员用户.
                html.println(cusUPLevel < 3 ? "企业用户" : "会员用户");
            });
            //互联状态
            StringField col9 = new StringField(search, "互联状态", "Final_");
            col9.createText((record, html) -> {
                // Final_ false with a non-empty UpSupCode_ shows as stopped, Final_ false with an
                // empty UpSupCode_ shows as still applying, and Final_ true shows as linked.
                if (!record.getBoolean("Final_")) {
                    if (!"".equals(record.getString("UpSupCode_"))) {
                        html.print("停用");
                    } else {
                        html.print("互联申请中");
                    }
                } else {
                    html.print("已互联");
                }
            });
            col9.setReadonly(true);

            search.readAll();
            //页面说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("显示已连接协力供应商信息");
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then blanked in the buffer, so a reload does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Lists companies the supplier may link to, with a per-row action to apply or to cancel a
     * pending application.
     */
    public IPage showUnunited() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", "供应商资料维护");
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle("互联管理");
        UIFooter footer = jspPage.getFooter();
        // createApply and cancelApply write their messages to this same buffer key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant.showUnunited")) {
            String code = jspPage.getValue(buff, "code");
            String mobile = jspPage.getValue(buff, "mobile");
            String shortName = jspPage.getValue(buff, "shortName");
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form posts back to this page, so a search reruns the whole method with
            // the entered CorpNo_.
            search.setAction("FrmAssistant.showUnunited");
            //记录供应商手机号码和名称
            StringField colSupNo = new StringField(search, "协力商代码", "SupCode_");
            colSupNo.setHidden(true);
            StringField colMobile = new StringField(search, "电话号码", "Mobile_");
            colMobile.setHidden(true);
            StringField colName = new StringField(search, "协力商简称", "SupName_");
            colName.setReadonly(true);
            StringField colStatus = new StringField(search, "互联状态", "StatusName_");
            colStatus.setReadonly(true);
            // The form row is filled from the execute parameters; its hidden SupCode_ and Mobile_
            // values also go into the searchLinkSup request through search.current().
            search.current().setValue("SupName_", shortName);
            search.current().setValue("StatusName_", "未互联");
            search.current().setValue("SupCode_", code);
            search.current().setValue("Mobile_", mobile);
            // When a link already exists, neither the enterprise-number field nor the search
            // button is added, so the form only shows the supplier.
            if (Boolean.parseBoolean(jspPage.getValue(buff, "ExistLink"))) {
                //已存在互联关系，不提供查询
                search.getButtons();
            } else {
                String industryCode = OurInfoList.getIndustryCode(getCorpNo());
                // The button for creating a basic-edition account is offered for every industry
                // code except these two.
                if (!"YJ003".equals(industryCode) && !"HZJS01".equals(industryCode)) {
                    footer.addButton("建立普及版", String.format("TFrmSupInfo.createCorpNo?code=%s", code));
                }
                StringField fdCorpNo = new StringField(search, "企业编号", "CorpNo_");
                fdCorpNo.setAutofocus(true);
                ButtonField buttonField = new ButtonField(search.getButtons(), "查询", "submit", "search");
            }
            search.readAll();
            // The whole current form row, hidden fields included, is the service input.
            ServiceSign svr = AdminServices.SvrApplyLink.searchLinkSup.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            //展示表格可申请的协力供应商
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "企业编号", "CorpNo_", 4);
            AbstractField col3 = new StringField(grid, "企业简称", "ShortName_", 6).setShortName("");
            // The column is bound to a field named "final", but its text comes from CardNo_ and
            // Final_. No card means no application yet, a card with Final_ true means linked, and
            // any other card means the application is pending.
            StringField col4 = new StringField(grid, "互联状态", "final", 4);
            col4.createText((record, html) -> {
                if (!"".equals(record.getString("CardNo_"))) {
                    if (record.getBoolean("Final_")) {
                        html.print("已互联");
                    } else {
                        html.print("互联申请中");
                    }
                } else {
                    html.print("未申请互联");
                }
            });
            AbstractField col6 = new StringField(grid, "互联卡号", "CardNo_", 4);
            col6.createUrl((record, url) -> {
                url.setSite("TFrmVineLinkEnroll.detail");
                url.putParam("cardNo", record.getString("CardNo_"));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The URL callback runs per row and also sets the value of the shared opera field. A
            // pending card links to cancelApply with 取消申请, an active card gets an empty value, and
            // a row without a card links to createApply with 互联申请.
            opera.createUrl((record, url) -> {
                if (!"".equals(record.getString("CardNo_"))) {
                    if (!record.getBoolean("Final_")) {
                        url.setSite("FrmAssistant.cancelApply");
                        url.putParam("cardNo", record.getString("CardNo_"));
                        opera.setValue("取消申请");
                    } else {
                        opera.setValue("");
                    }
                } else {
                    url.setSite("FrmAssistant.createApply");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    // The supplier code comes from the form row, not the grid row, because grid
                    // rows describe the other company.
                    url.putParam("supCode", search.current().getString("SupCode_"));
                    //提交互联申请
                    opera.setValue("互联申请");
                }
            });
            // Only on phones are two custom lines added: row number, short name and action first,
            // then enterprise number and status as a table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("申请与其他协力商互联");
            section1.addLine("建立普及版功能是直接建立普及版帐套并且和当前协力商进行互联");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Sends a link application to corpNo for supplier supCode under the central token, then tries
     * to approve it at once on the other side.
     */
    public IPage createApply() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant.showUnunited")) {
            String corpNo = getRequest().getParameter("corpNo");
            String supCode = getRequest().getParameter("supCode");
            ServiceSign svr = AdminServices.SvrApplyLink.createApplyToSup.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo, "SupCode_", supCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                //申请成功后，以对方帐套直接同意申请
                ServiceSign agreeSvr = AdminServices.SvrApplyLink.agreeApplySup.callRemote(new RemoteToken(this, corpNo), DataRow.of("CardNo_", svr.dataOut().head().getString("CardNo_")));
                if (agreeSvr.isFail()) {
                    buff.setValue("msg", "互联申请已发送，等待对方同意！");
                }
            }
            // Redirects to execute, which routes the user again; the message waits in the buffer
            // that showUnunited reads.
            return new RedirectPage(this, "FrmAssistant");
        }
    }

    /**
     * Withdraws a pending application by card number, leaving either the service error or a
     * confirmation for showUnunited.
     */
    public IPage cancelApply() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant.showUnunited")) {
            String cardNo = getRequest().getParameter("cardNo");
            ServiceSign svr = AdminServices.SvrApplyLink.cancelApplyToSup.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "互联申请已取消！");
            }
            return new RedirectPage(this, "FrmAssistant");
        }
    }

    /**
     * Turns a link card on or off from the footer buttons of showConnect.
     */
    public IPage updateFinal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssistant.showConnect")) {
            String cardNo = getRequest().getParameter("cardNo");
            String finalStatus = getRequest().getParameter("final");
            ServiceSign svr = AdminServices.SvrApplyLink.updateFinal.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo, "Final_", finalStatus));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The final parameter is passed to the service unchanged and parsed only to pick
                // the message: "true" gives 互联已启用, and any other value gives 互联已停用！.
                buff.setValue("msg", Boolean.parseBoolean(finalStatus) ? "互联已启用" : "互联已停用！");
            }
            return new RedirectPage(this, "FrmAssistant");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
