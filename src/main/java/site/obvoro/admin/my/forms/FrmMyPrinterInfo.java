/*
 * Serves the page where a user manages remote printer authorization tokens and chooses a default
 * print device. execute lists the user's tokens from the remote service and links each row to
 * modifyToken, deleteToken and a clipboard copy. appendToken and modifyToken show a form first and
 * call the remote service only when the request carries a non-empty opera parameter. deleteToken
 * stores its outcome under msg in a per-user memory buffer, and execute shows that message once
 * and clears it after the redirect back. setDefaultMachinePrinter reads the user's option set,
 * changes one option and saves it.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.RemoteMacinePrinter;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the container build a new instance on each lookup, so state held by this
 * form is not shared between lookups.
 */
@Webform(module = "my", name = "设置我的打印机", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class FrmMyPrinterInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {

        // 设置界面元素
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("设置我的打印机");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 便签
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("在此设置我的远程打印机以及授权Token");

        // 链接
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmMyPrinterInfo.setDefaultMachinePrinter")
                .setName("设置默认打印设备");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmMyPrinterInfo.appendToken");

        jspPage.addScriptFile("js/clipboard.min.js");

        // 内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMyPrinterInfo.authorizeToken")) {
            // The download is called with an empty DataSet here, while modifyToken passes a Token_
            // value to fetch a single row.
            ServiceSign svr = AdminServices.SvrMyPrinterInfo.download.callRemote(new CenterToken(this), new DataSet());
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "计算机名", "Computer_", 8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "本机识别码", "MachineCode_", 8);
            StringField col3 = new StringField(grid, "权限设置", "Permissions_", 5);
            StringField col4 = new StringField(grid, "备注", "Remark_", 8);

            OperaField opera1 = new OperaField(grid);
            // Each row's links carry that row's Token_ as the token parameter, which modifyToken
            // and deleteToken read back from the request.
            opera1.setField("opera1").setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmMyPrinterInfo.modifyToken");
                url.putParam("token", ds.getString("Token_"));
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setShortName("").setValue("删除")
                    .createUrl((ds, url) -> {
                        url.setSite("FrmMyPrinterInfo.deleteToken");
                        url.putParam("token", ds.getString("Token_"));
                    });

            OperaField opera3 = new OperaField(grid);
            opera3.setField("opera3").setShortName("").setValue("复制")
                    .createUrl((ds, url) -> {
                        // Builds a javascript: link whose text is user code, token and a fixed
                        // suffix joined by colons. For example, user U01 with token T9 gives
                        // U01:T9: followed by the suffix. The clipboard script added above is
                        // loaded on the page for this link.
                        url.setSite("javascript:copyText('%s:%s:ditengprintservice')", getUserCode(), ds.getString("Token_"));
                    });
            // Only phone clients get this multi-line layout. The first line holds the row number,
            // the computer name and the three links, and the machine code, permissions and remark
            // each get a line of their own.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2, opera3);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }
            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then overwritten with an empty string, so a later
            // visit does not show it again.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows a form for adding a token for the current user, and on submission asks the remote
     * append service to create it.
     */
    public IPage appendToken() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyPrinterInfo", "设置我的打印机");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);

        //便签
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增远程访问系统的授权Token");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmMyPrinterInfo.appendToken");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        new StringField(form1, "授权帐号", "UserCode_").setPlaceholder("授权帐号不允许为空！")
                .setShowStar(true).setReadonly(true);
        // UserCode_ is filled from the session user and is read-only. The save below also takes
        // the user code from the session, not from the posted form.
        form1.current().setValue("UserCode_", getUserCode());
        new StringField(form1, "备注", "Remark_");

        form1.readAll();

        // A missing or empty opera parameter means the form is only being displayed; only a
        // submission goes on to the remote append.
        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        //组装head
        DataRow headIn = new DataRow();
        headIn.setValue("UserCode_", getUserCode());
        headIn.setValue("Remark_", getRequest().getParameter("Remark_"));

        ServiceSign svr2 = AdminServices.SvrMyPrinterInfo.append.callRemote(new CenterToken(this), headIn);
        // On failure the form stays open with the service's message. On success the redirect sends
        // the user back to the list, which execute reloads.
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.dataOut().message());
            return jspPage;
        } else {
            return new RedirectPage(this, "FrmMyPrinterInfo");
        }
    }

    /**
     * Loads the token named by the token URL parameter into a form and, on submission, saves only
     * its remark.
     */
    public IPage modifyToken() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyPrinterInfo", "设置我的打印机");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);

        //便签
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改远程访问系统的授权相关信息");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmMyPrinterInfo.modifyToken");
        // 获取URL参数token
        String token = getRequest().getParameter("token");
        // 根据token查询条目内容，并显示内容
        ServiceSign svr = AdminServices.SvrMyPrinterInfo.download.callRemote(new CenterToken(this), DataRow.of("Token_", token));
        DataSet dataOut = svr.dataOut();
        // An unknown or missing token gives an empty result, and the page stops with a message
        // before any fields are added.
        if (dataOut.eof()) {
            jspPage.setMessage(String.format("token %s 不存在！", token));
            return jspPage;
        }
        // The fetched row becomes the form record, so the read-only fields show the stored values.
        form1.setRecord(dataOut.current());

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        new StringField(form1, "授权帐号", "UserCode_").setReadonly(true).setShowStar(true);
        new StringField(form1, "授权Token", "Token_").setReadonly(true);
        new StringField(form1, "本机识别码", "MachineCode_").setReadonly(true);
        new StringField(form1, "计算机名", "Computer_").setRequired(true).setShowStar(true).setReadonly(true);
        new StringField(form1, "权限设置", "Permissions_").setRequired(true).setShowStar(true).setReadonly(true);
        new StringField(form1, "备注", "Remark_");

        form1.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        //组装head
        DataRow headIn = new DataRow();
        // Only the token and the remark are sent, so fields marked read-only cannot be changed
        // through this form. After saving, the same page is returned with a message instead of a
        // redirect.
        headIn.setValue("Token_", token);
        headIn.setValue("Remark_", getRequest().getParameter("Remark_"));

        ServiceSign svr2 = AdminServices.SvrMyPrinterInfo.modify.callRemote(new CenterToken(this), headIn);
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.dataOut().message());
            return jspPage;
        } else {
            jspPage.setMessage("保存成功！");
            return jspPage;
        }
    }

    /**
     * Deletes the token given in the URL. Whether the call fails or succeeds, the outcome goes
     * into the buffer that execute reads, so the message is still there after the redirect to the
     * list.
     */
    public IPage deleteToken() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmMyPrinterInfo.authorizeToken")) {
            String token = getRequest().getParameter("token");
            ServiceSign svr = AdminServices.SvrMyPrinterInfo.delete.callRemote(new CenterToken(this), DataRow.of("Token_", token));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("token %s 已删除！", token));
            }
            return new RedirectPage(this, "FrmMyPrinterInfo");
        }
    }

    /**
     * Shows a choice of the user's print devices and printers, preselects the saved choice, and on
     * submission stores it as one entry in the user's option set.
     */
    public IPage setDefaultMachinePrinter() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyPrinterInfo", "设置我的打印机");
        header.setPageTitle("设置");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 便签
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置默认打印设备及打印机");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        // The option's key is used three ways: as the option code in the query, as the form field
        // name and as the request parameter name read on submit.
        RemoteMacinePrinter rmp = Application.getBean(RemoteMacinePrinter.class);
        ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                DataRow.of("UserCode_", getUserCode(), "Code_", rmp.getKey()));
        // A failed read does not stop the page. The message is shown and the form is built from
        // whatever dataOut holds.
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmMyPrinterInfo.setDefaultMachinePrinter");
        form.setId("modify");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        // 获取打印设备及打印机列表
        ServiceSign svr2 = AdminServices.SvrSendPrint.getMachineData.callRemote(new CenterToken(this), new DataSet());
        DataSet dataSet = svr2.dataOut();
        OptionField fdField = new OptionField(form, rmp.getTitle(), rmp.getKey());
        while (dataSet.fetch()) {
            // Each choice stores machine code and printer name joined by a backtick; for example,
            // M1 and P1 give M1`P1. The label shows the machine name, a backslash and the printer
            // name.
            fdField.put(dataSet.getString("MachineCode_") + "`" + dataSet.getString("PrintName_")
                    , dataSet.getString("MachineName_") + " \\ " + dataSet.getString("PrintName_"));
        }

        // Preselects the saved value when the user already has this option.
        if (!ds.eof()) {
            form.current().setValue(fdField.getField(), ds.getString("Value_"));
        }

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        // 获取表单中的值
        String value = getRequest().getParameter(rmp.getKey());

        // 获取当前用户的所有配置
        ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                DataRow.of("UserCode_", getUserCode()));
        // This second read fetches all of the user's options, not only this one, so that the rest
        // can be sent back unchanged.
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.dataOut().message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();

        // 准备待保存的数据结构
        DataSet ds3 = new DataSet();
        ds3.head().setValue("UserCode", getUserCode());

        // 将原数据保存至待保存数据中
        while (ds1.fetch()) {
            // Every existing option is copied in, so the save request carries the user's other
            // options alongside the changed one.
            ds3.append();
            ds3.copyRecord(ds1.current());
        }

        // 定位或新增该选项
        if (!ds3.locate("Code_", rmp.getKey())) {
            // If the key is missing a new row is added for it. Either way the cursor then rests on
            // that row, and that is the row that gets Value_ below.
            ds3.append();
            ds3.setValue("Code_", rmp.getKey());
        }
        ds3.setValue("Value_", value);


        // 调用远程更新配置
        ServiceSign svr3 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), ds3);
        if (svr3.isFail()) {
            jspPage.setMessage(svr3.dataOut().message());
            return jspPage;
        } else {
            jspPage.setMessage("设置该参数成功！");
            return jspPage;
        }
    }

    /**
     * Sends every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
