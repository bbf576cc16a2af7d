/*
 * Registers the per-user option naming the user's default department.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：默认部门，值为部门代码
 */
@Component
public class LineDepartment implements IUserOption {

    @Override
    public String getTitle() {
        return "默认部门";
    }
}
