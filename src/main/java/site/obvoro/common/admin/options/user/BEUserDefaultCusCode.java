/*
 * Registers the per-user option naming the default customer for retail sales.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：零售默认客户，值为客户代码
 */
@Component
public class BEUserDefaultCusCode implements IUserOption {

    @Override
    public String getTitle() {
        return "零售默认客户";
    }
}
