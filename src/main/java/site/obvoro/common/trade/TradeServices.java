/*
 * Service signatures for the trade services, with one nested class per service class; each
 * constant names its target as class name and method. For the services shown here, such as
 * TAppTranB2H, ApiSalesArea and SvrMyWorkFlow, each string matches a public method of that class,
 * so renaming a method means changing its string here too.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * 进销存（trade）的服务签名
 */
public class TradeServices {

    public static class TAppTranA2H {
        public static final ServiceSign Get_ABInfo = new ServiceSign("TAppTranA2H.Get_ABInfo");
    }

    public static class TAppTranB1H {
        public static final ServiceSign getSalesInfo = new ServiceSign("TAppTranB1H.getSalesInfo");
        public static final ServiceSign Get_BCInfo = new ServiceSign("TAppTranB1H.Get_BCInfo");
    }

    /**
     * ApiSalesArea maintains the region table s_base_area; its three signatures cover editing,
     * deleting and bulk import.
     */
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

    public static class TAppTranB2H {
        public static final ServiceSign Get_AGInfo = new ServiceSign("TAppTranB2H.Get_AGInfo");
        public static final ServiceSign Get_BEInfo = new ServiceSign("TAppTranB2H.Get_BEInfo");
        public static final ServiceSign Get_BGInfo = new ServiceSign("TAppTranB2H.Get_BGInfo");
        public static final ServiceSign get_AIInfo = new ServiceSign("TAppTranB2H.get_AIInfo");
    }
}
