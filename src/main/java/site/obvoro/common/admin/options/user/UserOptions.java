/*
 * Looks up the calling user's stored value for an option class in this package, keyed by the user
 * code and the class's simple name.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.common.admin.entity.UserOptionsEntity;

/**
 * 读取当前用户的选项值
 */
class UserOptions {

    /** 当前用户选项 option（以其类名为代码）的值，未设置时为空字符串 */
    static String getValue(IHandle handle, Class<?> option) {
        // Because the key comes from getSimpleName, renaming an option class makes it read a
        // different row and lose its stored value.
        UserOptionsEntity item = EntityOne.open(handle, UserOptionsEntity.class, handle.getUserCode(),
                option.getSimpleName()).get();
        return item == null || item.getValue_() == null ? "" : item.getValue_();
    }
}
