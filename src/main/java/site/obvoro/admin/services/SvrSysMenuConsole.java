/*
 * Lists the menus a user may pick as preferred: level two, in use and not hidden. Optional filters
 * limit the list to one industry or to a search text. Menus the user has removed in s_user_module
 * are left out. Results are ordered by form number and code.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import cn.cerc.security.menu.MenuStatusEnum;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 系统菜单（表 s_menus）的查询
 */
@Component
public class SvrSysMenuConsole implements IService {

    /**
     * 当前用户的首选菜单：使用中、未隐藏的二级菜单，行业 IndustryCode_ 有值时只取该行业的菜单（s_menu_industry），
     * 去掉用户已移除的（s_user_module）；SearchText_ 按名称或代码、菜单编号查找。返回 MenuCode_、Name_、Image_（其图标）
     */
    public DataSet searchAllMC(IHandle handle, DataRow headIn) {
        // The level and status are bound as ordinals.
        ParamQuery query = new ParamQuery("select Code_ as MenuCode_,Name_,Icon_ as Image_ from s_menus"
                + " where Level_=? and Status_=? and Hide_=0", MenuInfoEntity.MenuLevelEnum.二级.ordinal(),
                MenuStatusEnum.使用中.ordinal());
        if (headIn.hasValue("IndustryCode_"))
            query.add("and Code_ in (select MenuCode_ from s_menu_industry where IndustryCode_=?)",
                    headIn.getString("IndustryCode_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            // FormNo_ is compared with the number only when the text is 1 to 9 digits; otherwise
            // -1 is bound in its place, e.g. for "abc".
            query.add("and (Name_ like ? or Code_ like ? or FormNo_=?)", "%" + text + "%", "%" + text + "%",
                    text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1);
        }
        // The exclusion uses both corp and user, so one user's removals do not change another
        // user's list.
        query.add("and Code_ not in (select MenuCode_ from s_user_module where CorpNo_=? and UserCode_=?)",
                handle.getCorpNo(), handle.getUserCode());
        return query.add("order by FormNo_,Code_").open().setOk();
    }
}
