package site.obvoro.common.admin.entity;

/**
 * 工单的任务明细
 */
public class IssueApplyDetailEntity {

    /** 工单（任务）类型，其序号存于 type_；需求工单另记 apply_ */
    public enum ApplyTaskTypeEnum {
        异常, 需求
    }
}
