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

import site.obvoro.common.admin.entity.VineOptionsEntity;
import site.obvoro.common.core.other.IBookOption;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 帐套参数（s_vineoptions）的读取与保存，各参数类（IBookOption）经 CorpOptions 读取同一张表
 */
@Component
public class TAppVineOptions implements IService {

    /** 帐套（CorpNo_，未传时为本帐套）参数 Code_ 的 Code_、Name_、Value_、AttachedValue_；未设置时 Name_ 为参数名称、Value_ 为默认值，无此参数时无记录 */
    public DataSet getOptionValue(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("参数代码不允许为空", !headIn.hasValue("Code_"));
        String code = headIn.getString("Code_");
        EntityOne<VineOptionsEntity> one = EntityOne.open(handle, VineOptionsEntity.class, corpNo(handle, headIn), code);
        if (one.isPresent())
            return one.dataSet().setOk();
        DataSet dataOut = new DataSet();
        IBookOption option = option(code);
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
        String oldValue = one.isPresent() ? Objects.toString(one.get().getValue_(), "") : "";
        IBookOption option = option(code);
        one.orElseInsert(item -> item.setName_(headIn.hasValue("Name_") || option == null ? headIn.getString("Name_")
                : option.getTitle()));
        one.update(item -> {
            item.setValue_(value);
            item.setAttachedValue_(headIn.getString("AttachedValue_"));
            item.setUpdateUser_(handle.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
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
        return Application.getContext().getBeansOfType(IBookOption.class).values().stream()
                .filter(item -> item.getKey().equals(code)).findFirst().orElse(null);
    }
}
