/*
 * Answers whether the current user may manage issues in summary by asking SecurityPolice about one
 * fixed permission code.
 */
package site.obvoro.admin.issue.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.security.SecurityPolice;

/**
 * 工单相关的权限判断
 */
public class IssueApplyProcVerify {

    /** 是否有工单的管理（汇总）权限：issue.admin.manage */
    public static boolean hasApplyTotal(IHandle handle) {
        return SecurityPolice.check(handle, "issue.admin.manage");
    }
}
