package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 客户资料
 */
@Component
public class TAppCusInfo implements IService {

    /** 帐套 CorpNo_ 的客户 Code_ 的资料，一笔 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "Code_", name = "客户代码")
    public DataSet DownloadSingleByCorpNo(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select * from CusInfo where CorpNo_=? and Code_=?", headIn.getString("CorpNo_"),
                headIn.getString("Code_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("客户 %s 不存在", headIn.getString("Code_")));
        return dataOut.setOk();
    }

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的客户（表 CusInfo），按代码排序 */
    public DataSet Get_CusInfo(IHandle handle, DataRow headIn) {
        return masters(handle, "CusInfo", headIn);
    }

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的主档（客户、供应商、商品，表 table），按代码排序 */
    public static DataSet masters(IHandle handle, String table, DataRow headIn) {
        return new ParamQuery(String.format("select * from %s where CorpNo_=? and AppDate_>=? and AppDate_<date_add(?,"
                + " interval 1 day) order by Code_", table), handle.getCorpNo(), headIn.getString("TBDate_From"),
                headIn.getString("TBDate_To")).open().setOk();
    }

    /**
     * 全国区域 UID_、Area1_ 至 Area4_、System_、Remark_，带其县区的常住人口 PrePopulation_ 与钓鱼人口 FishPopulation_，
     * 以及 UpdateName、AppName。可选条件：UID_、Area1_ 至 Area4_、System_（true 系统内置、false 自定义）、MaxRecord_
     */
    public DataSet download_BaseArea(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select a.UID_,a.Area1_,a.Area2_,a.Area3_,a.Area4_,a.System_,a.Remark_,"
                + "a.UpdateUser_,a.AppUser_,ifnull(p.PrePopulation_,0) as PrePopulation_,"
                + "ifnull(p.FishPopulation_,0) as FishPopulation_ from s_base_area a left join s_area_population p"
                + " on p.Area1_=a.Area1_ and p.Area2_=a.Area2_ and p.Area3_=a.Area3_ where 1=1");
        if (headIn.hasValue("UID_"))
            query.add("and a.UID_=?", headIn.getInt("UID_"));
        for (int i = 1; i <= 4; i++) {
            String field = "Area" + i + "_";
            if (headIn.hasValue(field))
                query.add(String.format("and a.%s=?", field), headIn.getString(field));
        }
        if (headIn.hasValue("System_"))
            query.add("and a.System_=?", headIn.getBoolean("System_"));
        query.add("order by a.Area1_,a.Area2_,a.Area3_,a.Area4_");
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        for (DataRow row : dataOut) {
            row.setValue("UpdateName", UserList.getName(row.getString("UpdateUser_")));
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
