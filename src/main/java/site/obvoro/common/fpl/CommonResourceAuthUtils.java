package site.obvoro.common.fpl;

import java.util.List;

/**
 * 物流版的资源授权：车队长角色新增帐号后直接转到其资源授权
 */
public class CommonResourceAuthUtils {
    /** 车队长的角色代码 */
    public static final List<String> captainRoles = List.of("fpl_captain");
}
