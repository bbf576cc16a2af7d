/*
 * Answers two questions for one fixed account: whether a menu code has no order row in
 * s_menu_order, and whether it has no binding row in s_menu_special. Each check runs one
 * parameterized query and reports true when the result is empty.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套的菜单开通情况：选购菜单的订购（s_menu_order）与定制菜单的绑定（s_menu_special）
 */
public class CorpMenuTool {
    private final String corpNo;

    /**
     * The handle is taken but not kept, because both queries run through ParamQuery with only the
     * stored account code.
     */
    public CorpMenuTool(IHandle handle, String corpNo) {
        this.corpNo = corpNo;
    }

    /** 帐套未订购菜单 menuCode */
    public boolean unOrder(String menuCode) {
        return new ParamQuery("select UID_ from s_menu_order where CorpNo_=? and MenuCode_=?", corpNo, menuCode).open().eof();
    }

    /** 帐套未绑定定制菜单 menuCode */
    public boolean unSpecial(String menuCode) {
        return new ParamQuery("select UID_ from s_menu_special where CorpNo_=? and MenuCode_=?", corpNo, menuCode).open().eof();
    }
}
