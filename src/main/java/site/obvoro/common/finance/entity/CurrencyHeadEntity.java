/*
 * Maps table CurrencyH, one currency per account set, keyed by CorpNo_ and Code_ with a generated
 * UID_. The fields hold the name, decimal places, disabled and default flags, a remark and the
 * latest rate. All of them except UID_ are written through setters.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 币别：帐套 CorpNo_ 的币别 Code_，Default_ 为默认币别
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "CurrencyH")
public class CurrencyHeadEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "币别代码", length = 10, nullable = false)
    private String Code_;
    @Column(name = "币别名称", length = 30)
    private String Name_;
    // The number of decimal places used for this currency.
    @Column(name = "小数位")
    private Integer Point_;
    @Column(name = "停用")
    private Boolean Disable_;
    // Marks the default currency; nothing in this class limits it to one per account set.
    @Column(name = "默认币别")
    private Boolean Default_;
    @Column(name = "备注", length = 255)
    private String Remark_;
    // The latest exchange rate, held as a Double.
    @Column(name = "最新汇率")
    private Double NewRate_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setPoint_(Integer point_) {
        Point_ = point_;
    }

    public void setDisable_(Boolean disable_) {
        Disable_ = disable_;
    }

    public void setDefault_(Boolean default_) {
        Default_ = default_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setNewRate_(Double newRate_) {
        NewRate_ = newRate_;
    }
}
