/*
 * Maps s_dept_positions rows keyed by account, user and department. The insert hook supplies the
 * account from the handle when the caller left it empty.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 用户的部门职位：用户 user_code_ 在部门 dept_code_ 的职位 position_，status_ 为是否有效
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "user_code_", "dept_code_" }, corpNo = true)
@Table(name = "s_dept_positions")
public class DeptPositionsEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10)
    private String CorpNo_;
    @Column(name = "用户帐号", length = 20)
    private String user_code_;
    // Up to 10 characters.
    @Column(name = "部门代码", length = 10)
    private String dept_code_;
    @Column(name = "职位", length = 20)
    private String position_;
    // Boxed Boolean with no default, so an unset status stays null rather than false.
    @Column(name = "有效")
    private Boolean status_;

    // Fills CorpNo_ only when it is null, so an account set explicitly before insert is kept.
    // Updates leave it untouched.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
    }

    public Integer getUID_() {
        return UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getUser_code_() {
        return user_code_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getPosition_() {
        return position_;
    }

    public void setPosition_(String position_) {
        this.position_ = position_;
    }

    public Boolean getStatus_() {
        return status_;
    }

    public void setStatus_(Boolean status_) {
        this.status_ = status_;
    }
}
