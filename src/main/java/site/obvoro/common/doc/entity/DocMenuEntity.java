/*
 * Maps table s_doc_menu, one document per account set, menu code and sequence it_. EntityKey keys
 * the rows by those three fields, while UID_ is the generated id. The insert hook stamps the
 * creator and creation time and then calls the update hook, so a new row carries both creation and
 * update stamps. Setters cover the editable fields; the audit fields have no setters and are
 * written only by these hooks.
 */
package site.obvoro.common.doc.entity;

import cn.cerc.db.core.Datetime;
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
 * 菜单与模组的文档：帐套 corp_no_ 为菜单 code_ 写的第 it_ 篇
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "code_", "it_"})
@Table(name = DocMenuEntity.TABLE)
public class DocMenuEntity extends CustomEntity {
    public static final String TABLE = "s_doc_menu";

    // Generated id, kept apart from the three-field business key.
    @Id
    @GeneratedValue
    @Column(name = "主键UID")
    private Integer UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "菜单代码")
    private String code_;
    @Column(name = "序号")
    private Integer it_;
    @Column(name = "文档标题")
    private String title_;
    // Declared as a text column so long document bodies fit.
    @Column(name = "文档内容", columnDefinition = "text")
    private String content_;
    @Column(name = "目录排序")
    private Integer sort_;
    @Column(name = "文档状态")
    private DocMenuStatus status_;
    // allow_public_ and public_ are separate flags; nothing here ties one to the other.
    @Column(name = "是否允许公开")
    private Boolean allow_public_;
    @Column(name = "公开文档")
    private Boolean public_;
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_time_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_time_;

    // Document states: draft, published and voided.
    public enum DocMenuStatus {
        草稿,
        已发布,
        已作废
    }

    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        // Also stamps the update fields, so a new row starts with update user and time equal to
        // the creation ones.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public String getCode_() {
        return code_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public void setTitle_(String title_) {
        this.title_ = title_;
    }

    public void setContent_(String content_) {
        this.content_ = content_;
    }

    public void setSort_(Integer sort_) {
        this.sort_ = sort_;
    }

    public void setStatus_(DocMenuStatus status_) {
        this.status_ = status_;
    }

    public void setAllow_public_(Boolean allow_public_) {
        this.allow_public_ = allow_public_;
    }

    public void setPublic_(Boolean public_) {
        this.public_ = public_;
    }
}
