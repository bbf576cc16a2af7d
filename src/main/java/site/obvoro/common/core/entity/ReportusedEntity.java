/*
 * Maps ReportUsed, which records the reports each corp uses. There is one row per corp and report
 * code, and rows are found by that pair rather than by UID_. The class declares no accessors or
 * hooks.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 帐套使用的报表：每个帐套每张报表（报表编号 RptCode_）一行
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "RptCode_"})
@Table(name = "ReportUsed")
public class ReportusedEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键UID")
    private Integer UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "报表编号")
    private String RptCode_;
}
