/*
 * Renames columns already defined for the current account set. It reuses
 * SvrSystemCustomField.search to find the column, blocks columns marked required, then updates
 * FName_. Listing delegates entirely to that service, so both services return the same columns and
 * filters.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 系统栏位设置：修改本帐套已定义栏位（s_custom_field）的名称，必填栏位不可修改
 */
@Component
public class SvrSalaryFuncColDefine implements IService {

    /** 同 SvrSystemCustomField.search */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Fetches the SvrSystemCustomField bean from the application context on each call.
        return Application.getBean(SvrSystemCustomField.class).search(handle, headIn);
    }

    /** 修改栏位 Col_ 的名称 FName_ */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        // Looks the column up by Col_ alone; search itself limits it to the session's account set.
        DataSet field = search(handle, DataRow.of("Col_", headIn.getInt("Col_")));
        DataValidateException.stopRun("栏位不存在：" + headIn.getString("Col_"), field.eof());
        // Property_ 1 marks a required column. SvrSystemCustomField.getFields sets it for database
        // columns declared NOT NULL.
        DataValidateException.stopRun("必填栏位不可修改", field.getInt("Property_") == 1);
        new ParamQuery("update s_custom_field set FName_=? where CorpNo_=? and Col_=?", headIn.getString("FName_"),
                handle.getCorpNo(), headIn.getInt("Col_")).execute();
        return new DataSet().setOk();
    }
}
