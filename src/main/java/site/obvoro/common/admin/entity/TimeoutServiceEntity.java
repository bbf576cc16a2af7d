package site.obvoro.common.admin.entity;

/**
 * 超时服务（表 s_timeout_service）：执行时长达到设置 service.timeout 的服务与页面，由服务调度与页面调度记下
 */
public class TimeoutServiceEntity {
    /** 表名 */
    public static final String TABLE = "s_timeout_service";

    /** 入口类型，存其序号 */
    public enum LogType {
        Svc,
        Form
    }
}
