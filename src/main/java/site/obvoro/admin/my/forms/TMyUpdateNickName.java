/*
 * Serves a personal-account page that shows the user's code, login and security mobiles, nickname,
 * ERP account and QQ number, and saves edits through the remote TAppUserInfo.modify service.
 * execute and execute_phone both load the account through SvrAccountManage.download and treat a
 * non-empty "opera" request parameter as a save. After a save they redirect back to
 * TMyUpdateNickName and pass a one-shot message through a MemoryBuffer keyed by user code and form
 * name; the WeChat bind and unbind methods report through the same buffer. WeChat binding is a
 * two-request flow: bindingWeChatReq issues an encrypted, Redis-backed state and sends the browser
 * to WeChat, and bindingWeChat validates that state before binding the returned unionid.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.MyConfig;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crypt.AesUtil;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.start.login.WeChatLoginConfig;
import site.obvoro.start.login.WeChatLoginInfo;
import site.obvoro.start.login.WeChatLoginTool;

/**
 * Spring prototype scope gives every lookup of this bean a fresh instance, so per-request state
 * such as the request and user code is not shared between callers.
 */
@Webform(module = "my", name = "我的帐号", group = MenuGroupEnum.基本设置)
@Permission("base.account.update")
@Component
@Scope("prototype")
public class TMyUpdateNickName extends CustomForm {

    /**
     * Builds the page, then either saves the submitted row or shows any pending buffer message. A
     * failed download or modify call returns the page with the service message and skips the rest.
     */
    public IPage execute() throws WorkingException, UserNotFindException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmYGTMyAccount", "更改我的资料");
        header.setPageTitle("更改个人信息");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、登录手机：登录时可以使用该手机号码登录");
        section1.addLine("2、密保手机：可通过验证密保手机号找回密码、设备验证等。密保手机不绑定时，短信验证码发送到登录手机");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl()
                .setSite("FrmUserLoginMobile")
                .setName("修改登录手机")
                .putParam("userCode", getUserCode());
        section2.addUrl()
                .setSite("FrmUserSecretMobile")
                .setName("修改密保手机")
                .putParam("userCode", getUserCode());

        // Opened around the whole page build because the save branch writes "msg" and the display
        // branch reads and clears it. Both must use the same user code and form key that
        // bindingWeChat and unbindingWeChat write to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TMyUpdateNickName")) {
            // 取出微信绑定状态
            UserInfoEntity userInfo = UserList.build().get(getUserCode())
                    .orElseThrow(() -> new UserNotFindException(getUserCode()));
            String accountId = userInfo.getID_();
            // The entity only supplies the account ID; the mobiles and WeChat unionid come from
            // this remote download, not from the cached user list.
            ServiceSign svr = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", accountId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet account = svr.dataOut();
            String loginMobile = account.getString("LoginMobile_");
            String secretMobile = account.getString("SecretMobile_");
            String unionid = account.getString("WeChatUnionID_");

            // The third-party section is added only for non-phone clients. An empty unionid offers
            // the bind link, opened in a new window. Any stored unionid offers the unbind link
            // instead.
            if (!this.getClient().isPhone()) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("绑定第三方账号");
                if (Utils.isEmpty(unionid)) {
                    section3.addUrl()
                            .setSite("TMyUpdateNickName.bindingWeChatReq")
                            .setName("绑定微信账号")
                            .setTarget("_blank");
                } else {
                    section3.addUrl()
                            .setSite("TMyUpdateNickName.unbindingWeChat")
                            .setName("解绑微信帐号");
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TMyUpdateNickName");
            // Entity values are copied first so every field has a value; the two mobile fields are
            // then overwritten with the Utils.confused form of the downloaded numbers. An empty
            // downloaded number leaves the entity's value in place.
            form.current().copyValues(new DataRow().loadFromEntity(userInfo));
            if (!Utils.isEmpty(loginMobile)) {
                form.current().setValue("LoginMobile_", Utils.confused(loginMobile, 3, 4));
            }
            if (!Utils.isEmpty(secretMobile)) {
                form.current().setValue("SecretMobile_", Utils.confused(secretMobile, 3, 4));
            }

            // The save button calls the page script submitForm with this form's id. The save
            // branch below runs whenever the request carries a non-empty opera parameter.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, "我的帐号", "Code_")
                    .setReadonly(true);
            new StringField(form, "登录手机", "LoginMobile_")
                    .setReadonly(true);
            new StringField(form, "密保手机", "SecretMobile_")
                    .setReadonly(true);
            new StringField(form, "我的昵称", "Name_")
                    .setPlaceholder("不允许为空")
                    .setRequired(true);
            StringField fdERP = new StringField(form, "ERP帐号", "ERPAccount_");
            fdERP.setPlaceholder("格式：ERP帐套#ERP帐号");
            fdERP.setMark(new UIText()
                    .setText("ERP帐号必须遵循以下格式：ERP帐套#ERP帐号。如不遵循，该ERP帐号不会有作用"));

            new StringField(form, "QQ号码", "QQ_");
            // Runs after every field is declared. The save branch then reads Name_, ERPAccount_
            // and QQ_ from form.current().
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // Only the four editable values are sent. The read-only code and mobile fields are
                // never posted to the modify service, and Code_ always comes from the session, not
                // from the form.
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", this.getUserCode());
                headIn.setValue("Name_", form.current().getString("Name_"));
                headIn.setValue("ERPAccount_", form.current().getString("ERPAccount_"));
                headIn.setValue("QQ_", form.current().getString("QQ_"));
                svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // Post-redirect-get: the success text is parked in the buffer and shown by the
                // following GET at the message step below, so a browser refresh does not resubmit
                // the save.
                buff.setValue("msg", "已保存成功");
                return new RedirectPage(this, "TMyUpdateNickName");
            }
            // Shows the parked message once and then blanks it, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }


