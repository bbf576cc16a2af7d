/*
 * Registers the per-user option listing which vehicle affiliation types a user may see.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许查看的车辆挂靠类型
 */
@Component
public class AllowViewCarAffiliatedType implements IUserOption {

    @Override
    public String getTitle() {
        return "允许查看的车辆挂靠类型";
    }
}
