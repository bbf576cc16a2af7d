/*
 * Sends a deadline reminder for each unfinished requirement ticket whose expected completion is
 * near or already past. execute first queries candidates using the queue message's time. It then
 * walks them through a per-day Redis hash, so a ticket already recorded under today's key is
 * skipped, and each run deletes yesterday's hash. An exception inside the Redis block stops the
 * remaining reminders and is only logged, and execute returns true either way.
 */
package site.obvoro.admin.issue.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.queue.data.QueueCheckIssueData;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.admin.entity.knowalltool.GdTimeoutException;
import site.obvoro.common.cache.UserList;

@Component
@Description("工单最后期限提醒")
public class QueueCheckApplyDeadline extends AbstractObjectQueue<QueueCheckIssueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCheckApplyDeadline.class);

    /**
     * Returns the message type this queue handles.
     */
    public Class<QueueCheckIssueData> getClazz() {
        return QueueCheckIssueData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueCheckIssueData data) {
        Datetime time = data.getTime();
        // The 16-hour window and the 3-month cutoff are both measured from the message time, not
        // from the clock.
        Set<IssueApplyTotalEntity> totals = EntityQuery.findMany(handle, IssueApplyTotalEntity.class,
                where -> {
                    // 未上线
                    where.lt("status_", IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal());
                    // 需要有预计完成时间
                    where.isNull("schedule_time_", false);
                    // 小于当前时间 + 16小时
                    where.lte("schedule_time_", time.inc(Datetime.DateType.Hour, 16));
                    // 生成时间是3个月内的
                    where.gte("create_time_", time.inc(Datetime.DateType.Month, -3));
                    // 需求工单
                    where.eq("apply_", true);
                });
        // Wall-clock time, used only for the Redis key names and the stored timestamp; the
        // filtering and the hour count use the message time.
        Datetime now = new Datetime();
        // Keys look like QueueCheckApplyDeadline.<date>, so each day gets a new hash, and key1
        // names yesterday's hash so it can be deleted.
        String key = String.join(".", QueueCheckApplyDeadline.class.getSimpleName(), now.getDate());
        String key1 = String.join(".", QueueCheckApplyDeadline.class.getSimpleName(), now.inc(Datetime.DateType.Day, -1).getDate());
        try (Redis redis = new Redis()) {
            // 清理前一天缓存
            redis.del(key1);
            // 发送提醒
            for (var entity : totals) {
                String bussKey = String.join(".", entity.getApply_no_());
                // A present field means this ticket was already reminded under today's key, so it
                // is skipped.
                String value = redis.hget(key, bussKey);
                if (value != null) {
                    continue;
                }

                // 预计完成结束时间
                Datetime scheduleTime = entity.getSchedule_time_().toDayEnd();

                // 预计完成差值
                int hour = scheduleTime.subtract(Datetime.DateType.Hour, time);
                // 距预计完成时间超过18小时，则不提醒
                if(hour > 18) {
                    // Hours are counted to the end of the scheduled day. At 08:00 today, a ticket
                    // scheduled for 00:00 tomorrow passes the query at exactly 16 hours, but its
                    // day end is about 40 hours away, so it is skipped here.
                    continue;
                }

                String tickNo = entity.getApply_no_();
                // Falls back to （无） when the duty user's name resolves to an empty string.
                String dutyUser = Optional.of(UserList.getName(entity.getDuty_user_())).filter(t -> !t.isEmpty()).orElse("（无）");
                String createUser = String.join("-", entity.getApply_user_(), entity.getApply_dept_());
                String bugTitle = entity.getTitle_();
                String message = String.format("预计%s完成，距离完成还有%dH，发起人: %s ，责任人： %s ， 工单标题: %s ", scheduleTime.setDateSeparator("/").getDate(), hour, createUser, dutyUser, bugTitle);
                // A negative hour means the day end has passed; the message then reports the
                // overdue hours as a positive number.
                if (hour < 0) {
                    message = String.format("预计%s完成，已经逾期%dH，发起人: %s ，责任人： %s ， 工单标题: %s ", scheduleTime.setDateSeparator("/").getDate(), -hour, createUser, dutyUser, bugTitle);
                }

                // The raw hour value is passed with the post, negative when the ticket is overdue.
                new GdTimeoutException(message, tickNo, bugTitle, entity.getDuty_user_(), hour).post();
                // Recorded only after posting, so a ticket whose post throws is left unmarked.
                redis.hset(key, bussKey, now.toString());
            }
        } catch (Exception e) {
            log.error("工单最后期限提醒队列 {}", e.getMessage(), e);
        }
        return true;
    }

}
