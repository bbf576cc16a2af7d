/*
 * Persistent mapping of table t_workflow, the sign-off records of documents: one row per book,
 * document number and signer. Each row holds the document type, a status of 0 pending, 1 signed or
 * 2 refused, and the time the document was sent.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 单据签核：每张单据每位签核人一行
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "UserCode_" })
@Table(name = "t_workflow")
public class WorkFlowEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;
    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;
    // SvrMyWorkFlow selects on this column and the book to list a user's documents.
    @Column(name = "签核人", length = 20, nullable = false)
    private String UserCode_;
    @Column(name = "签核状态(0-待签核 1-已签核 2-已拒签)", length = 11, nullable = false)
    private Integer Status_;
    @Column(name = "送签时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
}
