package site.obvoro.common.admin.entity;

/**
 * 用户对工单的标记（表 s_issue_apply_flow）：用户 user_code_ 在某一列表（type_，IssueApplyTypeEnum 的序号）中对工单
 * apply_no_ 所做的标记 mark_（1 关注、2 开始处理、3 太阳，即 IssueMarkField 的三个图标），标记于 create_time_，取消于 cancel_time_
 */
public class IssueApplyFlowEntity {

    /** 标记所在的列表 */
    public enum IssueApplyTypeEnum {
        工单, 需求, 任务
    }
}
