/*
 * Maps the login-token table, keyed by Token_. Setters let login code fill in the account, user,
 * device, client code, login time and validity flag, and later the logout time. Only the login
 * time has a getter here.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

import site.obvoro.start.SystemTable;

/**
 * 登录令牌：每次登录一行，会话由 Token_ 恢复，退出后 Enabled_ 为 0
 */
@Component
@Entity
@EntityKey(fields = { "Token_" })
@Table(name = SystemTable.CURRENT_USER)
public class CurrentUserEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    // The lookup key for restoring a session, limited to 32 characters in the column.
    @Column(name = "令牌", length = 32, nullable = false)
    private String Token_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "用户帐号", length = 20, nullable = false)
    private String UserCode_;
    @Column(name = "设备", length = 20)
    private String Device_;
    @Column(name = "设备码", length = 50)
    private String ClientId_;
    // Required and stored as a datetime column; it is set through setLoginTime_.
    @Column(name = "登录时间", nullable = false, columnDefinition = "datetime")
    private Datetime LoginTime_;
    // Nullable datetime, so a row can exist before any logout time is recorded.
    @Column(name = "退出时间", columnDefinition = "datetime")
    private Datetime LogoutTime_;
    // The column caption fixes the meaning: 1 is still valid and 0 is logged out. Enabled_ is
    // never null on save.
    @Column(name = "有效(1-有效 0-已退出)", length = 11, nullable = false)
    private Integer Enabled_;

    public void setToken_(String token_) {
        Token_ = token_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setUserCode_(String userCode_) {
        UserCode_ = userCode_;
    }

    public void setDevice_(String device_) {
        Device_ = device_;
    }

    public void setClientId_(String clientId_) {
        ClientId_ = clientId_;
    }

    public Datetime getLoginTime_() {
        return LoginTime_;
    }

    public void setLoginTime_(Datetime loginTime_) {
        LoginTime_ = loginTime_;
    }

    public void setLogoutTime_(Datetime logoutTime_) {
        LogoutTime_ = logoutTime_;
    }

    public void setEnabled_(Integer enabled_) {
        Enabled_ = enabled_;
    }
}
