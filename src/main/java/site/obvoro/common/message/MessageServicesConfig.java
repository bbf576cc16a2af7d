package site.obvoro.common.message;

import cn.cerc.mis.client.ServiceSign;

/**
 * 消息（message）的服务签名
 */
public class MessageServicesConfig {

    public static class SvrMessages {
        public static final ServiceSign appendRecord = new ServiceSign("SvrMessages.appendRecord");
        public static final ServiceSign getWaitList = new ServiceSign("SvrMessages.getWaitList");
        public static final ServiceSign readAsyncService = new ServiceSign("SvrMessages.readAsyncService");
        public static final ServiceSign updateAsyncService = new ServiceSign("SvrMessages.updateAsyncService");
    }
}
