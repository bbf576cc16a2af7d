package site.obvoro.common.admin.options.user;

/**
 * 用户选项：报工默认机台负责人，值为员工工号
 */
public class OPDefaultMachineHead {
}
