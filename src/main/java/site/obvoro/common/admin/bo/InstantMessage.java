/*
 * Reads the unread-message count for the handle's own user in the handle's own account.
 */
package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 当前用户的即时消息
 */
public class InstantMessage {

    /** 当前用户的未读消息笔数 */
    public static int unread(IHandle handle) {
        // count(*) always returns one row, so a user with no unread messages (Status_ 0) gets 0
        // rather than an empty result.
        return new ParamQuery("select count(*) as Count_ from s_usermessages where CorpNo_=? and UserCode_=? and Status_=0",
                handle.getCorpNo(), handle.getUserCode()).open().getInt("Count_");
    }
}
