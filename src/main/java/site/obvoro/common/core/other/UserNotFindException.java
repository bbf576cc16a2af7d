/*
 * Thrown when a user is missing; the message names the user code, e.g. u1 gives 用户帐号 u1 不存在.
 */
package site.obvoro.common.core.other;

/**
 * 找不到指定帐号的用户资料
 */
public class UserNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format("用户帐号 %s 不存在", userCode));
    }
}
