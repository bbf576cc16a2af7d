/*
 * Holds ServiceSign constants for the message services, one nested class per service; each
 * constant's string joins the service class name and a method name with a dot, and every constant
 * here has a matching public method in SvrMessages, SvrQuickReply, SvrManageReport or
 * SvrMessageReport in this module.
 */
package site.obvoro.common.message;

import cn.cerc.mis.client.ServiceSign;

/**
 * 消息（message）的服务签名
 */
public class MessageServicesConfig {

    /**
     * Storage and delivery of user messages, including the wait list and the async read and update
     * calls.
     */
    public static class SvrMessages {
        public static final ServiceSign appendRecord = new ServiceSign("SvrMessages.appendRecord");
        public static final ServiceSign connectTo = new ServiceSign("SvrMessages.connectTo");
        public static final ServiceSign getWaitList = new ServiceSign("SvrMessages.getWaitList");
        public static final ServiceSign readAsyncService = new ServiceSign("SvrMessages.readAsyncService");
        public static final ServiceSign sendTo = new ServiceSign("SvrMessages.sendTo");
        public static final ServiceSign updateAsyncService = new ServiceSign("SvrMessages.updateAsyncService");
    }

    /**
     * The caller's canned replies: list, add and delete.
     */
    public static class SvrQuickReply {
        public static final ServiceSign delReplyContent = new ServiceSign("SvrQuickReply.delReplyContent");
        public static final ServiceSign list = new ServiceSign("SvrQuickReply.list");
        public static final ServiceSign setReplyContent = new ServiceSign("SvrQuickReply.setReplyContent");
    }

    /**
     * Judging side of message reports: list all, view a message, record a decision.
     */
    public static class SvrManageReport {
        public static final ServiceSign getDetailMessage = new ServiceSign("SvrManageReport.getDetailMessage");
        public static final ServiceSign getReportMessages = new ServiceSign("SvrManageReport.getReportMessages");
        public static final ServiceSign judge = new ServiceSign("SvrManageReport.judge");
    }

    /**
     * Reporter side, limited to the caller's own reports.
     */
    public static class SvrMessageReport {
        public static final ServiceSign getDetailReport = new ServiceSign("SvrMessageReport.getDetailReport");
        public static final ServiceSign getReportMessages = new ServiceSign("SvrMessageReport.getReportMessages");
    }
}
