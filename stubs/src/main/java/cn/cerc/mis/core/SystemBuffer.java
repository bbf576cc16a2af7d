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

    /** 全局（不分帐套、用户）的缓存 */
    public enum Global {
        /** 其它系统送来的菜单质检记录，等待工作程序取用的队列 */
        QCMenuReport
    }

    /** 服务的缓存 */
    public enum Service {
        /** 服务结果的缓存 */
        Cache
    }

    /** 令牌用户资料 hash 的字段 */
    public enum UserObject {
        Permissions
    }
}
