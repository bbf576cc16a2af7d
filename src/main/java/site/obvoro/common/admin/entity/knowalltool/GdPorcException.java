/*
 * Reminder for a work order missing its planned finish date. Only the subject is fixed here; the
 * message, order number, title and user pass through unchanged.
 */
package site.obvoro.common.admin.entity.knowalltool;

/**
 * A、B 级需求工单创建满 3 天仍未填写预计完成日期（QueueCheckApplyScheduleTime）
 */
public class GdPorcException extends GdException {
    private static final long serialVersionUID = 1L;

    public GdPorcException(String message, String tickNo, String title, String dutyUser) {
        super("工单未填写预计完成日期", message, tickNo, title, dutyUser);
    }
}
