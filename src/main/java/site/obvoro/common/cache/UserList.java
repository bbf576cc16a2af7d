/*
 * Looks users up by code on each call and derives the display name and system-user status from the
 * found entity. An unknown user gives an empty name and is not a system user.
 */
package site.obvoro.common.cache;

import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;

import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * 用户资料查询
 */
public class UserList {

    public static UserList build() {
        return new UserList();
    }

    public Optional<UserInfoEntity.Index_UserCode> get(String userCode) {
        return Optional.ofNullable(EntityOne.open(null, UserInfoEntity.Index_UserCode.class, where -> where.eq("Code_", userCode)).get());
    }

    /** 清除用户 userCode 的缓存：本类每次由数据库读取，没有要清除的副本 */
    public void flush(String userCode) {
    }

    /** 用户姓名，用户不存在时为空字符串 */
    public static String getName(String userCode) {
        return build().get(userCode).map(UserInfoEntity::getName_).orElse("");
    }

    /** 系统用户：帐号不以其帐套代码开头的内置帐号（如平台的 admin），不允许在帐号管理中修改 */
    public static boolean isSystemUser(String userCode) {
        // Example: in corp 1001, user 100101 is not a system user, while admin is; a user with no
        // row returns false.
        return build().get(userCode).map(user -> !userCode.startsWith(user.getCorpNo_())).orElse(false);
    }
}
