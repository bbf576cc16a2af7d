/*
 * Records, per user, whether customer resources are authorised, as one flag in
 * s_userinfo_open_auth.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户的开放权限（表 s_userinfo_open_auth）
 */
@Component
public class SvrUserInfoOpenAuthBase implements IService {

    /** 登记用户 user_code_ 的客户资源已授权否 cus_assign_auth_ */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet save(IHandle handle, DataRow headIn) {
        // Upsert: a user's first save inserts a row, and when the insert collides with a unique
        // key only cus_assign_auth_ is overwritten.
        new ParamQuery("insert into s_userinfo_open_auth (user_code_,cus_assign_auth_) values (?,?)"
                + " on duplicate key update cus_assign_auth_=values(cus_assign_auth_)", headIn.getString("user_code_"),
                headIn.getBoolean("cus_assign_auth_")).execute();
        return new DataSet().setOk();
    }
}
