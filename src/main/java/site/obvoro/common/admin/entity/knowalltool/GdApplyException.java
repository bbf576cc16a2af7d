/*
 * Builds a reminder about an unfinished grade-A task, adding the task remark to the message when
 * there is one.
 */
package site.obvoro.common.admin.entity.knowalltool;

/**
 * 未完成的 A 级任务（QueueCheckIssueCompletion）；remark 为任务的备注，附于提醒之后
 */
public class GdApplyException extends GdException {
    private static final long serialVersionUID = 1L;

    public GdApplyException(String message, String tickNo, String title, String dutyUser, String remark) {
        // A null or empty remark leaves the message unchanged. Otherwise, message M and remark R
        // become "M，备注：R".
        super("未完成的A级任务", remark == null || remark.isEmpty() ? message : message + "，备注：" + remark, tickNo, title,
                dutyUser);
    }
}
