/*
 * Reports A- and B-level requirement tickets that are at least three days old, less than three
 * months old, not yet online and still lack an expected completion date. Each match is posted as a
 * GdPorcException. A per-day Redis hash keyed by apply number makes the loop skip tickets already
 * reported under today's key, and each run deletes the previous day's hash. An exception inside
 * the Redis block ends the loop and is only logged; execute returns true regardless.
 */
package site.obvoro.admin.issue.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.queue.data.QueueCheckIssueData;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.admin.entity.IssueInfoEntity;
import site.obvoro.common.admin.entity.knowalltool.GdPorcException;
import site.obvoro.common.cache.UserList;

@Component
@Description("A、B级工单未在3天之内填写预计完成日期，发送日志到品控系统")
public class QueueCheckApplyScheduleTime extends AbstractObjectQueue<QueueCheckIssueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCheckApplyScheduleTime.class);

    public Class<QueueCheckIssueData> getClazz() {
        return QueueCheckIssueData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueCheckIssueData data) {
        Datetime time = data.getTime();
        // Both create-time bounds here are measured from the wall clock; the message time is used
        // only for the day count below.
        Set<IssueApplyTotalEntity> totals = EntityQuery.findMany(handle, IssueApplyTotalEntity.class,
            where -> {
                // 只找A、B级任务
                where.in("level_", List.of(IssueInfoEntity.TaskLevel.A.name(), IssueInfoEntity.TaskLevel.B.name()));
                // 需求工单
                where.eq("apply_", true);
                // 没填预计完成日期
                where.isNull("schedule_time_", true);
                // 创建已满3天
                where.lte("create_time_", new Datetime().inc(Datetime.DateType.Day, -3));
                // 生成时间是3个月内的,大于当前时间-3月
                where.gte("create_time_", new Datetime().inc(Datetime.DateType.Month, -3));
                // 未上线
                where.lt("status_", IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal());
            });
        Datetime now = new Datetime();
        // Same daily key scheme as the deadline check: ClassName.<date> for today, and key1 for
        // yesterday.
        String bussNo = String.join(".", QueueCheckApplyScheduleTime.class.getSimpleName(), now.getDate());
        String key1 = String.join(".", QueueCheckApplyScheduleTime.class.getSimpleName(), now.inc(Datetime.DateType.Day, -1).getDate());
        try (Redis redis = new Redis()) {
            // 清理前一天缓存
            redis.del(key1);
            // 发送提醒
            for (var entity : totals) {
                String bussKey = String.join(".", entity.getApply_no_());
                // A non-null value means the ticket was already reported under today's key.
                String value = redis.hget(bussNo, bussKey);
                if (value != null) {
                    continue;
                }
                String tickNo = entity.getApply_no_();
                String bugTitle = entity.getTitle_();
                String dutyUser = Optional.of(UserList.getName(entity.getDuty_user_())).filter(t -> !t.isEmpty()).orElse("（无）");
                Datetime createTime = entity.getCreate_time_();
                // The submitter shows as （无） unless both the user and the department are
                // non-empty; with both set it reads user-dept.
                String createUser = "（无）";
                if (!entity.getApply_user_().isEmpty() && !entity.getApply_dept_().isEmpty()) {
                    createUser = String.join("-", entity.getApply_user_(), entity.getApply_dept_());
                }
                // 已创建天数
                int day = time.subtract(Datetime.DateType.Day, createTime);
                // The day count uses the message time, so a ticket created 5 days before that time
                // reads 已创建5天.
                String message = String.format("发起人： %s ，责任人： %s ，工单标题： %s ，已创建%d天，未填写预计完成日期", createUser, dutyUser, bugTitle, day);
                // Passes the raw duty user code, while the message text carries the resolved name.
                new GdPorcException(message, tickNo, bugTitle, entity.getDuty_user_()).post();
                // Written after posting, so a ticket whose post throws is not marked for today.
                redis.hset(bussNo, bussKey, now.toString());
            }
        } catch (Exception ex) {
            log.error("工单填写预计完成时间检查队列 {}", ex.getMessage(), ex);
        }
        return true;
    }

}
