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

    /** 行业 Industry_ 可用的菜单：行业授权（s_industry_menu）且使用中的各菜单 */
    public DataSet getIndustryMenus(IHandle handle, DataRow headIn) {
        DataSet dataOut = new ParamQuery("select s.Code_,s.Name_,s.Module_,s.Group_,s.It_,s.OrderType_,s.Hide_,s.Remark_"
                + " from s_menus s join s_industry_menu m on m.MenuCode_=s.Code_ and m.IndustryCode_=?"
                + " where s.ProcCode_ is not null order by s.Code_", headIn.getString("Industry_")).open();
        dataOut.records().removeIf(row -> MenuList.create().isForbid(row.getString("Code_")));
        dataOut.first();
        return dataOut.setOk();
    }
}
