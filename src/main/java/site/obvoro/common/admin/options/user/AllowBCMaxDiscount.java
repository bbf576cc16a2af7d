/*
 * Registers the per-user option capping the discount a user may give on sales documents.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：销售单允许的最大折扣，0 为不限
 */
@Component
public class AllowBCMaxDiscount implements IUserOption {

    @Override
    public String getTitle() {
        return "销售单允许的最大折扣";
    }
}
