/*
 * Serves the current user's messages in s_usermessages: reading one with its neighbours,
 * searching, marking read or unread, finishing a task, and finding the newest unread one. Every
 * query and update is restricted by both the handle's CorpNo_ and UserCode_, so a UID_ owned by
 * another user behaves as not found. update_state and finish pass their updates to mine, which
 * turns a zero row count into the same "does not exist" error that download raises.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.message.MessageProcess;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户消息（表 s_usermessages）
 */
@Component
public class TAppMessage implements IService {

    /**
     * 当前用户的消息 UID_：Subject_、Content_、Level_、Process_（MessageProcess 的序号）、Status_、Final_、AppDate_、发出人名称
     * UserName，及其前后两则的编号 previous_、next_
     */
    @DataValidate(value = "UID_", name = "消息编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Filtering by owner as well as by UID_ means another user's message id yields an empty
        // set, and so the error below.
        DataSet dataOut = new ParamQuery("select UID_,UserCode_,AppUser_,Level_,Subject_,Content_,Process_,Status_,Final_,"
                + "AppDate_ from s_usermessages where UID_=? and CorpNo_=? and UserCode_=?", headIn.getInt("UID_"),
                handle.getCorpNo(), handle.getUserCode()).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("消息 %s 不存在", headIn.getString("UID_")));
        // Adds the sender's display name, looked up in the cached user list by AppUser_.
        dataOut.setValue("UserName", UserList.getName(dataOut.getString("AppUser_")));
        // Neighbour ids are the max below and the min above the requested UID_, within the same
        // user's messages. With messages 3, 7 and 12, asking for 7 gives previous_ 3 and next_ 12.
        // At either end the aggregate over no rows is null, leaving no neighbour.
        DataSet previous = new ParamQuery("select max(UID_) as UID_ from s_usermessages where CorpNo_=? and UserCode_=?"
                + " and UID_<?", handle.getCorpNo(), handle.getUserCode(), headIn.getInt("UID_")).open();
        DataSet next = new ParamQuery("select min(UID_) as UID_ from s_usermessages where CorpNo_=? and UserCode_=?"
                + " and UID_>?", handle.getCorpNo(), handle.getUserCode(), headIn.getInt("UID_")).open();
        dataOut.setValue("previous_", previous.getString("UID_"));
        dataOut.setValue("next_", next.getString("UID_"));
        return dataOut.setOk();
    }

    /** 当前用户的消息，新的在前；条件：DateFrom 至 DateTo（日期）、Status_（-2 或空为全部）、Content_（标题或内容包含） */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select UID_,Level_,Subject_,Content_,Process_,Status_,AppDate_ from s_usermessages"
                + " where CorpNo_=? and UserCode_=?", handle.getCorpNo(), handle.getUserCode());
        // Keeps only the first ten characters, the date part. The input must be at least that long
        // or substring throws.
        if (headIn.hasValue("DateFrom"))
            query.add("and AppDate_>=?", headIn.getString("DateFrom").substring(0, 10));
        // Appending 23:59:59 to the DateTo day makes the upper bound include the whole final day.
        if (headIn.hasValue("DateTo"))
            query.add("and AppDate_<=?", headIn.getString("DateTo").substring(0, 10) + " 23:59:59");
        // A negative Status_ such as -2 adds no condition, so messages of every status are
        // returned.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") >= 0)
            query.add("and Status_=?", headIn.getInt("Status_"));
        // The same pattern is bound twice, so a message matches when either its subject or its
        // body contains the text.
        if (headIn.hasValue("Content_"))
            query.add("and (Subject_ like ? or Content_ like ?)", "%" + headIn.getString("Content_") + "%",
                    "%" + headIn.getString("Content_") + "%");
        return query.add("order by UID_ desc").open().setOk();
    }

    /** 消息 UID_ 标为已读（Status_ 1）或未读（0） */
    @DataValidate(value = "UID_", name = "消息编号")
    public boolean update_state(IHandle handle, DataRow headIn) throws WorkingException {
        // Only 0 (unread) and 1 (read) are accepted. Any other number is rejected before the
        // update runs.
        int status = headIn.getInt("Status_");
        if (status != 0 && status != 1)
            throw new WorkingException("消息状态只能是未读或已读");
        return mine(new ParamQuery("update s_usermessages set Status_=? where UID_=? and CorpNo_=? and UserCode_=?",
                status, headIn.getInt("UID_"), handle.getCorpNo(), handle.getUserCode()), headIn);
    }

    /** 消息 UID_ 的任务结束（已下载导出的文件） */
    @DataValidate(value = "UID_", name = "消息编号")
    public boolean finish(IHandle handle, DataRow headIn) throws WorkingException {
        // Stores the ordinal of MessageProcess.finish in Process_ and sets Final_. The stored
        // number therefore depends on that enum's declaration order.
        return mine(new ParamQuery("update s_usermessages set Process_=?,Final_=1 where UID_=? and CorpNo_=? and UserCode_=?",
                MessageProcess.finish.ordinal(), headIn.getInt("UID_"), handle.getCorpNo(), handle.getUserCode()), headIn);
    }

    /** 当前用户最新的一则未读消息 UID_，无则为空 */
    public DataSet getNewest(IHandle handle, DataRow headIn) {
        // Sorting by UID_ descending and taking one row treats the highest id as the newest. The
        // result is empty when nothing is unread.
        return new ParamQuery("select UID_ from s_usermessages where CorpNo_=? and UserCode_=? and Status_=0"
                + " order by UID_ desc limit 1", handle.getCorpNo(), handle.getUserCode()).open().setOk();
    }

    /** 当前用户的消息全部标为已读 */
    public boolean readAll(IHandle handle, DataSet dataIn) {
        // Only rows that are still unread are touched. The method returns true even when there
        // were none.
        new ParamQuery("update s_usermessages set Status_=1 where CorpNo_=? and UserCode_=? and Status_=0",
                handle.getCorpNo(), handle.getUserCode()).execute();
        return true;
    }

    /**
     * Runs the given update and treats zero affected rows as "message does not exist" for this
     * user, whether the UID_ is wrong or belongs to someone else.
     */
    private static boolean mine(ParamQuery update, DataRow headIn) throws WorkingException {
        if (update.execute() == 0)
            throw new WorkingException(String.format("消息 %s 不存在", headIn.getString("UID_")));
        return true;
    }
}
