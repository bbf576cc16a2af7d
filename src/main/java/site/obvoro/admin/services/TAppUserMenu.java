/*
 * Maintains the caller's favourite menus in s_user_menu, where It_ holds the display position and
 * Home_ the home-page flag. getUserMenu reads them joined to s_menus, and moveMenu reuses that
 * list as the current order before writing back consecutive positions. collectMenu and
 * collectHomeMenu add entries through append, which rejects forbidden or duplicate menus and
 * places the new one last. resetMenu replaces a user's list with the menus of that user's role,
 * and getMenuIcon reports the state the front-end toggle should move to next.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户的常用菜单（表 s_user_menu）：收藏、取消、排序、移除与恢复为角色的首页菜单
 */
@Component
public class TAppUserMenu implements IService {

    /** 当前用户的常用菜单，按次序；无权限使用的菜单 menu_lock_ 为 true */
    public DataSet getUserMenu(IHandle handle, DataRow headIn) {
        // The inner join drops favourites whose menu is no longer in s_menus; UID_ breaks ties
        // between equal positions.
        DataSet menus = new ParamQuery("select u.MenuCode_,u.Home_,m.Name_,m.FormNo_,m.Remark_,m.ProcCode_")
                .add("from s_user_menu u inner join s_menus m on m.Code_=u.MenuCode_")
                .add("where u.CorpNo_=? and u.UserCode_=? order by u.It_,u.UID_", handle.getCorpNo(), handle.getUserCode())
                .open();
        DataSet dataOut = new DataSet();
        for (DataRow row : menus) {
            String procCode = row.getString("ProcCode_");
            dataOut.append()
                    .setValue("menu_code_", row.getString("MenuCode_"))
                    .setValue("menu_name_", row.getString("Name_"))
                    .setValue("form_no_", row.getInt("FormNo_"))
                    .setValue("remark_", row.getString("Remark_"))
                    .setValue("home_", row.getBoolean("Home_"))
                    .setValue("menu_lock_", !procCode.isEmpty() && !SecurityPolice.check(handle, procCode));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** Mode 为 append 时收藏菜单 MenuCode_（排在最后），否则取消收藏 */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public boolean collectMenu(IHandle handle, DataRow headIn) throws WorkingException {
        String menuCode = headIn.getString("MenuCode_");
        // Any Mode other than "append", absent included, removes the favourite.
        if ("append".equals(headIn.getString("Mode"))) {
            append(handle, menuCode, false);
        } else {
            new ParamQuery("delete from s_user_menu where CorpNo_=? and UserCode_=? and MenuCode_=?",
                    handle.getCorpNo(), handle.getUserCode(), menuCode).execute();
        }
        return true;
    }

    /** Mode 为 append 时将菜单 MenuCode_ 设为首页菜单（未收藏的一并收藏），否则取消其首页显示 */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public boolean collectHomeMenu(IHandle handle, DataRow headIn) throws WorkingException {
        String menuCode = headIn.getString("MenuCode_");
        boolean home = "append".equals(headIn.getString("Mode"));
        // An existing favourite is just flagged as home, and the method stops there.
        if (home && new ParamQuery("update s_user_menu set Home_=1 where CorpNo_=? and UserCode_=? and MenuCode_=?",
                handle.getCorpNo(), handle.getUserCode(), menuCode).execute() > 0)
            return true;
        // When no row was updated the menu is added as a new home favourite; cancelling only
        // clears the flag and keeps the menu among the favourites.
        if (home)
            append(handle, menuCode, true);
        else
            new ParamQuery("update s_user_menu set Home_=0 where CorpNo_=? and UserCode_=? and MenuCode_=?",
                    handle.getCorpNo(), handle.getUserCode(), menuCode).execute();
        return true;
    }

    private void append(IHandle handle, String menuCode, boolean home) throws WorkingException {
        // Forbidden menus and ones already collected are rejected before the insert.
        if (MenuList.create().isForbid(menuCode))
            throw new WorkingException(String.format("菜单 %s 不存在或已停用", menuCode));
        if (!new ParamQuery("select UID_ from s_user_menu where CorpNo_=? and UserCode_=? and MenuCode_=?",
                handle.getCorpNo(), handle.getUserCode(), menuCode).open().eof())
            throw new WorkingException(String.format("菜单【%s】已收藏", MenuList.getName(menuCode)));
        // The position is computed inside the insert as the largest It_ plus one: positions 1, 2
        // and 5 give 6, and coalesce gives 1 when the user has none.
        new ParamQuery("insert into s_user_menu (CorpNo_,UserCode_,MenuCode_,It_,Home_,AppDate_)")
                .add("select ?,?,?,coalesce(max(It_),0)+1,?,? from s_user_menu where CorpNo_=? and UserCode_=?",
                        handle.getCorpNo(), handle.getUserCode(), menuCode, home, new Datetime(), handle.getCorpNo(),
                        handle.getUserCode())
                .execute();
    }

    /** 将常用菜单 SrcMenu 移到 TarMenu 的位置，其间的菜单依次顺移 */
    @DataValidate(value = "SrcMenu", name = "移动的菜单")
    @DataValidate(value = "TarMenu", name = "目标位置的菜单")
    public boolean moveMenu(IHandle handle, DataRow headIn) throws WorkingException {
        // The current order comes from getUserMenu, so only favourites still present in s_menus
        // take part and receive new positions.
        List<String> codes = new ArrayList<>();
        for (DataRow row : getUserMenu(handle, headIn))
            codes.add(row.getString("menu_code_"));
        String src = headIn.getString("SrcMenu");
        // The target index is taken before the source is removed: in A,B,C,D moving D onto B gives
        // A,D,B,C, while moving A onto C gives B,C,A,D, so a menu moved down lands just after its
        // target.
        int target = codes.indexOf(headIn.getString("TarMenu"));
        if (!codes.contains(src) || target < 0)
            throw new WorkingException("要移动的菜单不在常用菜单中");
        codes.remove(src);
        codes.add(target, src);
        // Every listed favourite is renumbered 1 to n with one update each, which also closes gaps
        // left by earlier deletions.
        for (int i = 0; i < codes.size(); i++)
            new ParamQuery("update s_user_menu set It_=? where CorpNo_=? and UserCode_=? and MenuCode_=?", i + 1,
                    handle.getCorpNo(), handle.getUserCode(), codes.get(i)).execute();
        return true;
    }

    /** 移除各笔 menu_code_ 的常用菜单 */
    public boolean delete(IHandle handle, DataSet dataIn) {
        // Each row names one menu; codes that are not collected are skipped without error.
        for (DataRow row : dataIn)
            new ParamQuery("delete from s_user_menu where CorpNo_=? and UserCode_=? and MenuCode_=?",
                    handle.getCorpNo(), handle.getUserCode(), row.getString("menu_code_")).execute();
        return true;
    }

    /** 用户 UserCode_ 的常用菜单恢复为其角色的首页菜单（s_role_menu） */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public boolean resetMenu(IHandle handle, DataRow headIn) {
        String userCode = headIn.getString("UserCode_");
        // All favourites of the user are removed first, so the insert below fully replaces them.
        new ParamQuery("delete from s_user_menu where CorpNo_=? and UserCode_=?", handle.getCorpNo(), userCode).execute();
        // Role menus are copied with their It_ order and all flagged as home; the join on
        // s_userinfo in the caller's corp means an account outside it ends up with no favourites.
        new ParamQuery("insert into s_user_menu (CorpNo_,UserCode_,MenuCode_,It_,Home_,AppDate_)")
                .add("select u.CorpNo_,u.Code_,r.MenuCode_,r.It_,1,? from s_role_menu r")
                .add("inner join s_userinfo u on u.RoleCode_=r.RoleCode_ where u.CorpNo_=? and u.Code_=?",
                        new Datetime(), handle.getCorpNo(), userCode)
                .execute();
        return true;
    }

    /** 菜单 MenuCode_ 的收藏按钮：icon 为其图标，url 为点击时切换收藏的脚本 */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet getMenuIcon(IHandle handle, DataRow headIn) {
        String menuCode = headIn.getString("MenuCode_");
        // The current state picks both the icon and the Mode sent next: a collected menu offers
        // "cancel", which collectMenu treats as removal.
        boolean collected = !new ParamQuery("select UID_ from s_user_menu where CorpNo_=? and UserCode_=? and MenuCode_=?",
                handle.getCorpNo(), handle.getUserCode(), menuCode).open().eof();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("icon", collected ? ImageConfig.icon_Collect_Checked() : ImageConfig.icon_Collect());
        dataOut.head().setValue("url", String.format("javascript:collectMenu('%s', '%s')", menuCode,
                collected ? "cancel" : "append"));
        return dataOut.setOk();
    }
}
