package site.obvoro.start;

/**
 * 系统表的表名：同 site.obvoro.common.core.other.SystemTable（本名称供已有的调用者使用）
 */
public class SystemTable extends site.obvoro.common.core.other.SystemTable {
}
