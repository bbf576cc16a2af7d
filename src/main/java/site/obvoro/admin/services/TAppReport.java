/*
 * Reads and changes the per-report print settings in s_report_print, always limited to the
 * caller's account. searchFastPrint lists reports marked as quick print (Default_ 1), with
 * optional device and text filters. Set_DefaultReport turns that mark on or off for one report
 * class and code.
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
 * 报表的打印设置（表 s_report_print）：各设备的报表所用纸张、打印机与是否快印（Default_）
 */
@Component
public class TAppReport implements IService {

    /**
     * 本帐套已设为快印的报表 Class_、Code_、ReportName_、PageName_、PrintName_、Default_；可选条件 MachineNo_（设备）、
     * SearchText_（报表名称或编号包含）
     */
    public DataSet searchFastPrint(IHandle handle, DataRow headIn) {
        // Only rows with Default_=1 are returned, so reports that are not marked never appear.
        ParamQuery query = new ParamQuery("select Class_,Code_,ReportName_,PageName_,PrintName_,Default_ from s_report_print"
                + " where CorpNo_=? and Default_=1", handle.getCorpNo());
        if (headIn.hasValue("MachineNo_"))
            query.add("and MachineNo_=?", headIn.getString("MachineNo_"));
        if (headIn.hasValue("SearchText_")) {
            // The text is used untrimmed, so spaces around it are part of the pattern. It is
            // matched against the report name and the code.
            String text = "%" + headIn.getString("SearchText_") + "%";
            query.add("and (ReportName_ like ? or Code_ like ?)", text, text);
        }
        return query.add("order by Class_,Code_").open().setOk();
    }

    /** 设置本帐套报表 ClassName_ 编号 RptCode_ 是否快印（Default_） */
    @DataValidate(value = "ClassName_", name = "报表类别")
    @DataValidate(value = "RptCode_", name = "报表编号")
    public boolean Set_DefaultReport(IHandle handle, DataRow headIn) throws WorkingException {
        // Default_ is bound from the boolean in headIn. The row is found by the account, the class
        // and the code together.
        int count = new ParamQuery("update s_report_print set Default_=? where CorpNo_=? and Class_=? and Code_=?",
                headIn.getBoolean("Default_"), handle.getCorpNo(), headIn.getString("ClassName_"),
                headIn.getString("RptCode_")).execute();
        // A zero update count is reported as a missing report.
        if (count == 0)
            throw new WorkingException(String.format("报表 %s 不存在", headIn.getString("RptCode_")));
        return true;
    }
}
