package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserOptionsEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 用户选项
 */
@Component
public class SvrUserOption implements IService {

    /**
     * 用户 UserCode_ 的选项 Code_：有设置时返回一笔（UserCode_、Code_、Value_），无则无记录
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    @DataValidate(value = "Code_", name = "选项代码")
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        UserOptionsEntity item = EntityOne.open(handle, UserOptionsEntity.class, headIn.getString("UserCode_"),
                headIn.getString("Code_")).get();
        DataSet dataOut = new DataSet();
        if (item != null) {
            dataOut.append()
                    .setValue("UserCode_", headIn.getString("UserCode_"))
                    .setValue("Code_", headIn.getString("Code_"))
                    .setValue("Value_", item.getValue_());
            dataOut.first();
        }
        return dataOut.setOk();
    }

    /** 保存用户 UserCode（表头）的各笔选项 Code_ 的值 Value_ */
    @DataValidate(value = "UserCode", name = "用户帐号")
    public boolean SaveUserOptions(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("UserCode");
        for (DataRow row : dataIn)
            new ParamQuery("insert into s_useroptions (UserCode_,Code_,Value_) values (?,?,?)", userCode,
                    row.getString("Code_"), row.getString("Value_"))
                    .add("on duplicate key update Value_=values(Value_)").execute();
        return true;
    }
}
