package site.obvoro.common.admin.entity;

/**
 * 任务项目（表 s_issue_project）：代码 code_、名称、使用状态（UsedEnum 的序号）、项目类型（IssueProjectTypes 的序号）、
 * 排序、备注，以及各任务状态是否启用 status_0_ 至 status_7_
 */
public class IssueProjectEntity {

    /** 项目类型 */
    public enum IssueProjectTypes {
        内部项目, 客户项目
    }
}
