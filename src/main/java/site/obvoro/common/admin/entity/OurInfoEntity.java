/*
 * Maps the account master table keyed by CorpNo_. Most columns are exposed through getters. The
 * category and payment-type getters turn stored ordinals into enums and give a null value the
 * first constant.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;

import site.obvoro.start.SystemTable;

/**
 * 帐套（公司）资料
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_" })
@Table(name = SystemTable.BOOK_INFO)
public class OurInfoEntity extends CustomEntity {

    /** 帐套使用状态，存其序号 */
    public enum CorpStatus {
        /**
         * Stored by ordinal, 未启用 0 through 停止使用 4. The Status_ caption treats 1 and 2, that is 待安装
         * and 已启用, as in use.
         */
        未启用, 待安装, 已启用, 暂停录入, 停止使用
    }

    /** 客户付费类别，存其序号 */
    public enum PaymentTypeEnum {
        /**
         * Stored in PaymentType_ as ordinals 0 to 3.
         */
        正常收费, 免费, 测试, 代交
    }

    /** 注册类型，存其序号 */
    public enum RegisterType {
        后台开户, 自助注册, 邀请注册
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "简称", length = 50, nullable = false)
    private String ShortName_;
    @Column(name = "全称", length = 100, nullable = false)
    private String Name_;
    @Column(name = "行业代码", length = 20, nullable = false)
    private String IndustryCode_;
    // Raw status ordinal matching CorpStatus; this class exposes it only as an Integer.
    @Column(name = "状态(1、2 使用中)", length = 11, nullable = false)
    private Integer Status_;
    @Column(name = "已认证", nullable = false)
    private Boolean Authentication_;
    @Column(name = "付费类型", length = 11)
    private Integer PaymentType_;
    // Required column holding an Original ordinal, converted by getOriginal_.
    @Column(name = "产业类别", length = 11, nullable = false)
    private Integer Original_;
    @Column(name = "联系人", length = 30)
    private String Contact_;
    @Column(name = "电话", length = 30)
    private String Tel_;
    @Column(name = "管理员手机", length = 20)
    private String ManagerPhone_;
    @Column(name = "传真", length = 30)
    private String Fax_;
    @Column(name = "企业邮箱", length = 50)
    private String CorpMailbox_;
    @Column(name = "地址", length = 255)
    private String Address_;
    @Column(name = "币别", length = 10)
    private String Currency_;
    @Column(name = "备注", length = 255)
    private String Remark_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public String getIndustryCode_() {
        return IndustryCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    // A null value maps to ordinal 0, CSP, and an out-of-range value also becomes CSP through
    // Original.get. E.g. 3 gives OEM and 9 gives CSP.
    public Original getOriginal_() {
        return Original.get(Original_ == null ? 0 : Original_);
    }

    public Boolean getAuthentication_() {
        return Authentication_;
    }

    // A null value maps to 正常收费. A stored value outside 0 to 3 throws
    // ArrayIndexOutOfBoundsException from the array access, e.g. 1 gives 免费.
    public PaymentTypeEnum getPaymentType_() {
        return PaymentTypeEnum.values()[PaymentType_ == null ? 0 : PaymentType_];
    }

    public String getContact_() {
        return Contact_;
    }

    public String getTel_() {
        return Tel_;
    }

    public String getManagerPhone_() {
        return ManagerPhone_;
    }

    public String getFax_() {
        return Fax_;
    }

    public String getCorpMailbox_() {
        return CorpMailbox_;
    }

    public String getAddress_() {
        return Address_;
    }

    public String getCurrency_() {
        return Currency_;
    }
}
