/*
 * Stores and reads the resident and fishing population of each county, keyed by three area levels,
 * in s_area_population. Both write paths go through save, which derives FishPopulation_ as
 * PrePopulation_ times a scale. savePopulation takes the scale from the request, while importExcel
 * reads the account set's scale once through FishPopulationScale and applies it to every row.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.FishPopulationScale;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 县区的常住人口与钓鱼人口（表 s_area_population，钓鱼人口为常住人口乘以比例）
 */
@Component
public class SvrAreaInfo implements IService {

    /** 县区 Area1_、Area2_、Area3_ 的常住人口 PrePopulation_ 与钓鱼人口 FishPopulation_（表头），未维护时为 0 */
    @DataValidate(value = "Area3_", name = "县区")
    public DataSet downloadDetail(IHandle handle, DataRow headIn) {
        DataSet query = new ParamQuery("select PrePopulation_,FishPopulation_ from s_area_population where Area1_=?"
                + " and Area2_=? and Area3_=?", headIn.getString("Area1_"), headIn.getString("Area2_"),
                headIn.getString("Area3_")).open();
        DataSet dataOut = new DataSet();
        // A county with no stored row gives 0 for both values instead of an error.
        dataOut.head().setValue("PrePopulation_", query.eof() ? 0 : query.getDouble("PrePopulation_"))
                .setValue("FishPopulation_", query.eof() ? 0 : query.getDouble("FishPopulation_"));
        return dataOut.setOk();
    }

    /** 保存县区 Area1_、Area2_、Area3_ 的常住人口 PrePopulation_，钓鱼人口为其乘以比例 Scale_ */
    @DataValidate(value = "Area3_", name = "县区")
    public boolean savePopulation(IHandle handle, DataRow headIn) {
        // Scale_ is used as sent; for example, PrePopulation_ 20000 with Scale_ 0.05 stores
        // FishPopulation_ 1000.
        save(handle, headIn, headIn.getDouble("Scale_"));
        return true;
    }

    /** 逐笔保存导入的各县区（Area1_、Area2_、Area3_）的常住人口 PrePopulation_，按本帐套的比例计算钓鱼人口 */
    public boolean importExcel(IHandle handle, DataSet dataIn) throws WorkingException {
        // The scale is read once, before the loop, so every imported row uses the same value.
        double scale = FishPopulationScale.getScale(handle);
        for (DataRow row : dataIn) {
            // The check runs per row, just before that row is saved, so rows earlier in the list
            // have already been passed to save when an empty Area3_ stops the loop.
            if (!row.hasValue("Area3_"))
                throw new WorkingException("县区不允许为空");
            save(handle, row, scale);
        }
        return true;
    }

    private static void save(IHandle handle, DataRow row, double scale) {
        double population = row.getDouble("PrePopulation_");
        // replace into overwrites any existing row with the same unique key, so saving again
        // replaces the numbers, the updater and the now() time rather than failing on a duplicate.
        new ParamQuery("replace into s_area_population (Area1_,Area2_,Area3_,PrePopulation_,FishPopulation_,UpdateUser_,"
                + "UpdateDate_) values (?,?,?,?,?,?,now())", row.getString("Area1_"), row.getString("Area2_"),
                row.getString("Area3_"), population, population * scale, handle.getUserCode()).execute();
    }
}
