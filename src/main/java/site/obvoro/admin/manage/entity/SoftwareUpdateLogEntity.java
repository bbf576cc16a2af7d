/*
 * Maps one row of the software update log table: a title, description, language and release time
 * per entry, plus creator and updater audit fields. The insert hook stamps the creator and then
 * runs the update hook, so a new row gets both creator and updater set to the same user at nearly
 * the same moment, while later saves refresh only the updater fields.
 */
package site.obvoro.admin.manage.entity;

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
 * 系统版本日志：各语言 Language_（cn、en、tw、sg）的软件更新说明
 */
@Component
@Entity
@EntityKey(fields = {"UID_"})
@Table(name = SoftwareUpdateLogEntity.TABLE)
public class SoftwareUpdateLogEntity extends CustomEntity {
    public static final String TABLE = "s_software_update_log";

    // Value generated by the database; EntityKey also names UID_ as the key used to find the row.
    @Id
    @GeneratedValue
    @Column(name = "主键UID")
    private Integer UID_;
    @Column(name = "标题")
    private String Title_;
    @Column(name = "描述")
    private String Description_;
    @Column(name = "语言")
    private String Language_;
    @Column(name = "软件更新时间")
    private Datetime ReleaseDate_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private Datetime UpdateDate_;
    @Column(name = "建档人员")
    private String AppUser_;
    @Column(name = "创建时间")
    private Datetime AppDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Creator fields are set only in this hook, so they keep their first values through later
        // updates.
        setAppUser_(handle.getUserCode());
        setAppDate_(new Datetime());
        // Running the update hook here fills the updater fields on insert as well.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        setUpdateUser_(handle.getUserCode());
        // Each save overwrites the update time with the current time, replacing any value set
        // through setUpdateDate_ before the save.
        setUpdateDate_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public Datetime getReleaseDate_() {
        return ReleaseDate_;
    }

    public void setTitle_(String title_) {
        Title_ = title_;
    }

    public void setDescription_(String description_) {
        Description_ = description_;
    }

    public void setLanguage_(String language_) {
        Language_ = language_;
    }

    public void setReleaseDate_(Datetime releaseDate_) {
        ReleaseDate_ = releaseDate_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
