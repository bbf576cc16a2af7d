/*
 * Changes a driver's phone number in fpl_driver_details for the caller's account set, but only
 * when the stored number equals the one the caller expects.
 */
package site.obvoro.common.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 司机资料（表 fpl_driver_details）
 */
@Component
public class SvrDriverDetalis implements IService {

    /** 帐号 driver_user_code_ 的司机电话由 old_phone_num_ 改为 new_phone_num_ */
    @DataValidate(value = "driver_user_code_", name = "司机帐号")
    @DataValidate(value = "new_phone_num_", name = "新手机号")
    public DataSet updateDriverPhone(IHandle handle, DataRow headIn) throws WorkingException {
        // ifnull turns a stored null into empty text, so an empty old_phone_num_ matches a driver
        // with no phone. A stale old number matches nothing and updates zero rows, which throws
        // the same error as for an unknown driver.
        if (new ParamQuery("update fpl_driver_details set phone_num_=? where corp_no_=? and driver_user_code_=? and ifnull(phone_num_,'')=?",
                headIn.getString("new_phone_num_"), handle.getCorpNo(), headIn.getString("driver_user_code_"),
                headIn.getString("old_phone_num_")).execute() == 0)
            throw new WorkingException(String.format("司机 %s 的资料不存在", headIn.getString("driver_user_code_")));
        return new DataSet().setOk();
    }
}
