package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存（trade）的服务签名
 */
public class TradeServices {

    public static class TAppTranB1H {
        public static final ServiceSign getSalesInfo = new ServiceSign("TAppTranB1H.getSalesInfo");
    }

    public static class ApiSalesArea {
        public static final ServiceSign delete = new ServiceSign("ApiSalesArea.delete");
        public static final ServiceSign importArea = new ServiceSign("ApiSalesArea.importArea");
        public static final ServiceSign update_BaseArea = new ServiceSign("ApiSalesArea.update_BaseArea");
    }

    public static class SvrTBChangeLog {
        public static final ServiceSign SearchTBChangeLog = new ServiceSign("SvrTBChangeLog.SearchTBChangeLog");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign search = new ServiceSign("SvrMyWorkFlow.search");
    }
}
