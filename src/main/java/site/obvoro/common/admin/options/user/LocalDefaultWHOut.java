/*
 * Registers the per-user option naming the default warehouse for dispatch.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：默认发货仓别，值为仓别代码
 */
@Component
public class LocalDefaultWHOut implements IUserOption {

    @Override
    public String getTitle() {
        return "默认发货仓别";
    }
}
