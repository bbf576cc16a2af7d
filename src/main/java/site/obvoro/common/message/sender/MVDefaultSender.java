/*
 * Sends a fixed subject and content to users of the caller's corp: the constructor fixes the
 * message, and each send looks up the IUserMessage bean, binds it to the caller's session and
 * appends a record.
 */
package site.obvoro.common.message.sender;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

/**
 * 以普通消息发给本帐套的用户，经程序的消息存储（IUserMessage）写入
 */
public class MVDefaultSender {
    private final String fromUser;
    private final String subject;
    private final String content;

    public MVDefaultSender(String fromUser, String subject, String content) {
        this.fromUser = fromUser;
        this.subject = subject;
        this.content = content;
    }

    /** 发给 toUser，返回消息编号，失败时为空字符串 */
    public String send(IHandle handle, String toUser) {
        IUserMessage store = Application.getBean(IUserMessage.class);
        store.setSession(handle.getSession());
        // Stored at MessageLevel.General with MessageProcess.stop, tagged with this class's simple
        // name.
        return store.appendRecord(handle.getCorpNo(), toUser, MessageLevel.General, subject, content,
                MessageProcess.stop, getClass().getSimpleName());
    }
}
