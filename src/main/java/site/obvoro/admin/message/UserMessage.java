/*
 * Implements the user message contract by forwarding each call to a remote message service through
 * MessageServicesConfig.SvrMessages, building a new CenterToken from this object for every call. A
 * failed call never throws here: it becomes an empty list, an empty string, null or false,
 * depending on the method. The bean is a Spring prototype marked primary, so each injection point
 * gets its own instance, and each instance keeps the session handed to setSession for getSession
 * to return.
 */
package site.obvoro.admin.message;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.message.MessageServicesConfig;

@Primary
@Scope("prototype")
@Component
public class UserMessage implements IUserMessage {
    private static final Logger log = LoggerFactory.getLogger(UserMessage.class);
    private ISession session;

    @Override
    public List<String> getWaitList() {
        List<String> result = new ArrayList<>();
        // Sends an empty request row and collects the UID_ of every returned record, so a failed
        // call and an empty reply both give the caller an empty list.
        ServiceSign svr = MessageServicesConfig.SvrMessages.getWaitList.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            return result;
        }
        DataSet query = svr.dataOut();
        while (query.fetch()) {
            result.add(query.getString("UID_"));
        }
        return result;
    }

    @Override
    public String appendRecord(String corpNo, String userCode, MessageLevel level, String subject, String content,
                               MessageProcess process, String UIClass) {
        DataRow headIn = new DataRow();
        // A null level falls back to MessageLevel.General and a null process to
        // MessageProcess.stop, and both are sent as enum ordinals, so reordering either enum
        // changes the numbers the service receives.
        headIn.setValue("corpNo", corpNo).setValue("userCode", userCode)
                .setValue("level", level == null ? MessageLevel.General.ordinal() : level.ordinal())
                .setValue("subject", subject).setValue("content", content)
                .setValue("process", process == null ? MessageProcess.stop.ordinal() : process.ordinal())
                .setValue("UIClass", UIClass);


        ServiceSign svr = MessageServicesConfig.SvrMessages.appendRecord.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            // The failure is logged with the service's message and reported to the caller as an
            // empty string instead of a UID.
            log.error(svr.dataOut().message());
            return "";
        }
        return svr.dataOut().getString("UID_");
    }

    @Override
    public DataRow readAsyncService(String msgId) {
        // The id travels under the key UID_; the service's current output row is returned, or null
        // when the call fails.
        ServiceSign svr = MessageServicesConfig.SvrMessages.readAsyncService.callRemote(new CenterToken(this), new DataRow().setValue("UID_", msgId));
        if (svr.isFail()) {
            return null;
        }
        return svr.dataOut().current();
    }

    @Override
    public boolean updateAsyncService(String msgId, String content, MessageProcess process) {
        DataRow headIn = new DataRow();

        headIn.setValue("msgId", msgId);
        headIn.setValue("content", content);
        // Uses the same null-to-stop ordinal rule as appendRecord; the boolean result only tells
        // whether the remote call failed.
        headIn.setValue("process", process == null ? MessageProcess.stop.ordinal() : process.ordinal());
        ServiceSign svr = MessageServicesConfig.SvrMessages.updateAsyncService.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            return false;
        }
        return true;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }
}
