/*
 * Builds the page for changing a user's security mobile number and runs the two-step change behind
 * it. sendVerifyCode is a JSON action: it checks the new number, stores a six-digit code in Redis
 * for TimeOut minutes and sends it by SMS. execute always draws the account details and the input
 * form, and only acts when the request carries the opera parameter. When it acts, it checks the
 * submitted code against the same Redis key, deletes the key and asks the remote account service
 * to save the number. Both methods build the key with MemoryBuffer.buildObjectKey from this class
 * and the new number, so a code must be requested for the exact number later submitted.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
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
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyVerifyCode;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIHintInputBox;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", group = MenuGroupEnum.其它工具, name = "修改用户密保手机")
@Permission("users")
@Component
@Scope("prototype")
public class FrmUserSecretMobile extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmUserSecretMobile.class);

    /**
     * Lifetime of a verification code in minutes: it is multiplied by 60 for Redis setex, so 5
     * gives 300 seconds, and the same value is shown in the user messages.
     */
    public static final int TimeOut = 5;

    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        // The target account comes from the request rather than the logged-in user; it feeds the
        // header links, the user lookup and the hidden field below.
        String userCode = getRequest().getParameter("userCode");

        UICustomPage uiPage = new UICustomPage(this);
        uiPage.addScriptFile("js/sys/FrmUserSecretMobile.js");
        uiPage.addCssFile("css/sys/FrmUserLoginMobile.css");

        // 网页标题
        UIHeader header = uiPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
        header.addLeftMenu(String.format("TFrmSCMAccount.modifyData?code=%s", userCode), "修改用户资料");
        header.setPageTitle("修改用户密保手机");

        UIToolbar toolbar = uiPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("帐号详情");
        // An unknown or missing userCode throws UserNotFindException before any remote call is
        // made.
        UserInfoEntity entity = UserList.build().get(userCode).orElseThrow(() -> new UserNotFindException(userCode));
        section1.addLine("用户代码：%s", entity.getCode_());
        section1.addLine("用户名称：%s", entity.getName_());

        // 获取旧的数据
        String accountId = entity.getID_();
        // Loads the stored account record from the remote account service; on failure the page
        // returns with only the header and summary and no form.
        ServiceSign svr1 = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                DataRow.of("AccountID_", accountId));
        if (svr1.isFail()) {
            uiPage.setMessage(svr1.dataOut().message());
            return uiPage;
        }
        DataSet account = svr1.dataOut();

        // 内容部分
        UIGroupBox box = new UIGroupBox(uiPage.getContent());
        box.setCssClass("input_block");

        // 表头
        UIHintInputBox hintInputBox = new UIHintInputBox(box);
        String oldMobile = account.getString("SecretMobile_");
        // The number is masked with Utils.confused(oldMobile, 3, 4) for display only, so later
        // checks must read the raw value from account again.
        if (!Utils.isEmpty(oldMobile)) {
            oldMobile = Utils.confused(oldMobile, 3, 4);
        }
        hintInputBox.addLine("旧手机号", "text", "oldMobile", oldMobile, "（未设置）").setReadonly(true);
        // Carries userCode back on submit and on the code request, since both actions read it from
        // the request.
        hintInputBox.addHiddenLine("userCode", userCode);

        // Echoes the submitted number back into the field so the user's input survives a failed
        // submit.
        String newMobile = getRequest().getParameter("mobile");
        hintInputBox.addLine("新手机号", "tel", "mobile", newMobile, "请输入您的手机号码").setPattern("[0-9]*");

        // The button calls the client-side sendCode function from the script file added above.
        hintInputBox.addSendCodeLine("验证码", "verifyCode", "", "请输入验证码", "获取验证码", "sendCode(this)").setPattern("[0-9]*");
        hintInputBox.addButton("确定").setName("opera").setValue("true");
        hintInputBox.addHint("1、修改用户密保的手机号码，请先验证手机号码的有效性");
        hintInputBox.addHint("2、由于运营商存在网络延迟，可能需要稍等会儿才能收到");

        String verifyCode = getRequest().getParameter("verifyCode");

        // The confirm button has name opera and value true, so a non-empty opera marks a submit; a
        // plain page load skips all checks and returns the form.
        if (!Utils.isEmpty(getRequest().getParameter("opera"))) {
            if (Utils.isEmpty(newMobile)) {
                uiPage.setMessage("请输入新手机号码");
                return uiPage;
            }

            // Both checks are needed: "1380000000" (10 digits) fails here, and "23800000000" has
            // 11 digits but fails the pattern below, which requires a leading 1 followed by ten
            // digits.
            if (newMobile.length() != 11) {
                uiPage.setMessage("新手机号格式错误");
                return uiPage;
            }

            if (!newMobile.matches("1\\d{10}")) {
                uiPage.setMessage("新手机号格式错误");
                return uiPage;
            }

            // oldMobile 已被掩码，需与原始号码比较
            if (!Utils.isEmpty(oldMobile) && account.getString("SecretMobile_").equals(newMobile)) {
                uiPage.setMessage("新、旧手机号不允许一样");
                return uiPage;
            }

            if (Utils.isEmpty(verifyCode)) {
                uiPage.setMessage("验证码不允许为空");
                return uiPage;
            }

            // An empty value means the code expired or was never requested for this number. A
            // wrong code leaves the key in place, so the user can retry until it expires.
            try (Jedis redis = JedisFactory.getJedis()) {
                String key = MemoryBuffer.buildObjectKey(FrmUserSecretMobile.class, newMobile);
                String buffVerify = redis.get(key);
                if (Utils.isEmpty(buffVerify)) {
                    uiPage.setMessage("验证码过期，请重新获取");
                    return uiPage;
                }
                if (!verifyCode.equals(buffVerify)) {
                    uiPage.setMessage("验证码无效，请重新获取");
                    return uiPage;
                }
                // Deleting on a match makes each code single-use; it happens before the remote
                // update, so if that update fails a new code must be requested.
                redis.del(key);
            }

            DataRow headIn = new DataRow();
            headIn.setValue("AccountID_", accountId);
            headIn.setValue("SecretMobile_", newMobile);
            ServiceSign svr2 = AdminServices.SvrAccountManage.modifySecretMobile.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", accountId, "SecretMobile_", newMobile));

            if (svr2.isFail()) {
                uiPage.setMessage(svr2.dataOut().message());
                return uiPage;
            } else {
                // Stores a confirmation message in a buffer keyed by the current user's code and
                // "UserInfo", then redirects to UserInfo with the target account's code.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "UserInfo")) {
                    buff.setValue("msg", String.format("帐号 %s 的密保手机号已更新为 %s", userCode, newMobile));
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo").putParam("code", userCode);
                    return new RedirectPage(this, url.getUrl());
                }
            }
        }

        return uiPage;
    }

    /**
     * Runs the same number checks as execute and returns a JSON success flag with a message
     * instead of a page.
     */
    public IPage sendVerifyCode() throws WorkingException, UserNotFindException, ServiceExecuteException {
        JsonPage result = new JsonPage(this);

        String newMobile = getRequest().getParameter("mobile");
        if (Utils.isEmpty(newMobile)) {
            return result.setResultMessage(false, "请输入新手机号码");
        }
        if (newMobile.length() != 11) {
            return result.setResultMessage(false, "新手机号格式错误");
        }
        if (!newMobile.matches("1\\d{10}")) {
            return result.setResultMessage(false, "新手机号格式错误");
        }

        String userCode = getRequest().getParameter("userCode");
        String accountId = UserList.build().get(userCode).orElseThrow(() -> new UserNotFindException(userCode)).getID_();
        ServiceSign svr1 = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                DataRow.of("AccountID_", accountId));
        if (svr1.isFail()) {
            return result.setResultMessage(false, svr1.dataOut().message());
        }
        DataSet account = svr1.dataOut();
        String oldMobile = account.getString("SecretMobile_");
        // Unlike execute, this compares against the raw stored value, because nothing here masks
        // the number.
        if (!Utils.isEmpty(oldMobile) && oldMobile.equals(newMobile)) {
            return result.setResultMessage(false, "新手机号码与旧手机号码不能一样，请重新输入！");
        }

        String verifyCode;
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(FrmUserSecretMobile.class, newMobile);
            String value = redis.get(key);
            // While a code for this number is still stored, no new one is made, so each number
            // gets at most one code per TimeOut window.
            if (!Utils.isEmpty(value)) {
                log.info("{} verifyCode is still valid", newMobile);
                return result
                        .setResultMessage(false,
                                String.format("验证码%s分钟内有效，请检查您的手机短信。",
                                        TimeOut));
            }

            // A six-digit code is stored with a 300-second expiry before sending, so the submit
            // can check it as soon as the SMS arrives.
            verifyCode = Utils.getNumRandom(6);
            redis.setex(key, 60 * TimeOut, verifyCode);
        }

        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode);
        // If sending fails, the key is removed so the user can ask for a new code at once instead
        // of waiting for it to expire.
        if (!obj.send(this.getCorpNo(), newMobile)) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(MemoryBuffer.buildObjectKey(FrmUserSecretMobile.class, newMobile));
            }
            return result.setResultMessage(false, obj.getMessage());
        }
        NotifyHistory.append(this, userCode, newMobile, obj.getTemplateText());

        String msg = String.format("验证码已经发，%s分钟内有效", TimeOut);
        // On a development server the code is shown in the response message.
        if (ServerConfig.isServerDevelop()) {
            msg = String.format("%s（测试版本，验证码：%s）", msg, verifyCode);
        }

        return result.setResultMessage(true, msg);
    }

    @Override
    public String getName() {
        return "修改用户密保手机";
    }

    @Override
    public String _call(String something) throws Exception {
        return super.callDefault(something);
    }

}
