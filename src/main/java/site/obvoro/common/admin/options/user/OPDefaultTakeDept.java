package site.obvoro.common.admin.options.user;

/**
 * 用户选项：报工默认转至部门，值为部门代码
 */
public class OPDefaultTakeDept {
}
