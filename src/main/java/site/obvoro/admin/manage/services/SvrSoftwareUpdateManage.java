/*
 * Maintains release-log entries per language. search returns one entry when UID_ is given and
 * otherwise filters through list, which download also uses. list orders the loaded rows by
 * ReleaseDate_, newest first. append and modify both check the date through releaseDate before
 * touching the table, so a malformed date writes nothing.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.SoftwareUpdateLogEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 系统版本日志管理
 */
@Component
@Description("系统版本日志管理")
public class SvrSoftwareUpdateManage implements IService {

    @Description("版本日志：指定 UID_ 时为该笔，否则按语言 Language_ 与查询条件 SearchText_（标题或描述），新的在前")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // UID_ takes precedence: Language_ and SearchText_ are ignored when it is present.
        if (headIn.hasValue("UID_"))
            return EntityOne.open(handle, SoftwareUpdateLogEntity.class, headIn.getString("UID_"))
                    .isEmptyThrow(() -> new WorkingException("版本日志不存在"))
                    .dataSet()
                    .setOk();
        return list(handle, where -> {
            if (headIn.hasValue("Language_"))
                where.eq("Language_", headIn.getString("Language_"));
            if (headIn.hasValue("SearchText_")) {
                // The trimmed text is a partial match on title or description.
                String text = headIn.getString("SearchText_").trim();
                where.AND().like("Title_", text).or().like("Description_", text);
            }
        });
    }

    @Description("语言 Language_ 的全部版本日志，新的在前")
    @DataValidate(value = "Language_", name = "语言")
    public DataSet download(IHandle handle, DataRow headIn) {
        // Unlike search, there is no text filter and no single-entry lookup, and Language_ is
        // required.
        return list(handle, where -> where.eq("Language_", headIn.getString("Language_")));
    }

    @Description("新增版本日志")
    @DataValidate(value = "Title_", name = "标题")
    @DataValidate(value = "Language_", name = "语言")
    @DataValidate(value = "ReleaseDate_", name = "更新日期")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        FastDate releaseDate = releaseDate(headIn);
        // insert hands back the stored entity, and its UID_ is what the caller receives.
        SoftwareUpdateLogEntity entity = EntityMany.open(handle, SoftwareUpdateLogEntity.class).insert(item -> {
            item.setTitle_(headIn.getString("Title_"));
            item.setLanguage_(headIn.getString("Language_"));
            item.setReleaseDate_(releaseDate);
            item.setDescription_(headIn.getString("Description_"));
        });
        return new DataSet().append().setValue("UID_", entity.getUID_()).setOk();
    }

    @Description("修改版本日志")
    @DataValidate(value = "UID_", name = "主键")
    @DataValidate(value = "Title_", name = "标题")
    @DataValidate(value = "Language_", name = "语言")
    @DataValidate(value = "ReleaseDate_", name = "更新日期")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        FastDate releaseDate = releaseDate(headIn);
        // All four columns are overwritten, Description_ included, even when the caller leaves it
        // out.
        return EntityOne.open(handle, SoftwareUpdateLogEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new WorkingException("版本日志不存在"))
                .update(item -> {
                    item.setTitle_(headIn.getString("Title_"));
                    item.setLanguage_(headIn.getString("Language_"));
                    item.setReleaseDate_(releaseDate);
                    item.setDescription_(headIn.getString("Description_"));
                })
                .dataSet()
                .setOk();
    }

    @Description("删除版本日志")
    @DataValidate(value = "UID_", name = "主键")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // A missing entry is reported as an error instead of passing silently.
        EntityOne.open(handle, SoftwareUpdateLogEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new WorkingException("版本日志不存在"))
                .delete();
        // Returns an empty OK set; nothing of the deleted entry is echoed back.
        return new DataSet().setOk();
    }

    private static DataSet list(IHandle handle, Consumer<cn.cerc.db.core.SqlWhere> where) {
        DataSet dataOut = new DataSet();
        // The sort runs on the loaded entities; the query itself carries no order.
        EntityMany.open(handle, SoftwareUpdateLogEntity.class, where)
                .stream()
                .sorted(Comparator.comparing(SoftwareUpdateLogEntity::getReleaseDate_).reversed())
                .forEach(item -> dataOut.append().current().loadFromEntity(item));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 更新日期 ReleaseDate_（yyyy-MM-dd） */
    private static FastDate releaseDate(DataRow headIn) throws WorkingException {
        String text = headIn.getString("ReleaseDate_");
        try {
            // Only the first 10 characters are parsed, so a value with a time part such as
            // yyyy-MM-dd HH:mm:ss still yields its date. LocalDate.parse expects ISO yyyy-MM-dd,
            // so any other shape fails.
            return new FastDate(LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text));
        } catch (DateTimeParseException e) {
            // The parse failure becomes a WorkingException that echoes the rejected text.
            throw new WorkingException("更新日期格式不正确：" + text);
        }
    }
}
