/*
 * Looks up whitelist entries for the fixed corp number 000000 by type and value, optionally
 * narrowed by status, and returns them as a data set marked ok.
 */
package site.obvoro.admin.whiteList.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;
import site.obvoro.common.core.WorkingException;

@Component
public class SvrWhiteList implements IService {

    /**
     * Both type_ and value_ must be present in headIn; status_ becomes a filter only when headIn
     * has a value for it.
     */
    @DataValidates({
        @DataValidate(value = "type_", name = "类型"),
        @DataValidate(value = "value_", name = "值")
    })
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return EntityOne.open(handle, WhiteListEntity.class, where -> {
            where.eq("corp_no_", "000000")
                 .eq("type_", headIn.getString("type_"))
                 .eq("value_", headIn.getString("value_"));
            if (headIn.hasValue("status_")) { 
                where.eq("status_", headIn.getString("status_"));
            }  
        }).dataSet().setOk();
    }

    /**
     * Runs ServiceSign.buildSourceCode on this class as a standalone program, outside the service
     * container.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWhiteList.class);
    }
}
