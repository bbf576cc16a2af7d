/*
 * Fills the verification code into a fixed template and sends it through SmsGateway; send keeps
 * the outcome in message for getMessage.
 */
package site.obvoro.common.oa.sms;

import outside.sms.SmsGateway;

/**
 * 短信验证码：将验证码填入短信模板，经短信网关发往指定手机
 */
public class NotifyVerifyCode {
    private static final String TEMPLATE = "您的验证码是%s，请勿泄露给他人。";
    private final String verifyCode;
    private String message;

    public NotifyVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    /** 发送到 mobile，失败时返回 false，原因见 getMessage */
    public boolean send(String corpNo, String mobile) {
        message = SmsGateway.send(mobile, getTemplateText());
        // A null result means success; any other text is prefixed with the corp code, so message
        // is null only after a successful send.
        if (message != null)
            message = String.format("帐套 %s 发送短信失败：%s", corpNo, message);
        return message == null;
    }

    /** 填入验证码后的短信内容 */
    public String getTemplateText() {
        return String.format(TEMPLATE, verifyCode);
    }

    public String getMessage() {
        return message;
    }
}
