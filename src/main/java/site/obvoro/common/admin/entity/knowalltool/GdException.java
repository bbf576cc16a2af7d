/*
 * Base of the work-order reminders. Each subclass fixes a subject prefix, which the constructor
 * turns into "prefix：tickNo title", while the message becomes the exception message. post()
 * resolves the responsible user to an account and hands the reminder to the user-message service.
 */
package site.obvoro.common.admin.entity.knowalltool;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.queue.AsyncService;

import site.obvoro.common.core.ParamQuery;

/**
 * 工单检查的提醒：post() 将其作为普通消息（程序的消息存储 IUserMessage）发给责任人 user（帐号或姓名），查无此人时不发
 */
public abstract class GdException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String subject;
    private final String user;

    protected GdException(String subject, String message, String tickNo, String title, String user) {
        super(message);
        // Subject S, number N and title T give "S：N T".
        this.subject = String.format("%s：%s %s", subject, tickNo, title);
        this.user = user;
    }

    /** 发出提醒，返回消息编号，未发出时为空字符串 */
    public String post() {
        // Both placeholders receive user, so it matches either an account code or a display name.
        // Only one matching row is read, so a name shared by several users reaches just one of
        // them.
        DataSet receiver = new ParamQuery("select CorpNo_,Code_ from s_userinfo where Code_=? or Name_=?", user, user)
                .open();
        // If no user matches, nothing is sent and an empty string is returned instead of a message
        // id.
        if (receiver.eof())
            return "";
        // The last argument is the concrete class's simple name, e.g. GdTimeoutException.
        return AsyncService.userMessage(WebSession::new).appendRecord(receiver.getString("CorpNo_"),
                receiver.getString("Code_"), MessageLevel.General, subject, getMessage(), MessageProcess.stop,
                getClass().getSimpleName());
    }
}
