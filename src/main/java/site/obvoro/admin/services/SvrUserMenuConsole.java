/*
 * Maintains the current user's recently used menus in s_user_menu_hobby and the menus removed from
 * their preferred list in s_user_module, always scoped to the session's account set and user.
 * append and clearUserModule check the menu against MenuList before writing. searchUserMenuHobby
 * renames the joined columns to the lower-case keys that saveUserMenuHobby reads back.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户最近使用的菜单（表 s_user_menu_hobby）：记录、查询、调整次序与删除；
 * 用户从首选菜单中移除的菜单（表 s_user_module）
 */
@Component
public class SvrUserMenuConsole implements IService {

    /** 记下当前用户使用了菜单 menu_code_（已有的更新其使用时间） */
    @DataValidate(value = "menu_code_", name = "菜单代码")
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        String menuCode = headIn.getString("menu_code_");
        // Menus that are unknown or forbidden are refused before anything is written.
        if (MenuList.create().isForbid(menuCode))
            throw new WorkingException(String.format("菜单 %s 不存在或已停用", menuCode));
        // Upsert: the first use inserts a row, and a repeat that collides with a unique key only
        // refreshes UpdateDate_, keeping Sort_ and Remark_.
        new ParamQuery("insert into s_user_menu_hobby (CorpNo_,UserCode_,MenuCode_,UpdateDate_) values (?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), menuCode, new Datetime())
                .add("on duplicate key update UpdateDate_=values(UpdateDate_)").execute();
        return true;
    }

    /** 当前用户最近使用的菜单，按次序 sort_、再按最近使用在前 */
    public DataSet searchUserMenuHobby(IHandle handle, DataRow headIn) {
        // The inner join drops hobby rows whose menu code has no row in s_menus.
        DataSet menus = new ParamQuery("select h.MenuCode_,h.Sort_,h.Remark_,m.Name_,m.FormNo_")
                .add("from s_user_menu_hobby h inner join s_menus m on m.Code_=h.MenuCode_")
                .add("where h.CorpNo_=? and h.UserCode_=? order by h.Sort_,h.UpdateDate_ desc", handle.getCorpNo(),
                        handle.getUserCode())
                .open();
        DataSet dataOut = new DataSet();
        // Columns are renamed to the lower-case keys that saveUserMenuHobby expects.
        for (DataRow row : menus)
            dataOut.append()
                    .setValue("menu_code_", row.getString("MenuCode_"))
                    .setValue("menu_name_", row.getString("Name_"))
                    .setValue("form_no_", row.getInt("FormNo_"))
                    .setValue("sort_", row.getInt("Sort_"))
                    .setValue("remark_", row.getString("Remark_"));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 保存各笔 menu_code_ 的次序 sort_ 与备注 remark_ */
    public boolean saveUserMenuHobby(IHandle handle, DataSet dataIn) {
        // One UPDATE per row; a row whose menu is not in the user's list changes nothing and
        // raises no error.
        for (DataRow row : dataIn)
            new ParamQuery("update s_user_menu_hobby set Sort_=?,Remark_=? where CorpNo_=? and UserCode_=? and MenuCode_=?",
                    row.getInt("sort_"), row.getString("remark_"), handle.getCorpNo(), handle.getUserCode(),
                    row.getString("menu_code_")).execute();
        return true;
    }

    /** 删除最近使用的菜单 MenuCode_ */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public boolean clearUserMenu(IHandle handle, DataRow headIn) throws WorkingException {
        // execute() returns the affected row count, and zero means the menu was not in the list,
        // which is reported as an error.
        if (new ParamQuery("delete from s_user_menu_hobby where CorpNo_=? and UserCode_=? and MenuCode_=?",
                handle.getCorpNo(), handle.getUserCode(), headIn.getString("MenuCode_")).execute() == 0)
            throw new WorkingException(String.format("菜单 %s 不在最近使用的菜单中", headIn.getString("MenuCode_")));
        return true;
    }

    /** 删除当前用户最近使用的全部菜单 */
    public boolean clearUserMenuAll(IHandle handle, DataRow headIn) {
        new ParamQuery("delete from s_user_menu_hobby where CorpNo_=? and UserCode_=?", handle.getCorpNo(),
                handle.getUserCode()).execute();
        return true;
    }

    /** 从当前用户的首选菜单中移除菜单 MenuCode_ */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public boolean clearUserModule(IHandle handle, DataRow headIn) throws WorkingException {
        String menuCode = headIn.getString("MenuCode_");
        if (MenuList.create().isForbid(menuCode))
            throw new WorkingException(String.format("菜单 %s 不存在或已停用", menuCode));
        // insert ignore makes a repeated removal succeed while keeping the first AppDate_.
        new ParamQuery("insert ignore into s_user_module (CorpNo_,UserCode_,MenuCode_,AppDate_) values (?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), menuCode, new Datetime()).execute();
        return true;
    }

    /** 清除当前用户的全部移除，首选菜单恢复为默认 */
    public boolean clearUserModuleAll(IHandle handle, DataRow headIn) {
        // Deleting every removal row of the user restores the default preferred menus.
        new ParamQuery("delete from s_user_module where CorpNo_=? and UserCode_=?", handle.getCorpNo(),
                handle.getUserCode()).execute();
        return true;
    }
}
