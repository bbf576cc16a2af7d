/*
 * Rebuilds one report's print data for the handle's corp from the JSON stored in s_remote_print.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 远程打印：本帐套送往打印的报表数据（表 s_remote_print，Data_ 为数据集的 JSON）
 */
@Component
public class SvrRemotePrint implements IService {

    /** 报表 RptId_ 的打印数据（表头与各行） */
    @DataValidate(value = "RptId_", name = "报表编号")
    public DataSet buildReportData(IHandle handle, DataRow headIn) throws WorkingException {
        // The lookup is limited to the handle's corp, so another corp's RptId_ reads as missing.
        DataSet report = new ParamQuery("select Data_ from s_remote_print where CorpNo_=? and RptId_=?", handle.getCorpNo(),
                headIn.getString("RptId_")).open();
        if (report.eof())
            throw new WorkingException(String.format("打印数据 %s 不存在", headIn.getString("RptId_")));
        // setJson restores the head and rows serialized in Data_ into a new DataSet.
        return new DataSet().setJson(report.getString("Data_")).setOk();
    }
}
