/*
 * Resets a password in two steps. sendVerifyCode finds the account, stores a random code in Redis
 * for TIME_OUT minutes under a key built from the Mobile_ text, clears the error counter and sends
 * the code by SMS. update checks the new password, compares the code and counts wrong tries in a
 * companion ".errors" key. On success it deletes both keys and writes the MD5 of the password to
 * s_userinfo rows with the account's ID_. Both calls must send the same Mobile_ text, because the
 * key depends on it.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.oa.sms.NotifyVerifyCode;

/**
 * 找回密码：以手机号码或帐号找到主帐号，向其密保手机（未设置时为登录手机）发送短信验证码，验证后重设其各帐号的密码
 */
@Component
public class SvrForgetPassword implements IService {
    /** 短信验证码的有效分钟数 */
    private static final int TIME_OUT = 5;

    /** 向 Mobile_（手机号码或帐号）所属帐号的手机发送验证码，表头 Message_ 为提示 */
    @DataValidate(value = "Mobile_", name = "手机号码")
    public DataSet sendVerifyCode(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet user = account(headIn.getString("Mobile_"));
        // The secret mobile is used when set, otherwise the login mobile.
        String mobile = Utils.isEmpty(user.getString("SecretMobile_")) ? user.getString("Mobile_") : user.getString("SecretMobile_");
        if (Utils.isEmpty(mobile))
            throw new WorkingException("此帐号未设置手机号码，无法找回密码");
        // The code comes from Utils.getNumRandom(6).
        String verifyCode = Utils.getNumRandom(6);
        try (Jedis redis = JedisFactory.getJedis()) {
            // TIME_OUT*60 gives 300 seconds. A new request replaces any earlier code and restarts
            // its timer.
            redis.setex(key(headIn.getString("Mobile_")), TIME_OUT * 60L, verifyCode);
            // The error counter is cleared so each new code gets its own five tries.
            redis.del(key(headIn.getString("Mobile_")) + ".errors");
        }
        NotifyVerifyCode notify = new NotifyVerifyCode(verifyCode);
        // The code is already stored in Redis when sending fails, and the notifier's message is
        // raised.
        if (!notify.send(user.getString("CorpNo_"), mobile))
            throw new WorkingException(notify.getMessage());
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Message_", String.format("验证码已发送至 %s，%s分钟内有效", Utils.confused(mobile, 3, 4), TIME_OUT));
        return dataOut.setOk();
    }

    /** 以验证码 VerifyCode_ 把 Mobile_ 所属主帐号的密码改为 Password_（须与 ConfirmPwd_ 相同，6 至 10 位） */
    @DataValidate(value = "Mobile_", name = "手机号码")
    @DataValidate(value = "VerifyCode_", name = "验证码")
    @DataValidate(value = "Password_", name = "新的密码")
    public DataSet update(IHandle handle, DataRow headIn) throws WorkingException {
        String password = headIn.getString("Password_");
        // ConfirmPwd_ must match Password_ exactly.
        if (!password.equals(headIn.getString("ConfirmPwd_")))
            throw new WorkingException("两次输入的密码不一致");
        // Lengths 6 to 10 inclusive pass. For example, an 11-character password is rejected.
        if (password.length() < 6 || password.length() > 10)
            throw new WorkingException("密码设置长度不得小于6位且不得超过10位");
        String key = key(headIn.getString("Mobile_"));
        try (Jedis redis = JedisFactory.getJedis()) {
            String verifyCode = redis.get(key);
            // A missing code means it expired, was voided after five errors, or was already used.
            if (Utils.isEmpty(verifyCode))
                throw new WorkingException("验证码已过期，请重新获取");
            // incr returns the running error count. Misses 1 to 4 keep the code and the fifth
            // deletes it.
            if (!verifyCode.equals(headIn.getString("VerifyCode_"))) {
                // 连续输错 5 次，验证码作废
                if (redis.incr(key + ".errors") >= 5)
                    redis.del(key);
                // Each miss resets the counter's lifetime to the code's validity period.
                redis.expire(key + ".errors", TIME_OUT * 60L);
                throw new WorkingException("验证码不正确，请重新输入");
            }
            // Both keys are deleted on success, so a code works only once.
            redis.del(key, key + ".errors");
        }
        // The account is looked up again from Mobile_. The update hits every s_userinfo row with
        // that ID_ and resets VerifyTimes_ to 0.
        new ParamQuery("update s_userinfo set Password_=?,VerifyTimes_=0 where ID_=?", MD5.get(password),
                account(headIn.getString("Mobile_")).getString("ID_")).execute();
        return new DataSet().setOk();
    }

    /** 手机号码或帐号 text 所属的帐号（CorpNo_、ID_、Mobile_、SecretMobile_） */
    private static DataSet account(String text) throws WorkingException {
        // The text may match an account code or either mobile. "order by Code_=? desc" puts an
        // exact account-code match first, and limit 1 keeps that row.
        DataSet user = new ParamQuery("select CorpNo_,ID_,Mobile_,SecretMobile_ from s_userinfo where Code_=? or Mobile_=? or SecretMobile_=?"
                + " order by Code_=? desc limit 1", text, text, text, text).open();
        if (user.eof())
            throw new WorkingException(String.format("没有找到手机号码或帐号为 %s 的用户", text));
        return user;
    }

    private static String key(String text) {
        // The key is scoped to this class and the raw text, so the same text from either call maps
        // to the same entry.
        return MemoryBuffer.buildObjectKey(SvrForgetPassword.class, text);
    }
}
