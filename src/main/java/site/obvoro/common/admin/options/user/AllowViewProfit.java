/*
 * Registers the per-user switch that lets a user see gross profit.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许查看毛利，值为 on 时开启
 */
@Component
public class AllowViewProfit implements IUserOption {

    @Override
    public String getTitle() {
        return "允许查看毛利";
    }
}
