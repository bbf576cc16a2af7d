/*
 * isOrderMenu is true when s_menu_order has at least one row for the session's corp and the given
 * menu code.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套订购的菜单
 */
public class CusMenus {

    /** 当前帐套已订购菜单 menuCode */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return !new ParamQuery("select UID_ from s_menu_order where CorpNo_=? and MenuCode_=?", handle.getCorpNo(), menuCode)
                .open().eof();
    }
}
