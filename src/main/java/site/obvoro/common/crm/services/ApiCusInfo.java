/*
 * Links a customer of the session's corp to another corp by writing CusCorpNo_ into its VineCorp_.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 互联所用的客户资料读写
 */
@Component
public class ApiCusInfo implements IService {

    /** 本帐套客户 DownCusCode_ 的互联帐套改为 CusCorpNo_ */
    @DataValidate(value = "DownCusCode_", name = "客户代码")
    public DataSet updateByCusCode(IHandle handle, DataRow headIn) throws WorkingException {
        String cusCode = headIn.getString("DownCusCode_");
        // execute returns the number of updated rows; 0 means this corp has no customer with that
        // code, and a WorkingException is thrown.
        if (new ParamQuery("update CusInfo set VineCorp_=? where CorpNo_=? and Code_=?", headIn.getString("CusCorpNo_"),
                handle.getCorpNo(), cusCode).execute() == 0)
            throw new WorkingException(String.format("客户 %s 不存在", cusCode));
        return new DataSet().setOk();
    }
}
