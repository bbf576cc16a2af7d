/*
 * Changes the current user's password after checking the input and the old password against the
 * stored MD5 hash.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 修改当前用户的登录密码
 */
@Component
public class SvrModifyPassword implements IService {

    /**
     * headIn: OldPass_、NewPass_、ConfirmPass_；旧密码须正确，新密码 6 至 10 位、与确认一致且不同于旧密码
     */
    @DataValidate(value = "OldPass_", name = "旧密码")
    @DataValidate(value = "NewPass_", name = "新密码")
    public DataSet update(IHandle handle, DataRow headIn) throws WorkingException {
        String oldPass = headIn.getString("OldPass_");
        String newPass = headIn.getString("NewPass_");
        // The cheap input checks run before any database read. Only the input ConfirmPass_ is
        // compared, so a missing confirmation fails as a mismatch.
        if (!newPass.equals(headIn.getString("ConfirmPass_")))
            throw new WorkingException("两次输入的新密码不一致");
        if (newPass.equals(oldPass))
            throw new WorkingException("新密码和旧密码不允许相同");
        if (newPass.length() < 6 || newPass.length() > 10)
            throw new WorkingException("密码长度须为 6 至 10 位");
        // The user record is opened by the caller's user code, and an error is thrown if it is
        // absent.
        EntityOne<UserInfoEntity> user = EntityOne.open(handle, UserInfoEntity.class, handle.getUserCode())
                .isEmptyThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", handle.getUserCode())));
        // The stored password is an MD5 hash, so the old password is hashed before the comparison.
        if (!MD5.get(oldPass).equals(user.get().getPassword_()))
            throw new WorkingException("旧密码错误");
        user.update(item -> item.setPassword_(MD5.get(newPass)));
        return new DataSet().setOk();
    }
}
