/*
 * Looks up system permission codes: single entities or a full stream through the entity layer, and
 * the name or group through direct SQL. Each call reads the database.
 */
package site.obvoro.common.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;
import java.util.stream.Stream;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.entity.SysProcEntity;

/**
 * 系统权限代码查询（表 SysProc）
 */
public class ProcList {

    public static ProcList create() {
        return new ProcList();
    }

    public Optional<SysProcEntity> get(String procCode) {
        // Wraps the possibly null lookup so callers test for presence instead of null.
        return Optional.ofNullable(EntityOne.open(null, SysProcEntity.class, procCode).get());
    }

    /** 权限名称，未登记时为空字符串 */
    public static String getName(String procCode) {
        // Queries only the Name_ column by bound code rather than loading the whole entity as get
        // does.
        DataSet dataSet = new ParamQuery("select Name_ from SysProc where Code_=?", procCode).open();
        return dataSet.eof() ? "" : dataSet.getString("Name_");
    }

    /** 权限分组，未登记时为空字符串 */
    public static String getGroup(String procCode) {
        // Follows the same single-column pattern as getName, reading Group_.
        DataSet dataSet = new ParamQuery("select Group_ from SysProc where Code_=?", procCode).open();
        return dataSet.eof() ? "" : dataSet.getString("Group_");
    }

    /** 全部系统权限 */
    public Stream<SysProcEntity> stream() {
        // An empty where clause selects every permission, with no sorting applied.
        return EntityMany.open(null, SysProcEntity.class, where -> {
        }).stream();
    }

    /** 清除权限缓存：本类每次由数据库读取，没有要清除的副本 */
    public void clear() {
    }
}
