/*
 * Maps one row of table s_service, keyed by the service code service_, with a description and a
 * permission code. The class exposes setters only, so callers can fill a row but read nothing back
 * through it.
 */
package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 系统服务（表 s_service）：服务代码、说明与权限代码
 */
@Entity
@EntityKey(fields = { "service_" })
@Table(name = ServiceEntity.TABLE)
public class ServiceEntity extends CustomEntity {
    /** 表名 */
    public static final String TABLE = "s_service";
    // The only @EntityKey field. It may not be null and holds at most 80 characters.
    @Column(name = "服务代码", length = 80, nullable = false)
    private String service_;
    @Column(name = "说明", length = 200)
    private String desc_;
    @Column(name = "权限代码", length = 80)
    private String proc_code_;

    public void setService_(String service_) {
        this.service_ = service_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }
}
