/*
 * Drives the customer-service support pages: `execute` only draws three navigation cards, two
 * linking to the `chooseCustomer` and `enable` methods here and one to a separate log form.
 * `chooseCustomer` lists available support staff from a remote search, and each row links to
 * `startCusService`. That method creates a temporary password, asks the remote service to open the
 * support account, writes a result message into a per-user `MemoryBuffer`, then redirects back to
 * the list, which shows the message once and clears it. `enable` and `disable` repeat the same
 * message-then-redirect pattern under their own buffer key.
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring hand out a fresh instance each time the bean is requested, so
 * request-bound state in one instance is not reused by another call.
 */
@Webform(module = "it", name = "启用客服支援", group = MenuGroupEnum.其它工具)
@Permission("base.account.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmStartCustomerService extends CustomForm {

    /**
     * Default entry point; it makes no service calls and only renders the navigation cards.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.setPageTitle("启动客服支援");
        jspPage.addCssFile("css/sheetCard.css");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("启动客服支援");

        UISheetCard cardChoose = new UISheetCard(jspPage.getDocument().getContent());
        cardChoose.setCaption("启用客服支援");
        // Links use the "Form.method" form, so renaming `chooseCustomer` breaks this card.
        cardChoose.getUrl().setName("选择").setUrl("TFrmStartCustomerService.chooseCustomer");
        new UIText(cardChoose).setText("说明：开启后会生成一个帐号'帐套+SS'和临时密码,提供给选择的客服人员，客服就可进入系统进行支援。");

        UISheetCard cardEnable = new UISheetCard(jspPage.getDocument().getContent());
        cardEnable.setCaption("当前支援的客服");
        cardEnable.getUrl().setName("查看或关闭").setUrl("TFrmStartCustomerService.enable");
        new UIText(cardEnable).setText("说明：如果对客服人员的操作有疑问，可根据提供的QQ,电话进行咨询；关闭后，生成的帐号会停止使用，禁止进入系统。");

        UISheetCard cardLog = new UISheetCard(jspPage.getDocument().getContent());
        cardLog.setCaption("客服的操作日志");
        // Unlike the other two cards, this one points to another form rather than to a method of
        // this class.
        cardLog.getUrl().setName("查看").setUrl("TSchViewUserLogs");
        new UIText(cardLog).setText("说明：支援的客服在系统中的操作在此会有操作日志的记录。");

        return jspPage;
    }

    /**
     * 读取客服列表
     */
    public IPage chooseCustomer() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmStartCustomerService", "启用客服支援");
        header.setPageTitle("选择并启用客服支援");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择并启用客服支援");

        // The buffer key (user code plus this form name) is the same one `startCusService` writes
        // "msg" into before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStartCustomerService")) {
            // An empty request row is sent, so the search applies no filters from this page.
            ServiceSign svr = AdminServices.SvrCustomerService.search.callRemote(new CenterToken(this), new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            // An empty result only sets a notice; execution continues and builds an empty grid.
            if (ds.eof())
                jspPage.setMessage("当前没有可以进行支援的客服！");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            {
                new ItField(grid);
                StringField col1, col2, col3, col4;
                col1 = new StringField(grid, "客户帐号", "Code_", 4);
                col2 = new StringField(grid, "客户昵称", "Name_", 6);
                col3 = new StringField(grid, "QQ号码", "Email_", 6);
                col4 = new StringField(grid, "联系电话", "Tel_", 6);
                OperaField col5 = new OperaField(grid);
                {
                    col5.setShortName("");
                    col5.setValue("选择");
                    // Each row's link carries `MachineCode_` and `Code_` as the request parameters
                    // `machineCode` and `code`, which `startCusService` reads back.
                    col5.createUrl((record, url) -> {
                        url.setSite("TFrmStartCustomerService.startCusService");
                        url.putParam("machineCode", record.getString("MachineCode_"));
                        url.putParam("code", record.getString("Code_"));
                    });
                }
                // Phone clients get a two-line row layout: code, name and the select link first,
                // then QQ and phone as a table; other clients keep the plain column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col1, col2, col5);
                    grid.addLine().addItem(col3, col4).setTable(true);
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            // Clearing "msg" after showing it makes the start result appear once, so a reload of
            // the list does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 启用客服支援
     */
    public IPage startCusService() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStartCustomerService")) {
            // A 6-character random temporary password is generated here; it goes to the service
            // and appears in the success message, and this class keeps it nowhere else.
            String password = Utils.getStrRandom(6);
            String machineCode = getRequest().getParameter("machineCode");
            String code = getRequest().getParameter("code");

            DataRow headIn = new DataRow();
            headIn.setValue("Code_", code);
            headIn.setValue("MachineCode_", machineCode);
            headIn.setValue("Password_", password);
            // `code` and `machineCode` come straight from the request and are null if the
            // parameters are absent.
            ServiceSign svr = AdminServices.SvrCustomerService.StartCusService.callRemote(new CenterToken(this), headIn);
            // On failure the service's message is buffered and the user is sent back to the list,
            // which displays it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmStartCustomerService.chooseCustomer");
            }

            String msg = "客服支援启用成功，请将下面的帐号密码提供给相关客服人员进行支援：<br/>";
            // The support account is the corp number plus "SS", e.g. corp 1001 gives 1001SS,
            // matching the wording on the first card.
            msg += "客服帐号：" + getCorpNo() + "SS";
            msg += "，临时密码：" + password;
            buff.setValue("msg", msg);
        }
        // Success and failure both end in a redirect, so refreshing the resulting page does not
        // resubmit the start request.
        return new RedirectPage(this, "TFrmStartCustomerService.chooseCustomer");
    }

    /**
     * 显示启用的客服资料
     */
    public IPage enable() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        header.addLeftMenu("TFrmStartCustomerService", "启用客服支援");
        header.setPageTitle("查看或关闭客服支援");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看或关闭客服支援");

        // This key differs from the one `chooseCustomer` uses and is shared with `disable`, so
        // messages from stopping support land here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmStartCustomerService.enable")) {
            ServiceSign svr = AdminServices.SvrCustomerService.SearchCurrentCusService.callRemote(new CenterToken(this),
                    new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmStartCustomerService.enable");
            form.setId("enable");
            // Only the dataset's current record is bound, and all fields are read-only; closing
            // support goes through the toolbar link to `disable`, not through this form.
            form.setRecord(ds.current());
            new StringField(form, "系统帐号", "Code_").setReadonly(true);
            new StringField(form, "用户名称", "Name_").setReadonly(true);
            new StringField(form, "QQ号码", "QQ_").setReadonly(true);
            new StringField(form, "联系电话", "Mobile_").setReadonly(true);
            new BooleanField(form, "帐号启用", "Enabled_").setReadonly(true);
            form.readAll();

            // 工具条链接
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            sheetUrl.addUrl().setName("停用客服支援帐号").setSite("TFrmStartCustomerService.disable");
            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 停用代客服启用客服支援
     */
    public IPage disable() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmStartCustomerService.enable")) {
            // An empty row is sent, so this page does not name which support account to stop.
            ServiceSign svr = AdminServices.SvrCustomerService.StopCusService.callRemote(new CenterToken(this),
                    new DataRow());
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "客服支援已经关闭");
        }
        // Redirecting to `enable` lets that page show and clear the buffered outcome.
        return new RedirectPage(this, "TFrmStartCustomerService.enable");
    }

    /**
     * Dispatching a function code is left to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
