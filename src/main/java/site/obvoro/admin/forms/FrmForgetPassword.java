/*
 * Serves a password-reset page that guests can use, in three request steps. getVerifyPic stores a
 * random four-digit code in Redis under a key built from the request's ticket and streams it as a
 * JPEG picture. sendVerifyCode checks the typed image code against that Redis entry and deletes
 * it, and only then asks the remote forget-password service to send an SMS code. execute renders
 * the form and, when it is submitted, sends mobile, SMS code, both passwords and the device id to
 * the remote update service. A ticket must have its picture fetched before sendVerifyCode is
 * called with that same ticket.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.ImageVerifyCode;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIHintInputBox;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "my", name = "重设我的密码", group = MenuGroupEnum.基本设置)
@Permission("guest")
@LastModified(name = "王五", date = "2024-01-16")
public class FrmForgetPassword extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Guests get a blank user name and a script that hides the user area.
        if (!getSession().logon()) {
            getSession().setProperty("user_name", " ");
            jspPage.addScriptCode((html) -> html.println("$('.user_right').hide();"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.addLine("重设我的密码");

        jspPage.addScriptFile("js/FrmForgetPassword.js");
        jspPage.addCssFile("css/FrmForgetPassword.css");
//      检测是否是手机登陆
        if (getClient().isPhone()) {
            jspPage.disableAside();
            jspPage.addScriptCode((html) -> {
                html.print("$('nav[role=\"mainMenu\"] section[role=\"leftMenu\"]').css('background','#058FCA');");
                html.println("$('header[role=\"header\"]').css('display','none');");
                html.println("$('body').addClass('body_top_10');");
                // 标题设置
                html.println("setAppliedTitleStatus(true);");
            });
        } else {
            jspPage.addCssFile("css/FrmForgetPassword-pc.css");
        }
        // changeImg() runs on every page load, so a fresh image code is requested each time the
        // form is shown, including after a failed submit.
        jspPage.addScriptCode((html) -> {
            html.println("changeImg();");
        });

        // The client id is sent to the update service as MachineCode_.
        String deviceId = getClient().getId();

        // 修改数据
        String confirm = getRequest().getParameter("confirm");
        // Only a submit through the button named confirm (value "update") carries this parameter;
        // a plain visit skips to building the empty form.
        if (!Utils.isEmpty(confirm)) {
            // 验证合格后进行密码修改
            String mobile = getRequest().getParameter("mobile");
            String verifyCode = getRequest().getParameter("verify_code");
            String userNewPassword = getRequest().getParameter("user_new_password");
            String userConfirmNewPassword = getRequest().getParameter("user_confirm_new_password");

            DataRow headIn = new DataRow();
            headIn.setValue("Mobile_", mobile);
            headIn.setValue("VerifyCode_", verifyCode);
            headIn.setValue("Password_", userNewPassword);
            headIn.setValue("ConfirmPwd_", userConfirmNewPassword);
            headIn.setValue("MachineCode_", deviceId);

            // Checking the SMS code, that both passwords match and the password length is left to
            // the remote service; on failure its message is set on the page and the form below is
            // rendered again.
            ServiceSign svr = AdminServices.SvrForgetPassword.update.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            } else {
                //重设密码修改成功界面
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("pwd_modify");
                new UIImage(box).setSrc(ImageConfig.jayun_ScanSuc());
                new UISpan(box).setText("登录密码修改成功");
                new UIButton(box).setText("重新登录").setClickUrl("WebDefault");

                // The success panel is returned early, so the input form is not added under it.
                return jspPage;
            }
        }
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("input_block");

        UIHintInputBox hintInputBox = new UIHintInputBox(box);
        hintInputBox.getForm().setAction("FrmForgetPassword");
        // Each render makes a new GUID ticket, and the picture and SMS requests key their Redis
        // entry on the ticket they receive.
        hintInputBox.addHideLine("ticket", Utils.getGuid());
        hintInputBox.addLine("手机号码", "tel", "mobile", "输入手机号码或帐号").setPattern("[0-9]*");
        // The image code and SMS code fields are refilled from the request so a failed submit
        // keeps them; the password fields are not refilled.
        hintInputBox.addVerifyCodeLine("图形码", "imgVerifyCode", getRequest().getParameter("imgVerifyCode"), "输入图形验证码", ImageConfig.loading(), "changeImg()").setPattern("[0-9]*");
        hintInputBox.addSendCodeLine("验证码", "verify_code", getRequest().getParameter("verify_code"), "输入短信验证码", "获取验证码", "sendCode(this)");
        hintInputBox.addLine("新的密码", "password", "user_new_password", "输入新的密码");
        hintInputBox.addLine("确认密码", "password", "user_confirm_new_password", "输入确认密码");
        hintInputBox.addButton("确认修改").setName("confirm").setValue("update");

        //提示消息
        hintInputBox.addHint("1、由于运营商存在网络延迟，可能要等会儿才能收到");
        hintInputBox.addHint("2、请输入收到的短信验证码，5分钟以内验证有效");
        hintInputBox.addHint("3、密码设置长度不得小于6位且不得超过10位");

        return jspPage;
    }

    @Override
    public String getName() {
        return "找回密码";
    }

    /**
     * 发送验证码
     *
     * @return json
     */
    public IPage sendVerifyCode() {
        JsonPage page = new JsonPage(this);
        String mobile = getRequest().getParameter("mobile");
        // An empty mobile returns only a message, with no result field in the JSON.
        if (Utils.isEmpty(mobile)) {
            page.put("message", "手机号码不允许为空，请重新输入！");
            return page;
        }

        /**
         * 检测图形验证码是否正确
         */
        String imgVerifyCode = getRequest().getParameter("imgVerifyCode");
        if (Utils.isEmpty(imgVerifyCode)) {
            return page.setResultMessage(false, "请输入图形验证码");
        }
        // Both the entry and the stored code are lowercased, so the comparison ignores case.
        imgVerifyCode = imgVerifyCode.toLowerCase();
        String ticket = getRequest().getParameter("ticket");
        // This key must be built exactly as in getVerifyPic, or no stored code is ever found.
        String key = MemoryBuffer.buildObjectKey(FrmForgetPassword.class, ticket, 10);
        String code;
        try (Jedis redis = JedisFactory.getJedis()) {
            code = redis.get(key);
        }
        // An empty value means no picture was fetched for this ticket, or its five-minute expiry
        // has passed.
        if (Utils.isEmpty(code)) {
            return page.setResultMessage(false, "无效的图形验证码，请点击图形码刷新");
        }
        code = code.toLowerCase();
        if (!imgVerifyCode.equals(code)) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(key);
            }
            return page.setResultMessage(false, "图形验证码不正确，请重新输入图形码");
        }

        // 此ticket已经失效，删除此ticket
        try (Jedis redis = JedisFactory.getJedis()) {
            // Removed after a match, and also after a wrong entry so each image code allows one
            // attempt, and one matched code allows one SMS request.
            redis.del(key);
        }

        // The SMS is requested only after the image code has matched and been removed, and only
        // the mobile is sent.
        ServiceSign svr = AdminServices.SvrForgetPassword.sendVerifyCode.callRemote(new CenterToken(this),
                DataRow.of("Mobile_", mobile));
        // On failure the service's Code_ and message are passed on without a result field; on
        // success the head's Message_ is returned with result true.
        if (svr.isFail()) {
            page.put("code", svr.dataOut().head().getString("Code_"));
            page.put("message", svr.dataOut().message());
        } else {
            String message = svr.dataOut().head().getString("Message_");
            page.put("message", message);
            page.put("result", true);
        }
        return page;
    }

    /**
     * 获取图形验证码
     *
     * @return 图形验证码
     * @throws IOException 流异常
     */
    public IPage getVerifyPic() throws IOException {
        String ticket = getRequest().getParameter("ticket");
        // Without a ticket nothing is written and no code is stored.
        if (Utils.isEmpty(ticket)) {
            return null;
        }
        HttpServletResponse response = getResponse();
        //设置响应头禁止浏览器缓存该图片
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        //设置响应内容格式
        response.setContentType("image/jpeg");
        response.flushBuffer();
        //验证码
        String verifyCode = Utils.getNumRandom(4);
        String key = MemoryBuffer.buildObjectKey(FrmForgetPassword.class, ticket, 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, 5 * 60, verifyCode);
        }
        //设置需要显示的图片大小
        int width = 350;
        int high = 100;
        //调用工具类生成图片并输出
        ImageVerifyCode.outputImage(width, high, response.getOutputStream(), verifyCode);
        // The image has already been written to the response stream, so no page object is
        // returned.
        return null;
    }


    @Override
    public String _call(String funcId) throws Exception {
        // Method dispatch is handed to the base form's default handling.
        return super.callDefault(funcId);
    }
}
