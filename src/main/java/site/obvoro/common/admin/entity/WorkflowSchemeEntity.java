/*
 * Maps one sign-off scheme of a document type to a row of wf_scheme, keyed by account set, type
 * code tb_ and scheme name. Each row holds the scheme class name, its settings text and a sort
 * number. onInsertPost fills the account set from the handle when it is still null, so a caller
 * creating a scheme for its own account set may skip setCorpNo_.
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
 * 签核方案：单别 tb_ 的各签核方案，clazz_ 为方案类（WorkflowSchemeImpl 的 bean），config_ 为其设置
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "tb_", "scheme_" }, corpNo = true)
@Table(name = "wf_scheme")
public class WorkflowSchemeEntity extends CustomEntity {

    // Generated id; not part of the key.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10)
    private String CorpNo_;
    // Type code of at most four characters; the schemes of one type are told apart by scheme_.
    @Column(name = "单别", length = 4)
    private String tb_;
    @Column(name = "签核方案", length = 30)
    private String scheme_;
    @Column(name = "方案类", length = 50)
    private String clazz_;
    @Column(name = "方案设置", length = 500)
    private String config_;
    // Sort position among the schemes; the column is nullable.
    @Column(name = "排序", length = 11)
    private Integer it_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Only fills a missing value. A CorpNo_ set beforehand, even to another account set, is
        // kept as is; a null becomes the handle's account set.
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

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getScheme_() {
        return scheme_;
    }

    public void setScheme_(String scheme_) {
        this.scheme_ = scheme_;
    }

    public String getClazz_() {
        return clazz_;
    }

    public void setClazz_(String clazz_) {
        this.clazz_ = clazz_;
    }

    public String getConfig_() {
        return config_;
    }

    public void setConfig_(String config_) {
        this.config_ = config_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }
}
