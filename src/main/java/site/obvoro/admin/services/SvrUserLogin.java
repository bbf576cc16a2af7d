/*
 * Logs a user in by checking, in order, that the account exists, the failure count is below the
 * lock limit, the MD5 of the password matches, the account is enabled and its account set is
 * active. Wrong passwords increase VerifyTimes_ in s_userinfo, while a correct one resets it. Each
 * failed check ends in a WorkingException and issues no token. On success a random token becomes
 * the key of a new CurrentUserEntity row and is returned in the head.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.UUID;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CurrentUserEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户登录：核对帐号、密码与帐套，建立登录令牌
 */
@Component
public class SvrUserLogin implements IService {

    /**
     * headIn: userCode, password, device, clientId, languageId；成功时 head 的 token 为新令牌
     */
    @DataValidate(value = "userCode", name = "用户帐号")
    public DataSet getToken(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.getString("userCode");
        // A missing account fails immediately, with a message naming the code.
        UserInfoEntity user = EntityOne.open(handle, UserInfoEntity.class, userCode)
                .isEmptyThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", userCode)))
                .get();
        // 连续输错密码达 LOCK_TIMES 次即锁定，由管理员解锁（VerifyTimes_ 归零）
        int verifyTimes = new ParamQuery("select VerifyTimes_ from s_userinfo where Code_=?", userCode).open()
                .getInt("VerifyTimes_");
        // The lock check comes before the password check, so once the count reaches LOCK_TIMES
        // even the correct password is refused.
        if (verifyTimes >= SvrAccountManage.LOCK_TIMES)
            throw new WorkingException(String.format("用户帐号 %s 已被锁定，请联系管理员解锁", userCode));
        // The password is compared as its MD5 digest against the stored value.
        if (!MD5.get(headIn.getString("password")).equals(user.getPassword_())) {
            new ParamQuery("update s_userinfo set VerifyTimes_=VerifyTimes_+1 where Code_=?", userCode).execute();
            // verifyTimes was read before the increment, so adding 1 gives the new count; for
            // example, if LOCK_TIMES is 5 and the stored count was 4, this failure locks the
            // account and the lock message is shown.
            if (verifyTimes + 1 >= SvrAccountManage.LOCK_TIMES)
                throw new WorkingException(String.format("您已连续 %d 次输入错误的密码，帐号已被锁定，请联系管理员解锁",
                        SvrAccountManage.LOCK_TIMES));
            throw new WorkingException("您的登录密码错误，请重新输入");
        }
        // The counter is reset only when it is non-zero, and this happens before the enabled
        // check, so a disabled account with the right password still gets its count cleared.
        if (verifyTimes > 0)
            new ParamQuery("update s_userinfo set VerifyTimes_=0 where Code_=?", userCode).execute();
        if (user.getEnabled_() != 1)
            throw new WorkingException(String.format("用户帐号 %s 已被停用", userCode));
        // An account set that is not in OurInfoList maps to status 0 and is refused like a stopped
        // one; only statuses 1 and 2 allow login.
        int status = OurInfoList.get(user.getCorpNo_()).map(OurInfoEntity::getStatus_).orElse(0);
        if (status != 1 && status != 2)
            throw new WorkingException(String.format("帐套 %s 已停用或不存在", user.getCorpNo_()));

        // A 32-character hexadecimal token, the UUID without its dashes.
        String token = UUID.randomUUID().toString().replace("-", "");
        // A fresh random token has no row yet, so orElseInsert creates the session row with the
        // login details.
        EntityOne.open(handle, CurrentUserEntity.class, token).orElseInsert(item -> {
            item.setCorpNo_(user.getCorpNo_());
            item.setUserCode_(userCode);
            item.setDevice_(headIn.getString("device"));
            item.setClientId_(headIn.getString("clientId"));
            item.setLoginTime_(new Datetime());
            item.setEnabled_(1);
        });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("token", token);
        return dataOut.setOk();
    }
}
