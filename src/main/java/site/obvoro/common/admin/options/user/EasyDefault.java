/*
 * Registers the per-user option naming a default supplier code.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：默认供应商（值为供应商代码）
 */
@Component
public class EasyDefault implements IUserOption {

    @Override
    public String getTitle() {
        return "默认供应商";
    }
}
