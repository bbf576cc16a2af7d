/*
 * Reminder about a work order's deadline, which picks its subject from the hours left.
 */
package site.obvoro.common.admin.entity.knowalltool;

/**
 * 工单临近或超过预计完成时间（QueueCheckApplyDeadline）；hour 为距预计完成的小时数，负数为已逾期
 */
public class GdTimeoutException extends GdException {
    private static final long serialVersionUID = 1L;

    public GdTimeoutException(String message, String tickNo, String title, String dutyUser, int hour) {
        // Any negative hour count, e.g. -1, gives the overdue subject; 0 and above give the
        // due-soon subject.
        super(hour < 0 ? "工单已逾期" : "工单即将到期", message, tickNo, title, dutyUser);
    }
}
