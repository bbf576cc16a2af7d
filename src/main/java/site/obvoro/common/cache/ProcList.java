package site.obvoro.common.cache;

import site.obvoro.common.core.ParamQuery;

/**
 * 系统权限代码查询（表 s_sysproc）
 */
public class ProcList {

    /** 权限名称，未登记时为空字符串 */
    public static String getName(String procCode) {
        return new ParamQuery("select Name_ from s_sysproc where Code_=?", procCode).open().getString("Name_");
    }
}
