// Replacement of the cn.cerc web framework's class of the same name: a message queue kept in the
// MariaDB table s_sqlmq_info; each row is one message of a named queue, with its state.
package cn.cerc.db.queue.sqlmq;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Predicate;

public class SqlmqQueue {
    public static final String TABLE = "s_sqlmq_info";
    private final String queue;

    /** 消息状态：待消费、消费中、已完成、失败、已作废，存其序号 */
    public enum StatusEnum {
        Waiting,
        Working,
        Finish,
        Fail,
        Invalid;
    }

    public SqlmqQueue(String queue) {
        this.queue = queue;
    }

    /** 写入一笔消息，delayTime 秒后可被消费，返回其 UID_ */
    public int push(IHandle handle, String message, String order, String queueClass, int delayTime) {
        String sql = "insert into " + TABLE + " (queue_,order_,message_,show_time_,delayTime_,status_,consume_times_,"
                + "queue_class_,product_,industry_,corp_no_,user_code_,create_time_) values (?,?,?,?,?,?,0,?,?,?,?,?,?)";
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Datetime now = new Datetime();
            MysqlQuery.bind(ps, List.of(queue, order, message, new Datetime(now.asLocalDateTime().plusSeconds(delayTime)),
                    delayTime, StatusEnum.Waiting.ordinal(), queueClass, "obvoro", "admin", handle.getCorpNo(),
                    handle.getUserCode(), now));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 取出本队列一笔到期的待消费消息（UID_、message_、corp_no_、user_code_）交给 consumer，其返回 true 为已完成，
     * 否则（含抛出异常）为失败；无待消费消息时返回 false
     */
    public boolean consume(Predicate<DataRow> consumer) {
        DataRow row;
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select UID_,message_,corp_no_,user_code_ from " + TABLE
                        + " where queue_=? and status_=? and show_time_<=? order by UID_ limit 1")) {
            MysqlQuery.bind(ps, List.of(queue, StatusEnum.Waiting.ordinal(), new Datetime()));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return false;
                row = DataRow.of("UID_", rs.getInt("UID_"), "message_", rs.getString("message_"), "corp_no_",
                        rs.getString("corp_no_"), "user_code_", rs.getString("user_code_"));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // 以状态变更认领，其它消费者已认领的则略过
        if (setStatus(row.getInt("UID_"), StatusEnum.Waiting, StatusEnum.Working) == 0)
            return true;
        boolean ok;
        try {
            ok = consumer.test(row);
        } catch (RuntimeException e) {
            ok = false;
        }
        MysqlQuery.execute("update " + TABLE + " set status_=?,consume_times_=consume_times_+1 where UID_=?",
                List.of((ok ? StatusEnum.Finish : StatusEnum.Fail).ordinal(), row.getInt("UID_")));
        return true;
    }

    private static int setStatus(int uid, StatusEnum from, StatusEnum to) {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn
                .prepareStatement("update " + TABLE + " set status_=? where UID_=? and status_=?")) {
            ps.setInt(1, to.ordinal());
            ps.setInt(2, uid);
            ps.setInt(3, from.ordinal());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
