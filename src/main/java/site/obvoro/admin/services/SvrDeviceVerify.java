/*
 * Serves the device verification rows in s_device_verify. It lists an account's codes, counts
 * them, deletes one by machine code, and lists or changes the status of codes for every account
 * sharing a user ID_. Each method builds one parameterized query from headIn fields and returns
 * the resulting DataSet marked ok. DownloadAccountVerify and DeleteVerifyCode filter on the corp
 * that TAppUserInfo.corpNo returns for the user code. getAllAvailableVerifyCode uses the caller's
 * own corp. loadAllVerify and ModifyVerifyCodeUsed reach rows through a join with s_userinfo on
 * ID_, with no corp filter.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 设备认证：每个帐号在每台设备一个认证码，Used_ 0 待使用、1 使用中、2 已停用
 */
@Component
public class SvrDeviceVerify implements IService {

    /** 帐号 UserCode_（本帐套的，平台帐套的调用者为各帐套的）的各设备认证码，表头为其 Code_ 与 Name_ */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet DownloadAccountVerify(IHandle handle, DataRow headIn) {
        String userCode = headIn.getString("UserCode_");
        // Rows come back in UID_ order, so codes appear in the order they were stored.
        DataSet dataOut = new ParamQuery("select UserCode_,VerifyCode_,Used_,MachineName_,MachineCode_,FirstTime_,LastTime_"
                + " from s_device_verify where CorpNo_=? and UserCode_=? order by UID_", TAppUserInfo.corpNo(handle, userCode),
                userCode).open();
        // The head gives the caller the account code and its display name from the UserList cache,
        // next to the detail rows.
        dataOut.head().setValue("Code_", userCode).setValue("Name_", UserList.getName(userCode));
        return dataOut.setOk();
    }

    /** 帐号 UserCode_ 的认证码个数 Count_（一笔），有 Used_ 时只计该状态 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet getAllAvailableVerifyCode(IHandle handle, DataRow headIn) {
        // This count filters by the handle's corp, not by the corp looked up for the user code as
        // the other single-account methods do.
        ParamQuery query = new ParamQuery("select count(*) as Count_ from s_device_verify where CorpNo_=? and UserCode_=?",
                handle.getCorpNo(), headIn.getString("UserCode_"));
        // The test is has, not hasValue, so the Used_ filter applies whenever the field is
        // present. Leaving the field out counts codes of every status.
        if (headIn.has("Used_"))
            query.add("and Used_=?", headIn.getInt("Used_"));
        return query.open().setOk();
    }

    /** 删除帐号 UserCode_ 在设备 MachineCode_ 的认证码 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    @DataValidate(value = "MachineCode_", name = "设备码")
    public DataSet DeleteVerifyCode(IHandle handle, DataRow headIn) throws WorkingException {
        // execute returns the number of deleted rows. Zero means no code matched this corp,
        // account and machine, and that is reported as an error.
        if (new ParamQuery("delete from s_device_verify where CorpNo_=? and UserCode_=? and MachineCode_=?",
                TAppUserInfo.corpNo(handle, headIn.getString("UserCode_")),
                headIn.getString("UserCode_"), headIn.getString("MachineCode_")).execute() == 0)
            throw new WorkingException("该验证码不存在");
        return new DataSet().setOk();
    }

    /** 主帐号 UserId_（ID_ 相同的各帐号）在各设备的认证码，带帐号的 UserID_ */
    @DataValidate(value = "UserId_", name = "用户ID")
    public DataSet loadAllVerify(IHandle handle, DataRow headIn) {
        // The join on corp and code attaches each account's ID_ to its codes. With no corp
        // condition, accounts in any corp that share this ID_ are included.
        return new ParamQuery("select u.ID_ as UserID_,v.UserCode_,v.VerifyCode_,v.Used_,v.MachineName_,v.MachineCode_,"
                + "v.FirstTime_,v.LastTime_ from s_device_verify v join s_userinfo u on u.CorpNo_=v.CorpNo_ and"
                + " u.Code_=v.UserCode_ where u.ID_=? order by v.UID_", headIn.getString("UserId_")).open().setOk();
    }

    /** 主帐号 UserId_ 在设备 MachineCode_ 的认证码改为 Used_（0 待使用即恢复后须再认证、2 已停用） */
    @DataValidate(value = "UserId_", name = "用户ID")
    @DataValidate(value = "MachineCode_", name = "设备码")
    @DataValidate(value = "Used_", name = "使用状态")
    public DataSet ModifyVerifyCodeUsed(IHandle handle, DataRow headIn) throws WorkingException {
        int used = headIn.getInt("Used_");
        // Only 0 (restore, so the device must verify again) and 2 (disable) are accepted. For
        // example, Used_=1 is rejected, so "in use" cannot be set through this method.
        if (used != 0 && used != 2)
            throw new WorkingException("设备只能停用或恢复");
        // The multi-table update changes the code on this machine for each account joined by the
        // ID_. An affected count of zero raises the not-found error.
        if (new ParamQuery("update s_device_verify v join s_userinfo u on u.CorpNo_=v.CorpNo_ and u.Code_=v.UserCode_"
                + " set v.Used_=? where u.ID_=? and v.MachineCode_=?", used, headIn.getString("UserId_"),
                headIn.getString("MachineCode_")).execute() == 0)
            throw new WorkingException("该设备不存在");
        return new DataSet().setOk();
    }
}
