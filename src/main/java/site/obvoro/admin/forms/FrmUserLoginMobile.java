/*
 * Lets an administrator change a user's login mobile in two steps. sendVerifyCode checks the new
 * number, stores a six-digit code in Redis for TimeOut minutes under a key built from this class
 * and that number, then texts the code. execute renders the form and, when submitted, rechecks the
 * number, compares the typed code with the Redis value, deletes it and calls the remote user-info
 * modify service. The Redis key is the only state joining the two calls, so a submit succeeds only
 * after sendVerifyCode stored a code for the same number. On success it redirects to the UserInfo
 * page or, when returnUrl is given, through modifyDriverPhone, which updates the driver record
 * before redirecting to returnUrl.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyVerifyCode;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIHintInputBox;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", group = MenuGroupEnum.其它工具, name = "修改用户登录手机")
@Permission("users")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-01-26")
public class FrmUserLoginMobile extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmUserLoginMobile.class);
    // 设置验证码过期时间
    public static final int TimeOut = 5;

    @Override
    public IPage execute() throws UserNotFindException, ServiceExecuteException {
        String userCode = this.getRequest().getParameter("userCode");

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/sys/FrmUserLoginMobile.js");
        jspPage.addCssFile("css/sys/FrmUserLoginMobile.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
        header.addLeftMenu(String.format("TFrmSCMAccount.modifyData?code=%s", userCode), "修改用户资料");
        header.setPageTitle("修改用户登录手机");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("帐号详情");
        // The user lookup runs before any submit handling, so an unknown userCode raises
        // UserNotFindException even on a plain page view.
        UserInfoEntity entity = UserList.build().get(userCode)
                .orElseThrow(() -> new UserNotFindException(userCode));

        section1.addLine("用户代码：%s", entity.getCode_());
        section1.addLine("用户名称：%s", entity.getName_());

        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("input_block");
        // 输入框外容器
        UIHintInputBox hintInputBox = new UIHintInputBox(box);
        hintInputBox.addHiddenLine("userCode", userCode);
        // 旧手机号
        String oldMobile = entity.getMobile_();
        String showMobile = "";
        // Only an existing number is masked; otherwise the value stays empty so the "(not set)"
        // placeholder shows in the read-only box.
        if (!Utils.isEmpty(oldMobile)) {
            // 混淆显示旧手机号
            showMobile = Utils.confused(oldMobile, 3, 4);
        }
        hintInputBox.addLine("旧手机号", "text", "oldMobile", showMobile, "（未设置）").setReadonly(true);
        hintInputBox.addHiddenLine("userCode", userCode);
        // 新手机号
        String newMobile = this.getRequest().getParameter("mobile");
        // The submitted number is echoed back into the field, so after a validation error the user
        // does not have to retype it.
        hintInputBox.addLine("新手机号", "tel", "mobile", newMobile, "请输入您的手机号码").setPattern("[0-9]*");
        // 验证码
        hintInputBox.addSendCodeLine("验证码", "verifyCode", "", "请输入验证码",
                "获取验证码", "sendCode(this)").setPattern("[0-9]*");

        // The checkbox starts ticked with value "true"; a browser omits unticked checkboxes, so
        // isSecretMobile is then null when passed to the service.
        hintInputBox.addCheckLine("同时设为密保手机", "isSecretMobile", "true", true);

        hintInputBox.addButton("确定").setName("opera").setValue("true");
        hintInputBox.addHint("1、修改用户密保的手机号码，请先验证手机号码的有效性");
        hintInputBox.addHint("2、由于运营商存在网络延迟，可能需要稍等会儿才能收到");

        String verifyCode = this.getRequest().getParameter("verifyCode");

        String isSecretMobile = this.getRequest().getParameter("isSecretMobile");

        String submit = this.getRequest().getParameter("opera");

        // "opera" is the name and value of the confirm button, so only a button press runs
        // validation and saving; any other request just renders the form.
        if (!Utils.isEmpty(submit)) {
            if (Utils.isEmpty(newMobile)) {
                jspPage.setMessage("请输入新手机号码");
                return jspPage;
            }
            // Length and pattern must both hold: "13800138000" passes, while "23800138000" has 11
            // characters but fails because the pattern requires a leading 1.
            if (newMobile.length() != 11) {
                jspPage.setMessage("新手机号格式错误");
                return jspPage;
            }
            // 正则验证手机号的合法性
            if (!newMobile.matches("1\\d{10}")) {
                jspPage.setMessage("新手机号格式错误");
                return jspPage;
            }
            // The equality check is skipped when the user has no mobile yet, since there is
            // nothing to compare.
            if (!Utils.isEmpty(oldMobile) && oldMobile.equals(newMobile)) {
                jspPage.setMessage("新、旧手机号不允许一样");
                return jspPage;
            }
            if (Utils.isEmpty(verifyCode)) {
                jspPage.setMessage("验证码不允许为空");
                return jspPage;
            }
            // The key depends only on the new number, not the user, so the code must have been
            // requested for exactly the number now in the field.
            try (Jedis redis = JedisFactory.getJedis()) {
                String key = MemoryBuffer.buildObjectKey(FrmUserLoginMobile.class, newMobile);
                // An empty value means the setex expiry passed, the code was already used, or no
                // code was sent for this number.
                String buffVerify = redis.get(key);
                // 验证码过期
                if (Utils.isEmpty(buffVerify)) {
                    jspPage.setMessage("验证码过期，请重新获取");
                    return jspPage;
                }
                // A mismatch leaves the key in place so the user can retry until expiry; a match
                // deletes it so each code works only once.
                if (!verifyCode.equals(buffVerify)) {
                    jspPage.setMessage("验证码无效，请重新获取");
                    return jspPage;
                } else {
                    // 验证码使用后失效
                    redis.del(key);
                }
            }

            DataRow headIn = new DataRow();
            headIn.setValue("Code_", userCode);
            headIn.setValue("Mobile_", newMobile);
            headIn.setValue("isSecretMobile_", isSecretMobile);
            // The code is already deleted at this point, so if the remote modify fails the user
            // must request a new code before retrying.
            ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The buffer is keyed by the logged-in operator's code, not the edited user's, so the
            // message is stored for the person doing the change.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "UserInfo")) {
                buff.setValue("msg", String.format("帐号 %s 的登录手机号已更新为 %s", userCode, newMobile));
                String returnUrl = this.getRequest().getParameter("returnUrl");
                UrlRecord url = new UrlRecord();
                // Example: without returnUrl the redirect is UserInfo with code=userCode; with
                // returnUrl it goes to modifyDriverPhone carrying the old and new numbers and the
                // returnUrl.
                if (Utils.isEmpty(returnUrl)) {
                    url.setSite("UserInfo").putParam("code", userCode);
                } else {
                    //判断页面之间的跳转
                    url.setSite("FrmUserLoginMobile.modifyDriverPhone")
                            .putParam("driverUserCode", userCode)
                            .putParam("oldPhoneNum", oldMobile)
                            .putParam("newPhoneNum", newMobile)
                            .putParam("returnUrl", returnUrl);
                }
                return new RedirectPage(this, url.getUrl());
            }
        }
        return jspPage;
    }

    /**
     * Returns a JSON result whose flag and message report whether a code was sent, using the same
     * number rules as execute.
     */
    public IPage sendVerifyCode() throws UserNotFindException, ServiceExecuteException {
        JsonPage jspPage = new JsonPage(this);
        String newMobile = this.getRequest().getParameter("mobile");
        if (Utils.isEmpty(newMobile)) {
            return jspPage.setResultMessage(false, "请输入新手机号码");
        }
        if (newMobile.length() != 11) {
            return jspPage.setResultMessage(false, "新手机号格式错误");
        }
        // 正则验证手机号的合法性
        if (!newMobile.matches("1\\d{10}")) {
            return jspPage.setResultMessage(false, "新手机号格式错误");
        }
        //判断同一账套中是否存在相同的登陆手机
        String code = UserTool.getUserCodeByMobile(this, newMobile);
        // A non-empty user code means another account in the same account set already logs in with
        // this number, so no code is sent.
        if (!Utils.isEmpty(code)) {
            return jspPage.setResultMessage(false, String.format("当前帐套已存在手机号为%s的帐号，一个公司的帐号不允许重复使用相同的登录手机", newMobile));
        }
        String userCode = this.getRequest().getParameter("userCode");

        UserInfoEntity entity = UserList.build().get(userCode)
                .orElseThrow(() -> new UserNotFindException(userCode));

        String oldMobile = entity.getMobile_();
        if (!Utils.isEmpty(oldMobile) && oldMobile.equals(newMobile)) {
            return jspPage.setResultMessage(false, "新手机号码与旧手机号码不能一样，请重新输入！");
        }

        String verifyCode;
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(FrmUserLoginMobile.class, newMobile);
            String value = redis.get(key);
            // An unexpired code blocks resending: a request at minute 0 stores a code, and a
            // second request at minute 3 is refused until the 5-minute expiry clears it.
            if (!Utils.isEmpty(value)) {
                log.info("{} verifyCode already sent", newMobile);
                return jspPage.setResultMessage(false, String.format("验证码%s分钟内有效，请检查您的手机短信。", TimeOut));
            }
            // setex stores the value and its expiry in one command, so the key never exists
            // without a timeout.
            verifyCode = Utils.getNumRandom(6);
            redis.setex(key, TimeOut * 60L, verifyCode);
        }

        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode);
        // If the SMS fails, the key is removed so the user can ask again at once instead of
        // waiting out the expiry; history is recorded only after a successful send.
        if (!obj.send(this.getCorpNo(), newMobile)) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(MemoryBuffer.buildObjectKey(FrmUserLoginMobile.class, newMobile));
            }
            return jspPage.setResultMessage(false, obj.getMessage());
        }
        // 记录短信发送历史
        NotifyHistory.append(this, userCode, newMobile, obj.getTemplateText());
        String msg = String.format("验证码已经发，%s分钟内有效", TimeOut);
        // Only on a development server is the code added to the response, so it can be tested
        // without receiving the SMS.
        if (ServerConfig.isServerDevelop()) {
            msg = String.format("%s（测试版本，验证码：%s）", msg, verifyCode);
        }
        return jspPage.setResultMessage(true, msg);
    }

    @Override
    public String getName() {
        return "修改用户登录手机";
    }

    /**
     * Reads the parameters that execute put into its redirect URL and returns to returnUrl only
     * after the local driver-phone update succeeds.
     */
    public IPage modifyDriverPhone() {
        UICustomPage jspPage = new UICustomPage(this);
        //新、旧手机号变量
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        String oldPhoneNum = this.getRequest().getParameter("oldPhoneNum");
        String newPhoneNum = this.getRequest().getParameter("newPhoneNum");
        String returnUrl = this.getRequest().getParameter("returnUrl");

        ServiceSign svr = FplCommonServices.SvrDriverDetalis.updateDriverPhone.callLocal(this, DataRow.of(
                "driver_user_code_", driverUserCode,
                "old_phone_num_", oldPhoneNum,
                "new_phone_num_", newPhoneNum
        ));
        // On failure the service message is passed to setMessage and the page is shown instead of
        // redirecting.
        if (svr.isFail(jspPage::setMessage)) {
            return jspPage;
        }

        return new RedirectPage(this, returnUrl);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
