// Replacement of the cn.cerc web framework's interface of the same name: the message store through which
// the program sends its messages and keeps the state of its async tasks; the program's bean implements it.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import java.util.List;

public interface IUserMessage extends IHandle {

    void setSession(ISession session);

    /** 等待执行的消息（异步任务）的编号 */
    List<String> getWaitList();

    /** 写入一则发给 corpNo 的 userCode 的消息，返回其编号，失败时为空字符串 */
    String appendRecord(String corpNo, String userCode, MessageLevel level, String subject, String content,
            MessageProcess process, String UIClass);

    /** 读取一则消息，失败时为 null */
    DataRow readAsyncService(String msgId);

    /** 更新一则消息的内容与执行状态 */
    boolean updateAsyncService(String msgId, String content, MessageProcess process);
}
