// Replacement of the cn.cerc web framework's interface of the same name: the members this program calls.
package cn.cerc.db.core;

/** 会话：帐套、用户与其它属性 */
public interface ISession {
    String CORP_NO = "corp_no";
    String USER_CODE = "user_code";
    String USER_NAME = "user_name";
    String TOKEN = "token";
    String ROLE_CODE = "role_code";
    String SUPER_USER = "super_user";

    Object getProperty(String key);

    void setProperty(String key, Object value);

    default String getCorpNo() {
        Object value = getProperty(CORP_NO);
        return value == null ? "" : value.toString();
    }

    default String getUserCode() {
        Object value = getProperty(USER_CODE);
        return value == null ? "" : value.toString();
    }

    default String getUserName() {
        Object value = getProperty(USER_NAME);
        return value == null ? "" : value.toString();
    }

    default String getToken() {
        Object value = getProperty(TOKEN);
        return value == null ? "" : value.toString();
    }

    /** 界面语言，本程序为简体中文 cn */
    default String getLanguageId() {
        return "cn";
    }

    /** 以令牌恢复会话（帐套、用户、角色与设备）；令牌无效时会话成为未登录，返回 false */
    boolean loadToken(String token);

    /** 是否已登录 */
    default boolean logon() {
        return !Utils.isEmpty(getUserCode());
    }
}
