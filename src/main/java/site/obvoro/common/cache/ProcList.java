package site.obvoro.common.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.entity.SysProcEntity;

/**
 * 系统权限代码查询（表 s_sysproc）
 */
public class ProcList {

    public static ProcList create() {
        return new ProcList();
    }

    public Optional<SysProcEntity> get(String procCode) {
        return Optional.ofNullable(EntityOne.open(null, SysProcEntity.class, procCode).get());
    }

    /** 权限名称，未登记时为空字符串 */
    public static String getName(String procCode) {
        DataSet dataSet = new ParamQuery("select Name_ from s_sysproc where Code_=?", procCode).open();
        return dataSet.eof() ? "" : dataSet.getString("Name_");
    }
}
