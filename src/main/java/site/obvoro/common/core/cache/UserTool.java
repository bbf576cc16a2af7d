/*
 * Looks up an account code by mobile number in s_userinfo within the handle's corp. When several
 * rows match, it reads the current row after open.
 */
package site.obvoro.common.core.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐号查询
 */
public class UserTool {

    /** 当前帐套中登录手机为 mobile 的帐号，无则为空字符串 */
    public static String getUserCodeByMobile(IHandle handle, String mobile) {
        DataSet dataSet = new ParamQuery("select Code_ from s_userinfo where CorpNo_=? and Mobile_=?", handle.getCorpNo(), mobile).open();
        return dataSet.eof() ? "" : dataSet.getString("Code_");
    }
}
