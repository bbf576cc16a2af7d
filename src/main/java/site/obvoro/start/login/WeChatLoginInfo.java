/*
 * Gson target for the user-info reply, in which only the unionid field is mapped.
 */
package site.obvoro.start.login;

/**
 * 微信用户资料（/sns/userinfo 的应答）
 */
public class WeChatLoginInfo {
    private String unionid;

    /** 用户在开放平台下的唯一标识，应答出错时为 null */
    public String getUnionId() {
        return unionid;
    }
}
