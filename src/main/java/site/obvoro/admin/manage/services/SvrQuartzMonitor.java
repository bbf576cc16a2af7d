/*
 * Lists recent asynchronous-service tasks, which are user message rows at service level. search
 * turns the caller's filters into conditions and passes them to tasks. tasks adds the level and a
 * three-day window, loads the rows, sorts them by UID_ descending in memory, and returns the set
 * positioned on its first row.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import java.time.LocalDateTime;
import java.util.Comparator;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserMessageEntity;

/**
 * 异步服务（AsyncService）的任务：即其写入的 Service 级消息
 */
@Component
public class SvrQuartzMonitor implements IService {

    /** 最近3天的任务，新的在前；条件：SearchText_（标题或用户）、CorpNo_、Process_（空为待执行与执行中） */
    public DataSet search(IHandle handle, DataRow headIn) {
        return tasks(handle, MessageLevel.Service, where -> {
            if (headIn.hasValue("SearchText_"))
                where.AND().like("Subject_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("UserCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            if (headIn.hasValue("CorpNo_"))
                where.eq("CorpNo_", headIn.getString("CorpNo_"));
            // An explicit Process_ matches that one state; without it the list is limited to wait
            // or working, compared by enum ordinal.
            if (headIn.hasValue("Process_"))
                where.eq("Process_", headIn.getInt("Process_"));
            else
                where.AND().eq("Process_", MessageProcess.wait.ordinal()).or().eq("Process_",
                        MessageProcess.working.ordinal());
        });
    }

    /** level 级最近3天的消息，新的在前 */
    static DataSet tasks(IHandle handle, MessageLevel level, java.util.function.Consumer<SqlWhere> filter) {
        DataSet dataOut = EntityMany.open(handle, UserMessageEntity.class, where -> {
            where.eq("Level_", level.ordinal());
            where.gte("AppDate_", new Datetime(LocalDateTime.now().minusDays(3)));
            filter.accept(where);
        }).dataSet();
        // The largest UID_ comes first; the sort runs on the loaded records, not in the query.
        dataOut.records().sort(Comparator.comparing((DataRow row) -> row.getInt("UID_")).reversed());
        dataOut.first();
        return dataOut.setOk();
    }
}
