/*
 * Looks up one user in the UserList cache and returns that user's code, name and account set code
 * as a single row, or fails when the user is unknown.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;

/**
 * 消息对方用户的资料
 */
@Component
public class ApiUserInfo implements IService {

    /** 用户 FromUser_ 的 Code_、Name_、CorpNo_ */
    public DataSet fromDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String userCode = headIn.getString("FromUser_");
        // A missing user stops the call with a validation error rather than returning an empty
        // set.
        UserInfoEntity user = UserList.build().get(userCode)
                .orElseThrow(() -> new DataValidateException("用户不存在：" + userCode));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Code_", user.getCode_()).setValue("Name_", user.getName_())
                .setValue("CorpNo_", user.getCorpNo_());
        return dataOut.setOk();
    }
}
