package site.obvoro.admin.menus.entity;

/**
 * 系统权限变更记录（表 s_sysproc_change_log）：旧权限 old_code_ 经 type_（合并、拆分）变为新权限 new_code_，
 * 执行结果 result_，变更人 created_user_、变更时间 created_time_、备注 remark_
 */
public class SysprocChangeLogEntity {
    public static final String TABLE = "s_sysproc_change_log";

    /** 操作类型，序号即 type_ 的值 */
    public enum ProcChangeTypeEnum {
        合并,
        拆分
    }

    /** 执行结果，序号即 result_ 的值 */
    public enum ResultEnum {
        等待执行,
        写入成功,
        写入失败
    }
}
