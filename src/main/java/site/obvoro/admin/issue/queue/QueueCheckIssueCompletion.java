/*
 * Posts a GdApplyException for every unfinished A-level task ticket each time the queue runs.
 * Nothing is recorded in Redis, so the same ticket is reported again on every run. Each ticket is
 * handled in its own try block, so a failure is logged and the loop moves on to the next ticket;
 * execute always returns true.
 */
package site.obvoro.admin.issue.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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
import site.obvoro.common.admin.entity.IssueInfoEntity;
import site.obvoro.common.admin.entity.knowalltool.GdApplyException;
import site.obvoro.common.cache.UserList;

@Component
@Description("定时检查任务完成状态并发送日志至品控系统")
public class QueueCheckIssueCompletion extends AbstractObjectQueue<QueueCheckIssueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCheckIssueCompletion.class);

    public Class<QueueCheckIssueData> getClazz() {
        return QueueCheckIssueData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueCheckIssueData data) {
        Datetime time = data.getTime();
        // The status bound uses IssueApplyTotalEntity's enum ordinal even though the rows are
        // IssueInfoEntity, and no time window limits the result.
        Set<IssueInfoEntity> totals = EntityQuery.findMany(handle, IssueInfoEntity.class,
                where -> {
                    // 只找A级
                    where.eq("level_", IssueInfoEntity.TaskLevel.A.name());
                    // 未上线
                    where.lt("status_", IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal());
                    // 任务单
                    where.eq("task_", true);
                });
        for (var entity : totals) {
            try {
                String tickNo = entity.getApply_no_();
                String bugTitle = entity.getTitle_();
                String dutyUser = Optional.of(UserList.getName(entity.getDuty_user_())).filter(t -> !t.isEmpty()).orElse("（无）");
                // Both names fall back to （无） when the lookup yields an empty string.
                String createUser = Optional.of(UserList.getName(entity.getApply_user_())).filter(t -> !t.isEmpty()).orElse("（无）");
                // The date prefix is the message time formatted with / separators.
                String message = String.format("%s %s 有未完成的A级任务，发起人： %s ，任务标题 %s ", time.setDateSeparator("/").getDate(), dutyUser, createUser, bugTitle);
                // Here the resolved duty name, not the raw user code, is passed along with the
                // ticket's remark.
                new GdApplyException(message, tickNo, bugTitle, dutyUser, entity.getRemark_()).post();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return true;
    }
}
