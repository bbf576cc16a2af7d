package site.obvoro.common.admin.options.user;

/**
 * 用户选项：报工人员，值为以逗号分隔的员工工号
 */
public class BomStaffCode {
}
