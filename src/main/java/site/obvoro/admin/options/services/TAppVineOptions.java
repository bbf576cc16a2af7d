/*
 * Reads and saves the option values of an account set in s_vineoptions, falling back to the
 * defaults of IBookOption beans when no value is stored. Every public method resolves the target
 * account set through corpNo and looks up defaults through option, which scans the beans by key.
 * GetCorpOptions builds the full list from s_system_option and fills in the missing values,
 * getOptionValue returns a single option, and saveOption inserts or updates one row and writes a
 * history line only when the value changes.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Objects;

import org.springframework.stereotype.Component;

import site.obvoro.admin.options.entity.SystemOptionEntity.OptionCategory;
import site.obvoro.admin.options.entity.SystemOptionEntity.OptionStatus;
import site.obvoro.common.admin.entity.VineOptionsEntity;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBookOption;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.start.SystemTable;

/**
 * 帐套参数（s_vineoptions）的读取与保存，各参数类（IBookOption）经 CorpOptions 读取同一张表
 */
@Component
public class TAppVineOptions implements IService {

    /**
     * 帐套（CorpNo_，未传时为本帐套）可设的参数：已启用的系统参数中系统通用的与帐套所属行业专用的，每个一行
     * group_、Code_、Title_、Value_（未设置时为默认值），按分组与排序
     */
    public DataSet GetCorpOptions(IHandle handle, DataRow headIn) {
        // The same corpNo is bound twice: once for the join to the stored values and once for the
        // industry lookup.
        String corpNo = corpNo(handle, headIn);
        // The left join keeps options that have no stored value, with Value_ null; an option is
        // listed when it is enabled and either of the general category or linked through
        // s_option_industry to the account set's IndustryCode_. Status and category are compared
        // by enum ordinal, so reordering those enum constants changes which rows match.
        DataSet dataOut = new ParamQuery("select o.group_,o.code_ as Code_,o.name_ as Title_,v.Value_"
                + " from s_system_option o left join s_vineoptions v on v.CorpNo_=? and v.Code_=o.code_"
                + " where o.status_=? and (o.category_=? or o.code_ in (select i.code_ from s_option_industry i"
                + " join " + SystemTable.BOOK_INFO + " c on c.IndustryCode_=i.industry_code_ where c.CorpNo_=?))"
                + " order by o.group_,o.index_,o.code_", corpNo, OptionStatus.启用.ordinal(),
                OptionCategory.系统通用.ordinal(), corpNo).open();
        for (DataRow row : dataOut) {
            // option scans every IBookOption bean on each call, so this is one full scan per
            // listed option.
            IBookOption option = option(row.getString("Code_"));
            // Only missing values are filled: the bean's default when a bean has this key,
            // otherwise an empty string; stored values, even empty ones, are kept.
            if (row.getValue("Value_") == null)
                row.setValue("Value_", option == null ? "" : option.getDefault());
        }
        return dataOut.setOk();
    }

    /** 帐套（CorpNo_，未传时为本帐套）参数 Code_ 的 Code_、Name_、Value_、AttachedValue_；未设置时 Name_ 为参数名称、Value_ 为默认值，无此参数时无记录 */
    public DataSet getOptionValue(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("参数代码不允许为空", !headIn.hasValue("Code_"));
        String code = headIn.getString("Code_");
        // The entity is keyed by account set and code, so the same code can hold a different value
        // in each account set.
        EntityOne<VineOptionsEntity> one = EntityOne.open(handle, VineOptionsEntity.class, corpNo(handle, headIn), code);
        // A stored row is returned as it is, with its own Name_ rather than the bean title.
        if (one.isPresent())
            return one.dataSet().setOk();
        DataSet dataOut = new DataSet();
        IBookOption option = option(code);
        // With neither a stored row nor a bean for the code, the returned set has no rows.
        if (option != null)
            dataOut.append().setValue("Code_", code).setValue("Name_", option.getTitle())
                    .setValue("Value_", option.getDefault()).setValue("AttachedValue_", "");
        dataOut.first();
        return dataOut.setOk();
    }

    /** 保存帐套（CorpNo_，未传时为本帐套）参数 Code_ 的 Name_、Value_、AttachedValue_，值有变更时写入操作日志 */
    public DataSet saveOption(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("参数代码不允许为空", !headIn.hasValue("Code_"));
        String code = headIn.getString("Code_");
        String value = headIn.getString("Value_");
        EntityOne<VineOptionsEntity> one = EntityOne.open(handle, VineOptionsEntity.class, corpNo(handle, headIn), code);
        // The old value is read before insert or update so the log below can compare it; a missing
        // row or a null value counts as "".
        String oldValue = one.isPresent() ? Objects.toString(one.get().getValue_(), "") : "";
        IBookOption option = option(code);
        // Name_ is set only when a row is inserted: headIn's Name_ when it was sent or when no
        // bean exists (then possibly blank), otherwise the bean title; an existing row keeps its
        // name.
        one.orElseInsert(item -> item.setName_(headIn.hasValue("Name_") || option == null ? headIn.getString("Name_")
                : option.getTitle()));
        // Runs for both a new and an existing row, so value, attached value, user and time are
        // always rewritten.
        one.update(item -> {
            item.setValue_(value);
            item.setAttachedValue_(headIn.getString("AttachedValue_"));
            item.setUpdateUser_(handle.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
        // A write that keeps the value, e.g. "1" saved over "1", adds no history line; "" to "1"
        // logs "<user> 修改帐套参数 <code>： => 1".
        if (!oldValue.equals(value))
            HistoryLevel.Forever.append(handle, String.format("%s 修改帐套参数 %s：%s => %s", handle.getUserCode(), code,
                    oldValue, value));
        return new DataSet().setOk();
    }

    /** 所设的帐套：headIn 的 CorpNo_（平台为其它帐套设置时），未传时为本帐套 */
    private static String corpNo(IHandle handle, DataRow headIn) {
        return headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo();
    }

    private static IBookOption option(String code) {
        // The first bean whose getKey equals the code wins; null when none does.
        return Application.getContext().getBeansOfType(IBookOption.class).values().stream()
                .filter(item -> item.getKey().equals(code)).findFirst().orElse(null);
    }
}
