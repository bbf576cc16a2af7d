package site.obvoro.common.admin.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 工单（表 s_issue_apply_total，列见 schema.sql）
 */
public class IssueApplyTotalEntity {

    /** 工单的处理状态，其序号存于 status_；项目按序号启用各状态（s_issue_project.status_N_） */
    public enum ApplyStatusEnum {
        待处理, 已审核, 已复核, 已处理, 已测试, 已上线, 已关闭, 已挂起
    }

    /** 任务等级 */
    public enum ApplyTaskLevel {
        A, B, C;

        /** 等级代码与名称 */
        public static Map<String, String> getMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (ApplyTaskLevel item : values())
                map.put(item.name(), item.name() + "级");
            return map;
        }
    }
}
