/*
 * Registers the per-user switch that hides historical transaction data, with a check that can
 * target any user.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserOptionsEntity;
import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：隐藏系统历史交易数据，值为 on 时开启
 */
@Component
public class HideHistoryData implements IUserOption {

    @Override
    public String getTitle() {
        return "隐藏系统历史交易数据";
    }

    /** 用户 userCode 是否开启 */
    public static boolean isOn(IHandle handle, String userCode) {
        // Unlike the other readers here, this method takes an explicit user code, so it can check
        // a user other than the caller. The row key is that code plus this class's simple name.
        UserOptionsEntity item = EntityOne.open(handle, UserOptionsEntity.class, userCode, HideHistoryData.class.getSimpleName()).get();
        // A missing row, or any value other than on, counts as off.
        return item != null && "on".equals(item.getValue_());
    }
}
