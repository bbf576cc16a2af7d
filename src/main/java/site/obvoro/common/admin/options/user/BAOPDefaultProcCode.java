package site.obvoro.common.admin.options.user;

/**
 * 用户选项：领料、报工默认制程，值为工序代码
 */
public class BAOPDefaultProcCode {
}
