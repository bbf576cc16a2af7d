package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存（trade）的服务签名
 */
public class TradeServices {

    public static class TAppTranB1H {
        public static final ServiceSign getSalesInfo = new ServiceSign("TAppTranB1H.getSalesInfo");
    }

    public static class SvrTBChangeLog {
        public static final ServiceSign SearchTBChangeLog = new ServiceSign("SvrTBChangeLog.SearchTBChangeLog");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign search = new ServiceSign("SvrMyWorkFlow.search");
    }
}
