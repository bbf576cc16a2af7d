/*
 * Lists the items issued to one employee of the caller's account set, together with that
 * employee's record from p_phr.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 员工领用的物品（表 s_charge_info，员工资料取自 p_phr）
 */
@Component
public class SvrChargeInfo implements IService {

    /** 本帐套员工 HCode_ 领用的物品，可选物品名称含 WareName_；各笔带员工的姓名、职位、部门、手机、入职日期与在职状态 */
    @DataValidate(value = "HCode_", name = "员工工号")
    public DataSet searchReport(IHandle handle, DataRow headIn) {
        // The left join keeps items whose employee has no p_phr row, leaving those employee
        // columns null.
        ParamQuery query = new ParamQuery("select c.HCode_,c.WareName_,c.WareSpec_,c.Stock_,c.Unit_,c.IsSerialNumber_,c.OutDate_,c.Remark_,")
                .add("p.Name_,p.Position_,p.DeptName_,p.Mobile_,p.EntryDate_,p.WorkStatus_ from s_charge_info c")
                .add("left join p_phr p on p.CorpNo_=c.CorpNo_ and p.Code_=c.HCode_")
                .add("where c.CorpNo_=? and c.HCode_=?", handle.getCorpNo(), headIn.getString("HCode_"));
        // hasValue skips the filter when WareName_ is missing or empty. The text is trimmed and
        // wrapped in %, so "pen" matches any name containing pen.
        if (headIn.hasValue("WareName_"))
            query.add("and c.WareName_ like ?", "%" + headIn.getString("WareName_").trim() + "%");
        // Results are ordered by issue date OutDate_.
        return query.add("order by c.OutDate_").open().setOk();
    }
}
