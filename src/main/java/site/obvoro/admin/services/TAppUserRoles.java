package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ParamQuery;

/**
 * 用户角色
 */
@Component
public class TAppUserRoles implements IService {

    /** 行业 Industry_ 可用的菜单 Code_、Name_：使用中的各菜单 */
    public DataSet getIndustryMenus(IHandle handle, DataRow headIn) {
        DataSet dataOut = new ParamQuery("select Code_,Name_ from s_menus where ProcCode_ is not null order by Code_").open();
        dataOut.records().removeIf(row -> MenuList.create().isForbid(row.getString("Code_")));
        dataOut.first();
        return dataOut.setOk();
    }
}
