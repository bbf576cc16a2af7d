/*
 * Holds ServiceSign constants for the manufacture services, one nested class per service, each
 * constant carrying the "Class.method" string used to call it.
 */
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * 生产（manufacture）的服务签名
 */
public class ManufactureServices {

    public static class SvrDeptStock {
        public static final ServiceSign callDeptStock = new ServiceSign("SvrDeptStock.callDeptStock");
    }

    public static class TAppProcDepute {
        public static final ServiceSign Search_ProcDeputeBDetail = new ServiceSign("TAppProcDepute.Search_ProcDeputeBDetail");
    }

    public static class TAppTaskSubscribeDetail {
        public static final ServiceSign resetTakeNum = new ServiceSign("TAppTaskSubscribeDetail.resetTakeNum");
    }
}