    /**
     * Phone layout of the same page, built from Block108 rows whose inputs use their own names
     * (userName, qq, verifyCode) instead of the Name_ and QQ_ field codes. It adds a
     * verification-code round trip driven by the modify service's reply.
     */
    public IPage execute_phone() throws WorkingException, ServiceExecuteException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmYGTMyAccount", "更改我的资料");
        header.setPageTitle("更改个人信息");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、登录手机：登录时可以使用该手机号码登录");
        section1.addLine("2、密保手机：可通过验证密保手机号找回密码、设备验证等。密保手机不绑定时，短信验证码发送到登录手机");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl()
                .setSite("FrmUserLoginMobile")
                .setName("修改登录手机")
                .putParam("userCode", getUserCode());
        section2.addUrl()
                .setSite("FrmUserSecretMobile")
                .setName("修改密保手机")
                .putParam("userCode", getUserCode());

        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        UIForm acform = new UIForm(box);
        acform.setAction("TMyUpdateNickName");
        acform.setId("form1");

        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", acform.getId()));

        // Throws UserNotFindException when the cached user list has no entry for the session user.
        // The rows below are prefilled from this entity.
        UserInfoEntity userinfo = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        // 用户账号
        Block108 line1 = new Block108(acform);
        line1.getLabel().setText("我的帐号：");
        line1.getInput().setId("userCode");
        line1.getInput().setName("userCode");
        line1.getInput().setValue(userinfo.getCode_());
        line1.getInput().setReadonly(true);

