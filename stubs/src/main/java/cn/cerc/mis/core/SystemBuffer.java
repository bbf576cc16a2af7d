// Replacement of the cn.cerc web framework's class of the same name: the buffer types of the framework's own Redis records.
package cn.cerc.mis.core;

public class SystemBuffer {

    /** 登录令牌的缓存 */
    public enum Token {
        /** 各用户的令牌集合 */
        WorkingSet,
        /** 各令牌的用户资料（hash） */
        UserInfoHash
    }

    /** 令牌用户资料 hash 的字段 */
    public enum UserObject {
        Permissions
    }
}
