/*
 * Lists the printers of the handle's corp from s_print_machine, one row per machine and printer.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 远程打印：本帐套已连接的打印设备与其打印机
 */
@Component
public class SvrSendPrint implements IService {

    /** 各打印设备的打印机：MachineCode_、MachineName_、PrintName_ */
    public DataSet getMachineData(IHandle handle, DataSet dataIn) {
        // Sorting by machine name then printer name keeps each machine's printers together.
        return new ParamQuery("select MachineCode_,MachineName_,PrintName_ from s_print_machine where CorpNo_=?"
                + " order by MachineName_,PrintName_", handle.getCorpNo()).open().setOk();
    }
}
