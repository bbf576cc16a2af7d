/*
 * Declares the per-user next-document signing switch, whose stored ordinal follows the enum's
 * declaration order: 关闭 is 0 and 开启 is 1.
 */
package site.obvoro.common.admin.options.user;

/**
 * 用户选项：开启签核下一单功能，值为 WorkFlowNextStatus 的序号（未设置时为开启）
 */
public class EnableWorkFlowNext {

    public enum WorkFlowNextStatus {
        关闭,
        开启
    }
}
