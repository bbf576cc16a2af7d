/*
 * Runs two account checks. checkPassWord tells whether the caller still uses a given password, by
 * comparing MD5 hashes. getVerifyInfo and getVerifyInfo_detail both build on the unused query over
 * login tokens in s_currentuser: the first returns only how many device codes have been idle
 * longer than UNUSED_DAYS, the second lists them with user names.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 系统数据检查：登录密码与设备码（登录时的客户端代码，见登录令牌表 s_currentuser）
 */
@Component
public class TAppSysDataCheck implements IService {
    /** 超过此天数未使用的设备码 */
    private static final int UNUSED_DAYS = 30;

    /** 当前用户的登录密码是否仍为 Password_（如原始默认密码），表头 ShowCheckPassWord */
    public DataSet checkPassWord(IHandle handle, DataRow headIn) {
        // The user is looked up by the caller's own user code.
        DataSet user = new ParamQuery("select Password_ from s_userinfo where Code_=?", handle.getUserCode()).open();
        DataSet dataOut = new DataSet();
        // The result is true only when the user row exists and the MD5 of the given Password_
        // equals the stored value; a missing user gives false.
        dataOut.head().setValue("ShowCheckPassWord",
                !user.eof() && MD5.get(headIn.getString("Password_")).equals(user.getString("Password_")));
        return dataOut.setOk();
    }

    /** 本帐套超过 30 天未使用的设备码个数，表头 OverNum_ */
    public DataSet getVerifyInfo(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // The count comes from the same query as the detail list, so both use the same rule.
        dataOut.head().setValue("OverNum_", unused(handle).size());
        return dataOut.setOk();
    }

    /** 本帐套超过 30 天未使用的设备码：UserCode_、UserName_、VerifyCode_、DiffDay_（未使用天数） */
    public DataSet getVerifyInfo_detail(IHandle handle, DataRow headIn) {
        DataSet dataOut = unused(handle);
        for (DataRow row : dataOut)
            row.setValue("UserName_", UserList.getName(row.getString("UserCode_")));
        // Returns the cursor to the first record after the naming loop.
        dataOut.first();
        return dataOut.setOk();
    }

    private static DataSet unused(IHandle handle) {
        // Groups tokens by user and client code, skipping null or empty client codes. datediff
        // against the latest LoginTime_ gives the days since last use. having keeps only values
        // strictly above UNUSED_DAYS: a code last used 45 days ago is listed, one used 30 days ago
        // is not.
        return new ParamQuery("select UserCode_,ClientId_ as VerifyCode_,datediff(now(),max(LoginTime_)) as DiffDay_"
                + " from s_currentuser where CorpNo_=? and ifnull(ClientId_,'')<>'' group by UserCode_,ClientId_"
                + " having DiffDay_>? order by DiffDay_ desc", handle.getCorpNo(), UNUSED_DAYS).open();
    }
}
