/*
 * Inspects and changes messages in SqlmqQueue.TABLE. search builds a SqlWhere from optional
 * filters and returns at most 500 messages, newest UID_ first. download reads one message by UID_.
 * modify checks the new status against the StatusEnum ordinals and refuses the whole batch if any
 * listed message is Invalid. Otherwise it sets status_ and show_time_ to now for every listed
 * UID_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqQueue;
import cn.cerc.db.queue.sqlmq.SqlmqQueue.StatusEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * MariaDB 消息队列（SqlmqQueue）的消息：查询（search）、读取一笔（download）与修改其状态（modify，改回待消费即重新执行）
 */
@Component
public class SvrSqlmqInfo implements IService {

    /** 条件：SearchText_（队列名称、业务标识或内容）、AppDateFrom_ 至 AppDateTo_（建立日）、status_（空为待消费或失败） */
    public DataSet search(IHandle handle, DataRow headIn) {
        SqlWhere where = new SqlWhere();
        if (headIn.hasValue("SearchText_")) {
            // AND() opens a nested group, so the three ORs below stay together against the date
            // and status conditions.
            SqlWhere text = where.AND();
            String value = headIn.getString("SearchText_");
            text.like("queue_", value, SqlWhere.LinkOptionEnum.All).or().like("order_", value, SqlWhere.LinkOptionEnum.All)
                    .or().like("message_", value, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("AppDateFrom_"))
            where.gte("create_time_", headIn.getString("AppDateFrom_"));
        if (headIn.hasValue("AppDateTo_"))
            where.lte("create_time_", headIn.getString("AppDateTo_").substring(0, 10) + " 23:59:59");
        // status_ is compared with enum ordinals; without it, only Waiting or Fail messages are
        // listed.
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        else
            where.AND().eq("status_", StatusEnum.Waiting.ordinal()).or().eq("status_", StatusEnum.Fail.ordinal());
        // build appends each condition's value to params in placeholder order.
        List<Object> params = new ArrayList<>();
        // short_message_ is the first 50 characters of message_, as a preview.
        DataSet dataOut = new ParamQuery("select UID_,queue_,order_,message_,left(message_,50) as short_message_,"
                + "show_time_,consume_times_,status_,delayTime_ from " + SqlmqQueue.TABLE + " where "
                + where.build(params) + " order by UID_ desc limit 500", params.toArray()).open();
        return dataOut.setOk();
    }

    @DataValidate(value = "UID_", name = "消息编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select * from " + SqlmqQueue.TABLE + " where UID_=?", headIn.getInt("UID_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("消息 %s 不存在", headIn.getString("UID_")));
        return dataOut.setOk();
    }

    /** UID_ 为一个或以逗号分隔的多个消息编号，status_ 为新状态；已作废的消息不可修改，改为待消费的即时重新执行 */
    @DataValidate(value = "UID_", name = "消息编号")
    @DataValidate(value = "status_", name = "消息状态")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        int status = headIn.getInt("status_");
        // The status must be one of the StatusEnum ordinals; for example, with four constants only
        // 0 to 3 pass.
        if (status < 0 || status >= StatusEnum.values().length)
            throw new WorkingException("消息状态不正确");
        List<Object> uids = new ArrayList<>();
        // "3, 5" yields 3 and 5. A non-numeric part throws NumberFormatException before anything
        // is read or changed.
        for (String uid : headIn.getString("UID_").split(","))
            uids.add(Integer.parseInt(uid.trim()));
        // One placeholder per id, e.g. "?,?" for two ids; this string is used by both the check
        // and the update.
        String in = String.join(",", Collections.nCopies(uids.size(), "?"));
        List<Object> params = new ArrayList<>(uids);
        params.add(StatusEnum.Invalid.ordinal());
        // The check runs before the update, so a single Invalid message leaves the whole batch
        // unchanged.
        if (!new ParamQuery("select UID_ from " + SqlmqQueue.TABLE + " where UID_ in (" + in + ") and status_=?", params.toArray()).open().eof())
            throw new WorkingException("不能修改已作废的数据");
        // A new list puts status and the current time first, then the ids in placeholder order.
        params = new ArrayList<>(List.of(status, new Datetime()));
        params.addAll(uids);
        MysqlQuery.execute("update " + SqlmqQueue.TABLE + " set status_=?,show_time_=? where UID_ in (" + in + ")", params);
        return true;
    }
}
