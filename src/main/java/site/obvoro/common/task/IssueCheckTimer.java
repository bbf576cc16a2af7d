/*
 * Periodic trigger for the issue checks. start schedules post to run one minute after startup and
 * then every issue.check.hours hours, or 24 when unset. Each run appends a message stamped with
 * the current time to each of the three issue-check queues, under the platform book and the admin
 * user.
 */
package site.obvoro.common.task;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import site.obvoro.admin.issue.queue.QueueCheckApplyDeadline;
import site.obvoro.admin.issue.queue.QueueCheckApplyScheduleTime;
import site.obvoro.admin.issue.queue.QueueCheckIssueCompletion;
import site.obvoro.admin.issue.queue.data.QueueCheckIssueData;
import site.obvoro.admin.services.TAppUserInfo;

/**
 * 定时检查工单：程序启动一分钟后起，每隔设定 issue.check.hours 小时（默认 24），以平台帐套向三个工单检查队列各写入一则以当时为准的消息
 */
public class IssueCheckTimer {
    private static ScheduledExecutorService timer;

    public static synchronized void start() {
        // Later calls return here, keeping a single timer.
        if (timer != null)
            return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "issue-check");
            thread.setDaemon(true);
            return thread;
        });
        // Hours become minutes: a setting of 6 gives a 360-minute period; a value that is not a
        // whole number fails parsing.
        long minutes = Long.parseLong(ServerConfig.getInstance().getProperty("issue.check.hours", "24")) * 60;
        timer.scheduleAtFixedRate(IssueCheckTimer::post, 1, minutes, TimeUnit.MINUTES);
    }

    /** 向各检查队列写入消息 */
    public static void post() {
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, TAppUserInfo.PLATFORM_CORP);
        session.setProperty(ISession.USER_CODE, "admin");
        for (var clazz : List.of(QueueCheckApplyDeadline.class, QueueCheckApplyScheduleTime.class,
                QueueCheckIssueCompletion.class)) {
            // A new data object per queue, so each message carries its own timestamp.
            QueueCheckIssueData data = new QueueCheckIssueData();
            data.setTime(new Datetime());
            AbstractObjectQueue<QueueCheckIssueData> queue = Application.getBean(clazz);
            queue.append(() -> session, data);
        }
    }
}
