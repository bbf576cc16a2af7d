/*
 * Serves customer and area lookups over CusInfo and s_base_area. The query methods read headIn and
 * return a DataSet marked ok, while Append uses the service's own dataIn and dataOut and returns a
 * boolean. Most methods filter by the session corp, but DownloadSingleByCorpNo takes the corp from
 * headIn. The static masters method serves any table that has CorpNo_, AppDate_ and Code_.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 客户资料
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService implements IService {

    /** 帐套 CorpNo_ 的客户 Code_ 的资料，一笔 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "Code_", name = "客户代码")
    public DataSet DownloadSingleByCorpNo(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select * from CusInfo where CorpNo_=? and Code_=?", headIn.getString("CorpNo_"),
                headIn.getString("Code_")).open();
        // If no row matches that corp and code, a WorkingException is thrown instead of returning
        // an empty set.
        if (dataOut.eof())
            throw new WorkingException(String.format("客户 %s 不存在", headIn.getString("Code_")));
        return dataOut.setOk();
    }

    /** 本帐套的客户，按代码排序；可选条件：名称含 Name_、停用否 Disable_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from CusInfo where CorpNo_=?", handle.getCorpNo());
        // hasValue skips an empty name, and the % on both sides lets the name match anywhere in
        // Name_.
        if (headIn.hasValue("Name_"))
            query.add("and Name_ like ?", "%" + headIn.getString("Name_") + "%");
        // has checks only that the key is present, so a present but blank Disable_ still adds the
        // filter.
        if (headIn.has("Disable_"))
            query.add("and Disable_=?", headIn.getBoolean("Disable_"));
        query.add("order by Code_");
        return query.open().setOk();
    }

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的客户（表 CusInfo），按代码排序 */
    public DataSet Get_CusInfo(IHandle handle, DataRow headIn) {
        return masters(handle, "CusInfo", headIn);
    }

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的主档（客户、供应商、商品，表 table），按代码排序 */
    public static DataSet masters(IHandle handle, String table, DataRow headIn) {
        // table is placed into the SQL text itself; the end bound is the day after TBDate_To,
        // exclusive, so any time on the last day is included.
        return new ParamQuery(String.format("select * from %s where CorpNo_=? and AppDate_>=? and AppDate_<date_add(?,"
                + " interval 1 day) order by Code_", table), handle.getCorpNo(), headIn.getString("TBDate_From"),
                headIn.getString("TBDate_To")).open().setOk();
    }

    /**
     * 全国区域 UID_、Area1_ 至 Area4_、System_、Remark_，带其县区的常住人口 PrePopulation_ 与钓鱼人口 FishPopulation_，
     * 以及 UpdateName、AppName。可选条件：UID_、Area1_ 至 Area4_、System_（true 系统内置、false 自定义）、MaxRecord_
     */
    public DataSet download_BaseArea(IHandle handle, DataRow headIn) {
        // where 1=1 lets each optional filter be added as an and clause; the left join keeps areas
        // that have no population row, and ifnull reports those counts as 0.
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
        // A missing or non-positive MaxRecord_ adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        for (DataRow row : dataOut) {
            row.setValue("UpdateName", UserList.getName(row.getString("UpdateUser_")));
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
        }
        // The loop left the cursor at the end, so it is moved back before returning.
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 在本帐套新增客户：代码自动编为 C 加 5 位流水号，简称 ShortName_ 不可为空；
     * 代码与简称返回于 dataOut 表头 Code_、ShortName_
     */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        // A missing or empty short name ends the call here with a message and no insert.
        if (!headIn.hasValue("ShortName_")) {
            dataOut().setMessage("客户简称不允许为空！");
            return false;
        }
        // Starts from the customer count and moves up while a code is taken, e.g. with 3 customers
        // C00004 is tried first; codes at or below the count are never tried.
        int num = new ParamQuery("select count(*) as Num_ from CusInfo where CorpNo_=?", getCorpNo()).open().getInt("Num_");
        String code;
        do {
            // %05d sets only a minimum width, so past 99999 the code grows longer, e.g. C100000.
            code = String.format("C%05d", ++num);
        } while (!new ParamQuery("select Code_ from CusInfo where CorpNo_=? and Code_=?", getCorpNo(), code).open().eof());
        new ParamQuery("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_,Area1_,Area2_,Area3_,Area4_,"
                + "Area5_,VineCorp_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", getCorpNo(), code,
                headIn.getString("ShortName_"), headIn.getString("Name_"), headIn.getString("Contact_"),
                headIn.getString("Mobile_"), headIn.getString("Area1_"), headIn.getString("Area2_"),
                headIn.getString("Area3_"), headIn.getString("Area4_"), headIn.getString("Area5_"),
                headIn.getString("VineCorp_"), new Datetime()).execute();
        // Returns Code_ so the caller learns the generated code.
        dataOut().head().setValue("Code_", code).setValue("ShortName_", headIn.getString("ShortName_"));
        return true;
    }
}
