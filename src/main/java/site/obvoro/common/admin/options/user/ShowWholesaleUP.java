/*
 * Registers the per-user visibility level for the wholesale price. Its overridden default "1" is
 * the view-only level.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：批发价：0 不允许查看、1 允许查看、2 允许查看与修改
 */
@Component
public class ShowWholesaleUP implements IUserOption {

    @Override
    public String getTitle() {
        return "批发价显示";
    }

    @Override
    public String getDefault() {
        return "1";
    }
}
