/*
 * Spring-managed user option whose only member supplies the title shown for it.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：导出文件接收邮箱
 */
@Component
public class UserEmailAddress implements IUserOption {

    @Override
    public String getTitle() {
        return "导出文件接收邮箱";
    }
}
