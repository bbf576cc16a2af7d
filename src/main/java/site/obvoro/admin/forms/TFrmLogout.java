/*
 * Builds the confirmation page shown before a user leaves the system, in a PC layout from execute
 * and a phone layout from execute_phone, and performs the sign-out itself in exit. Both layouts
 * call the remote getLoginTime service, take the current login time from the record read first and
 * a previous login time from a second record when present, then show corp code, user name and both
 * times with a confirm and a cancel button. The confirm button's script targets TFrmLogout.exit,
 * which runs AppLogout and then redirects to WebDefault carrying the client id and device.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.start.login.AppLogout;

@Webform(module = "my", name = "退出系统", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmLogout extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmLogout.class);

    @Override
    public IPage execute() throws ServiceExecuteException {
        // A NullPointerException anywhere while building the PC page is logged and turned into a
        // redirect to TFrmLogout.exit, so the user is signed out instead of seeing an error;
        // execute_phone has no such catch.
        try {
            UICustomPage jspPage = new UICustomPage(this);
            jspPage.addCssFile("css/FrmLogout-pc.css");
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("退出系统");
            String corpNo = this.getCorpNo();
            String name = UserList.getName(this.getUserCode());

            // The request row is empty; if the call fails, only the service's message is put on
            // the page and none of the layout below is built.
            ServiceSign svr = AdminServices.SvrUserLogout.getLoginTime.callRemote(new CenterToken(this), new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Read before the cursor is moved, so this value comes from the record that is current
            // when the call returns.
            String loginTime = dataOut.getString("LoginTime_");
            String upLoginTime = null;
            // A previous time is taken only when exactly two records come back; with one record,
            // or with three or more, upLoginTime stays null.
            if (dataOut.size() == 2) {
                dataOut.setRecNo(2);
                upLoginTime = dataOut.getString("LoginTime_");
            }
            // Turns null or empty into "", so the "previous login" row shows a blank value rather
            // than the text null.
            upLoginTime = Utils.isEmpty(upLoginTime) ? "" : upLoginTime;

            // 头部页面顶部
            UIDiv headerDiv = new UIDiv(jspPage.getContent());
            headerDiv.setCssClass("header");
            // The link text is raw img markup for the logo, and the link leads to WebDefault.
            new UIUrl(headerDiv).setText(String.format("<img src='%s' />", ImageConfig.NEW_LOGO())).setSite("WebDefault");

            UIDiv content = new UIDiv(jspPage.getContent());
            content.setCssClass("main");

            UIDiv frame = new UIDiv(content);

            // title
            UISpan span = new UISpan(frame);
            span.setText("用户退出信息");

            // 信息列表
            new UIDiv(frame).setText("<span>企业代码：</span>" + corpNo).setCssClass("userInfo");
            new UIDiv(frame).setText("<span>用户姓名：</span>" + name).setCssClass("userInfo");
            new UIDiv(frame).setText("<span>上次登录：</span>" + upLoginTime).setCssClass("userInfo");
            new UIDiv(frame).setText("<span>本次登录：</span>" + loginTime).setCssClass("userInfo");

            UIDiv div6 = new UIDiv(frame);
            div6.setCssClass("login_message");
            new UISpan(div6).setText("注意:");
            new UISpan(div6).setText("您真的要退出系统吗？ 如果您遇到任何的系统操作问题，可联系 <a href='TFrmContact'>客服</a> 进行咨询。");
            UIDiv btnBox = new UIDiv(frame);
            btnBox.setCssClass("btnBox");
            UIButton confirm = new UIButton(btnBox);
            confirm.setText("确认退出");
            // appLogout is given TFrmLogout.exit, the exit method below; the cancel button only
            // returns to WebDefault and signs nothing out.
            confirm.setOnclick("appLogout('TFrmLogout.exit')");
            confirm.setId("exit");
            UIButton cancel = new UIButton(btnBox);
            cancel.setText("返回首页");
            cancel.setOnclick("callForm('WebDefault')");

            // 底部页尾
            new UIFoot(this, jspPage.getContent());

            return jspPage;
        } catch (NullPointerException e) {
            log.warn(e.getMessage(), e);
            // Sends the user straight to exit, so logout still happens when the page cannot be
            // built.
            return new RedirectPage(this, "TFrmLogout.exit");
        }
    }

    @Override
    public IPage execute_phone() throws ServiceExecuteException {

        UICustomPage jspPage = new UICustomPage(this);
        // The phone layout hides the aside and loads its own stylesheet; it has no logo header and
        // no footer, and each row pairs an icon with a label.
        jspPage.disableAside();
        jspPage.addCssFile("css/FrmLogout-phone.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("退出系统");
        String corpNo = this.getCorpNo();
        String name = UserList.getName(this.getUserCode());

        ServiceSign svr = AdminServices.SvrUserLogout.getLoginTime.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        String loginTime = dataOut.getString("LoginTime_");
        String upLoginTime = null;
        // The same two-record rule as the PC page: any other record count leaves the previous time
        // blank.
        if (dataOut.size() == 2) {
            dataOut.setRecNo(2);
            upLoginTime = dataOut.getString("LoginTime_");
        }
        upLoginTime = Utils.isEmpty(upLoginTime) ? "" : upLoginTime;

        UIDiv frame = new UIDiv(jspPage.getContent());
        {
            UIUl phoneList = new UIUl(frame);
            {
                UIDiv companyCode = new UIDiv(phoneList);
                UIDiv companyDiv = new UIDiv(companyCode);
                new UIImage(companyDiv).setSrc(ImageConfig.Logout_Code());
                new UISpan(companyDiv).setText("企业代码");
                new UISpan(companyCode).setText(corpNo);

                UIDiv userName = new UIDiv(phoneList);
                UIDiv userNameDiv = new UIDiv(userName);
                new UIImage(userNameDiv).setSrc(ImageConfig.Logout_UserName());
                new UISpan(userNameDiv).setText("用户姓名");
                new UISpan(userName).setText(name);

                UIDiv lastLogin = new UIDiv(phoneList);
                UIDiv lastLoginDiv = new UIDiv(lastLogin);
                new UIImage(lastLoginDiv).setSrc(ImageConfig.Logout_Prev());
                new UISpan(lastLoginDiv).setText("上次登录");
                new UISpan(lastLogin).setText(upLoginTime);

                UIDiv nowLogin = new UIDiv(phoneList);
                UIDiv nowLoginDiv = new UIDiv(nowLogin);
                new UIImage(nowLoginDiv).setSrc(ImageConfig.Logout_This());
                new UISpan(nowLoginDiv).setText("本次登录");
                new UISpan(nowLogin).setText(loginTime);
            }

            UIDiv div = new UIDiv(frame);
            div.setCssClass("login_message");
            new UISpan(div).setText("注意:");
            new UISpan(div).setText("您真的要退出系统吗？ 如果您遇到任何的系统操作问题，可联系 <a href='TFrmContact'>客服</a> 进行咨询");

            UIDiv btnBox = new UIDiv(frame);
            {
                UIButton confirm = new UIButton(btnBox);
                confirm.setText("确认退出");
                // Same targets as on the PC page, so both layouts end in the one exit method.
                confirm.setOnclick("appLogout('TFrmLogout.exit')");
                confirm.setId("exit");
                UIButton cancel = new UIButton(btnBox);
                cancel.setText("返回首页");
                cancel.setOnclick("callForm('WebDefault')");
            }
        }

        return jspPage;
    }

    public IPage exit() {
        String device = getClient().getDevice();
        // A missing device falls back to "pc", so the redirect always carries a device parameter.
        if (Utils.isEmpty(device)) device = "pc";
        // Client id and device are read before AppLogout runs, and both are then passed to
        // WebDefault in the redirect.
        String clientid = this.getClient().getId();

        new AppLogout(this).exec();
        return new RedirectPage(this, String.format("WebDefault?CLIENTID=%s&device=%s", clientid, device));
    }

    @Override
    public boolean passDevice() {
        return true;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id, including exit, is handed to the base class's callDefault for
        // dispatch.
        return super.callDefault(funcId);
    }
}
