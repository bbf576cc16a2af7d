package site.obvoro.mis.other;

/**
 * 操作日志的类型，日志表 Type_ 存其序号
 */
public enum HistoryType {
    系统日志,
    导出日志,
    打印日志,
    任务管理
}