        String accountId = userinfo.getID_();
        ServiceSign svr = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                DataRow.of("AccountID_", accountId));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet account = svr.dataOut();
        String loginMobile = account.getString("LoginMobile_");
        String secretMobile = account.getString("SecretMobile_");

        // 登录手机号码
        Block108 line3 = new Block108(acform);
        line3.getLabel().setText("登录手机：");
        line3.getInput().setId("loginMobile");
        line3.getInput().setName("loginMobile");
        line3.getInput().setReadonly(true);
        // A missing number shows as an empty read-only input. Otherwise the Utils.confused form is
        // shown, as in execute.
        if (Utils.isEmpty(loginMobile)) {
            line3.getInput().setValue("");
        } else {
            line3.getInput().setValue(Utils.confused(loginMobile, 3, 4));
        }

        // 密保手机号码
        Block108 line6 = new Block108(acform);
        line6.getLabel().setText("密保手机：");
        line6.getInput().setId("secretMobile");
        line6.getInput().setName("secretMobile");
        line6.getInput().setReadonly(true);
        if (Utils.isEmpty(secretMobile)) {
            line6.getInput().setValue("");
        } else {
            line6.getInput().setValue(Utils.confused(secretMobile, 3, 4));
        }

        // 用户昵称
        Block108 line2 = new Block108(acform);
        line2.getLabel().setText("我的昵称：");
        line2.getInput().setId("userName");
        line2.getInput().setName("userName");
        line2.getInput().setValue(userinfo.getName_());
        line2.getInput().setPlaceholder("请输入你的昵称");

        // QQ号码
        Block108 line4 = new Block108(acform);
        line4.getLabel().setText("QQ号码：");
        line4.getInput().setId("qq");
        line4.getInput().setName("qq");
        line4.getInput().setValue(userinfo.getQQ_());
        line4.getInput().setPlaceholder("请输入您的QQ号码");

        // Read before the buffer is opened; the buffer is needed in both the save and display
        // branches.
        String submit = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TMyUpdateNickName")) {
            if (submit != null && !"".equals(submit)) {
                String userName = getRequest().getParameter("userName");
                String qq = getRequest().getParameter("qq");
                String verifyCode = getRequest().getParameter("verifyCode");

                // Nickname emptiness is checked here on the server, since the phone inputs carry
                // no required flag.
                if (userName == null || "".equals(userName)) {
                    jspPage.setMessage("用户昵称不允许为空，请输入用户昵称！");
                    return jspPage;
                }

                // The submitted code is compared with the buffered one only when the user typed a
                // code. For example, buffered "1234" and typed "1243" is rejected here, while an
                // empty typed code skips the check and goes straight to the service.
                String verifyCode_buff = buff.getString("verifyCode");
                if ((verifyCode != null && !"".equals(verifyCode)) && !verifyCode.equals(verifyCode_buff)) {
                    jspPage.setMessage("您输入的验证码有误，请重新输入！");
                    // The Block108 inputs were prefilled from the entity, so the submitted values
                    // are written back to keep the user's edits. A verification-code row is then
                    // added for the retry.
                    line2.getInput().setValue(userName);
                    line4.getInput().setValue(qq);
                    Block108 line5 = new Block108(acform);
                    line5.getLabel().setText("验证码：");
                    line5.getInput().setId("verifyCode");
                    line5.getInput().setName("verifyCode");
                    line5.getInput().setPlaceholder("请输入您收到的验证码");
                    return jspPage;
                }

                // VerifyCode_ is sent even when null or empty; the modify service's reply decides
                // whether a code is required.
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", this.getUserCode());
                headIn.setValue("QQ_", qq);
                headIn.setValue("Name_", userName);
                headIn.setValue("VerifyCode_", verifyCode);
                svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this), headIn);
                // On failure the service head's VerifyCode is buffered for the next comparison. A
                // non-empty MsgInfo re-renders the form with a verification-code row; any other
                // failure redirects with the service message.
                if (svr.isFail()) {
                    verifyCode_buff = svr.dataOut().head().getString("VerifyCode");
                    buff.setValue("verifyCode", verifyCode_buff);
                    String msg = svr.dataOut().head().getString("MsgInfo");
                    if (msg != null && !"".equals(msg)) {
                        jspPage.setMessage(msg);
                        line2.getInput().setValue(userName);
                        line4.getInput().setValue(qq);
                        Block108 line5 = new Block108(acform);
                        line5.getLabel().setText("验证码：");
                        line5.getInput().setId("verifyCode");
                        line5.getInput().setName("verifyCode");
                        line5.getInput().setPlaceholder("请输入您收到的验证码");
                        return jspPage;
                    } else {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TMyUpdateNickName");
                    }
                }
                // Clearing the buffered code after success stops an old code from being compared
                // against the next save.
                buff.setValue("msg", "您的个人信息已保存成功！");
                buff.setValue("verifyCode", "");
                return new RedirectPage(this, "TMyUpdateNickName");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Static page: the slider and the screen-size labels carry no server logic. The included
     * script js/option/settingPageSize.js is the only code here tied to them.
     */
    public IPage settingPageSize() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("设置界面缩放比例");
        jspPage.addScriptFile("js/option/settingPageSize.js");

        // 范围选项
        UIGroupBox uiGroupBox = new UIGroupBox(jspPage.getContent());
        uiGroupBox.setCssClass("range-box");
        new UISpan(uiGroupBox).setText("界面缩放比例（80%-120%）");
        new UISpan(uiGroupBox).setText("当前值为：<i id='original'>100</i>");
        new UITextBox(uiGroupBox).setType("range").setId("range");

        // 常规选项
        UIGroupBox common = new UIGroupBox(jspPage.getContent());
        common.setCssClass("screen-size");
        new UISpan(common).setText("4寸以下");
        new UISpan(common).setText("4寸--5寸以下");
        new UISpan(common).setText("5寸");
        new UISpan(common).setText("5.5寸");
        new UISpan(common).setText("6寸及以上");
        new UISpan(common).setText("恢复默认");

        return jspPage;
    }

    /**
     * The state is the current millisecond time followed by the user code. For example,
     * 1700000000000 and "u01" give "1700000000000u01" before encryption. bindingWeChat reads the
     * first 13 characters back as the timestamp.
     */
    public IPage bindingWeChatReq() throws Exception {
        String state = System.currentTimeMillis() + getUserCode();
        state = AesUtil.encrypt(state, AesUtil.getSecretKey("wxbind"));
        String key = String.join(":", "wxbind", state);
        // The Redis key is "wxbind:" plus the encrypted state and holds the user code for 300
        // seconds, matching the five-minute limit that bindingWeChat checks.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, 5 * 60, getUserCode());
        }

        UrlRecord record = new UrlRecord();
        // redirect_uri is the external host plus the forms path plus
        // TMyUpdateNickName.bindingWeChat, so WeChat returns code and state to the callback below.
        String host = MyConfig.product().external() + "/"
                + Application.getBean(IAppConfig.class).getFormsPath() + "/";
        record.setSite("https://open.weixin.qq.com/connect/qrconnect");
        record.putParam("appid", WeChatLoginConfig.WEB_APPID);
        record.putParam("response_type", "code");
        record.putParam("scope", "snsapi_login");
        record.putParam("redirect_uri", host + "TMyUpdateNickName.bindingWeChat");
        record.putParam("state", state);

        return new RedirectPage().setUrl(record.getUrl());
    }

    /**
     * Callback from WeChat's QR login. It accepts a request only when the state decrypts, is under
     * five minutes old, still exists in Redis, and names the current session user. Only then does
     * it exchange the code for a unionid and call the bind service.
     */
    public IPage bindingWeChat() throws WorkingException {
        // 获取传递回来的参数
        String code = getRequest().getParameter("code");
        String state = getRequest().getParameter("state");

        // 解析加密信息
        String decryptState = null;
        // Any decryption failure, including a missing or tampered state, becomes the generic
        // "系统异常" error.
        try {
            decryptState = AesUtil.decrypt(state, AesUtil.getSecretKey("wxbind"));
        } catch (Exception e) {
            throw new WorkingException("系统异常");
        }

        // 判断是否过期
        long timestamp = Long.parseLong(decryptState.substring(0, 13));
        long now = System.currentTimeMillis();
        if (now - timestamp > 5 * 60 * 1000) {
            throw new WorkingException("已超时，请重新发起绑定");
        }

        // 获取缓存 userCode
        String key = String.join(":", "wxbind", state);
        String userCode = "";
        // The key is deleted right after reading, so each state can complete at most one bind. A
        // missing key, whether expired or already used, raises the generic error.
        try (Jedis redis = JedisFactory.getJedis()) {
            if (!redis.exists(key)) {
                throw new WorkingException("系统异常");
            }
            userCode = redis.get(key);
            redis.del(key);
        }

        // userCode 解析比对
        if (Utils.isEmpty(userCode)) {
            throw new WorkingException("系统异常");
        }
        // Three values must agree: the Redis value, the user code embedded after the timestamp,
        // and the logged-in user. This stops a state issued to one user from binding another
        // user's account.
        if (userCode.equals(decryptState.substring(13)) && userCode.equals(getUserCode())) {

            DataRow row = WeChatLoginTool.getAccountToken(
                    WeChatLoginConfig.WEB_APPID,
                    WeChatLoginConfig.WEB_SECRET,
                    code);
            // A WeChat error reply carries errcode; its errmsg is surfaced as the page error.
            if (row.hasValue("errcode")) {
                throw new WorkingException(row.getString("errmsg"));
            }
            WeChatLoginInfo userInfo = WeChatLoginTool.getUserInfo(
                    row.getString("access_token"),
                    row.getString("openid"));
            String unionid = userInfo.getUnionId();
            if (Utils.isEmpty(unionid)) {
                throw new WorkingException("unionid 异常");
            }

            // Only the unionid is sent; the account being bound is not named in the row.
            ServiceSign svr = AdminServices.SvrAccountManage.bindingWeChat.callRemote(new CenterToken(this),
                    DataRow.of("UnionID_", unionid));

            // The outcome is written to the shared buffer, and the redirect below shows it once on
            // the main page.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TMyUpdateNickName")) {
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "绑定成功！");
                }
            }
            return new RedirectPage(this, "TMyUpdateNickName");
        } else {
            throw new WorkingException("系统异常");
        }
    }

    /**
     * Sends an empty row besides the CenterToken. Success and failure both redirect to
     * TMyUpdateNickName, and either message is shown once through the buffer.
     */
    public IPage unbindingWeChat() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TMyUpdateNickName")) {
            ServiceSign svr = AdminServices.SvrAccountManage.unbindingWeChat.callRemote(new CenterToken(this),
                    DataRow.of());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this).setUrl("TMyUpdateNickName");
            }
            buff.setValue("msg", "解绑成功");
        }
        return new RedirectPage(this, "TMyUpdateNickName");
    }

    /**
     * Dispatch is delegated to callDefault, which routes requests such as
     * TMyUpdateNickName.bindingWeChat to the methods of this form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
