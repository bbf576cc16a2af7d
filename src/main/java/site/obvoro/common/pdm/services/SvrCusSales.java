/*
 * Service over cussales, which links customers to sales users within the current company. The two
 * reads filter by company and sales code. append writes one row per input record, updating the
 * existing link when the table's unique key already holds it.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 客户资源授权：客户授权给业务人员（表 cussales）
 */
@Component
public class SvrCusSales implements IService {

    /** 业务人员 SalesCode_ 的各客户 cus_code_ 与其 Status_、Source_；可选条件 status_ */
    @DataValidate(value = "SalesCode_", name = "用户代码")
    public DataSet getCusBySalesCode(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select CusCode_ as cus_code_,Status_,Source_,Level_ from cussales"
                + " where CorpNo_=? and SalesCode_=?", handle.getCorpNo(), headIn.getString("SalesCode_"));
        // status_ is compared as an integer; without it, links of every status are returned.
        if (headIn.hasValue("status_"))
            query.add("and Status_=?", headIn.getInt("status_"));
        return query.open().setOk();
    }

    /** 业务人员 SalesCode_ 的各客户 CusCode_ 已有的最大层级 level_ */
    @DataValidate(value = "SalesCode_", name = "用户代码")
    public DataSet getCusSalesMaxLevel(IHandle handle, DataRow headIn) {
        // Returns one row per customer, holding the highest Level_ recorded for that user.
        return new ParamQuery("select CusCode_,max(Level_) as level_ from cussales where CorpNo_=? and SalesCode_=?"
                + " group by CusCode_", handle.getCorpNo(), headIn.getString("SalesCode_")).open().setOk();
    }

    /** 以表头 status_ 登记各笔客户 CusCode_ 对业务人员 SalesCode_ 的授权，层级 Level_、来源 Source_ */
    public DataSet append(IHandle handle, DataSet dataIn) {
        int status = dataIn.head().getInt("status_");
        // Any status of zero or more is accepted, and the same status applies to every row.
        if (status < 0)
            return new DataSet().setState(-1).setMessage("授权状态不正确");
        for (DataRow row : dataIn) {
            // Rows are written one at a time, so rows before an empty SalesCode_ are already
            // stored when this error is returned.
            if (row.getString("SalesCode_").isEmpty())
                return new DataSet().setState(-1).setMessage("用户代码不允许为空");
            // On a duplicate key, level, status and source are overwritten with the new values.
            new ParamQuery("insert into cussales (CorpNo_,CusCode_,SalesCode_,Level_,Status_,Source_) values (?,?,?,?,?,?)"
                    + " on duplicate key update Level_=values(Level_),Status_=values(Status_),Source_=values(Source_)",
                    handle.getCorpNo(), row.getString("CusCode_"), row.getString("SalesCode_"), row.getInt("Level_"),
                    status, row.getInt("Source_")).execute();
        }
        return new DataSet().setOk();
    }
}
