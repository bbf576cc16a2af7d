/*
 * Maintains the region table s_base_area. update_BaseArea adds or edits one region, delete removes
 * one, and importArea adds many. They share insert, exists and custom, so added rows are always
 * user-defined and built-in rows can be neither edited nor deleted. Region names are trimmed
 * before any comparison.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 全国区域（表 s_base_area）的增加、修改、删除与导入；系统内置（System_）的区域不可修改、删除
 */
@Component
public class ApiSalesArea implements IService {

    /**
     * Status_ 为 1 时增加区域 Area1_（省份）至 Area4_（街道）与 Remark_，返回其 UID_；为 2 时修改区域 UID_ 的城市、县区、街道与备注
     */
    @DataValidate(value = "Area1_", name = "省份")
    public DataSet update_BaseArea(IHandle handle, DataRow headIn) throws WorkingException {
        String[] areas = new String[4];
        for (int i = 0; i < 4; i++)
            areas[i] = headIn.getString("Area" + (i + 1) + "_").trim();
        int uid;
        // Only Status_ 1 adds; any other value is treated as an edit of UID_.
        if (headIn.getInt("Status_") == 1) {
            if (exists(areas, 0))
                throw new WorkingException(String.join(" ", areas).trim() + " 已存在");
            insert(handle, areas, headIn.getString("Remark_"));
            // insert returns no key, so the new UID_ is read back as the largest UID_ with these
            // four names.
            uid = new ParamQuery("select max(UID_) as UID_ from s_base_area where Area1_=? and Area2_=? and Area3_=?"
                    + " and Area4_=?", (Object[]) areas).open().getInt("UID_");
        } else {
            uid = headIn.getInt("UID_");
            // The region must exist and be user-defined before the duplicate check, which leaves
            // out the region's own row.
            custom(uid);
            if (exists(areas, uid))
                throw new WorkingException(String.join(" ", areas).trim() + " 已存在");
            // Area1_ is not in the set list, so an edit keeps the stored province.
            new ParamQuery("update s_base_area set Area2_=?,Area3_=?,Area4_=?,Remark_=?,UpdateUser_=?,UpdateDate_=now()"
                    + " where UID_=?", areas[1], areas[2], areas[3], headIn.getString("Remark_"), handle.getUserCode(),
                    uid).execute();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("UID_", uid);
        return dataOut.setOk();
    }

    /** 删除自定义的区域 UID_ */
    @DataValidate(value = "UID_", name = "区域")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        custom(headIn.getInt("UID_"));
        new ParamQuery("delete from s_base_area where UID_=?", headIn.getInt("UID_")).execute();
        return true;
    }

    /** 逐笔增加 dataIn 中的区域（Area1_ 至 Area4_、Remark_），已存在的略过；省份为空时拒绝 */
    public boolean importArea(IHandle handle, DataSet dataIn) throws WorkingException {
        for (DataRow row : dataIn) {
            // Processing stops at the first row without a province.
            if (!row.hasValue("Area1_"))
                throw new WorkingException("省份不允许为空");
            String[] areas = new String[4];
            for (int i = 0; i < 4; i++)
                areas[i] = row.getString("Area" + (i + 1) + "_").trim();
            // A row repeated within dataIn is skipped as well, since its first copy has already
            // been inserted.
            if (exists(areas, 0))
                continue;
            insert(handle, areas, row.getString("Remark_"));
        }
        return true;
    }

    private static void insert(IHandle handle, String[] areas, String remark) {
        new ParamQuery("insert into s_base_area (Area1_,Area2_,Area3_,Area4_,System_,Remark_,AppUser_,AppDate_,"
                + "UpdateUser_,UpdateDate_) values (?,?,?,?,0,?,?,now(),?,now())", areas[0], areas[1], areas[2], areas[3],
                remark, handle.getUserCode(), handle.getUserCode()).execute();
    }

    /** 除 uid 外是否已有同样的区域 */
    private static boolean exists(String[] areas, int uid) {
        // Passing uid 0 when adding compares against every row whose UID_ is not 0.
        return new ParamQuery("select UID_ from s_base_area where Area1_=? and Area2_=? and Area3_=? and Area4_=? and UID_<>?",
                areas[0], areas[1], areas[2], areas[3], uid).open().size() > 0;
    }

    /** 区域 uid 须存在且为自定义 */
    private static void custom(int uid) throws WorkingException {
        DataSet area = new ParamQuery("select System_ from s_base_area where UID_=?", uid).open();
        if (area.eof())
            throw new WorkingException("区域不存在");
        if (area.getBoolean("System_"))
            throw new WorkingException("系统内置区域不允许修改、删除");
    }
}
