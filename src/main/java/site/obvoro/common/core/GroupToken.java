/*
 * Decides from corp parameters whether the handle's corp belongs under a different group corp.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.options.corp.MyGroupCorpNo;

/**
 * 当前帐套在集团中的位置：帐套参数 MyGroupCorpNo 指向另一帐套时，本帐套为集团的子帐套
 */
public class GroupToken {
    private final IHandle handle;

    public GroupToken(IHandle handle) {
        this.handle = handle;
    }

    public boolean isChildCorp() {
        String group = Application.getBean(MyGroupCorpNo.class).getValue(handle);
        // Example: an empty setting or a setting of 1001 for corp 1001 gives false, and 1000 for
        // corp 1001 gives true.
        return !Utils.isEmpty(group) && !group.equals(handle.getCorpNo());
    }
}
