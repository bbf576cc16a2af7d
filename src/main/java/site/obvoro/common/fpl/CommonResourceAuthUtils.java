/*
 * Reads a user's open permissions from s_userinfo_open_auth and wraps them in UserOpenAuth;
 * captainRoles holds the captain role code.
 */
package site.obvoro.common.fpl;

import cn.cerc.db.core.IHandle;

import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 物流版的资源授权：车队长角色新增帐号后直接转到其资源授权
 */
public class CommonResourceAuthUtils {
    /** 车队长的角色代码 */
    public static final List<String> captainRoles = List.of("fpl_captain");

    /** 用户 userCode 的开放权限 */
    public static UserOpenAuth getUserOpenAuth(IHandle handle, String userCode) {
        var row = new ParamQuery("select cus_assign_auth_ from s_userinfo_open_auth where user_code_=?", userCode).open();
        // With no row, the user is treated as not authorised, and false is returned.
        return new UserOpenAuth(!row.eof() && row.getBoolean("cus_assign_auth_"));
    }

    /** 用户的开放权限 */
    public static class UserOpenAuth {
        /**
         * Fixed at construction; the getter returns it boxed as a non-null Boolean.
         */
        private final boolean cusAssignAuth_;

        public UserOpenAuth(boolean cusAssignAuth_) {
            this.cusAssignAuth_ = cusAssignAuth_;
        }

        /** 客户资源已授权否 */
        public Boolean getCusAssignAuth_() {
            return cusAssignAuth_;
        }
    }
}
