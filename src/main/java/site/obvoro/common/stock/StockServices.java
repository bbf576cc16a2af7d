/*
 * Service signatures for the stock services, with one nested class per service class. Each
 * constant names its target as class name and method, for example TAppStockCW.updateTotalToChild.
 * For TAppStockCW, TAppPartStock and TAppSyncERPStatus here, that string matches a public method
 * of the same-named service, so the string must stay in step with the class and method names.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/**
 * 库存（stock）的服务签名
 */
public class StockServices {

    public static class TAppCalStock {
        public static final ServiceSign calStock = new ServiceSign("TAppCalStock.calStock");
    }

    public static class TAppPartStock {
        public static final ServiceSign Get_PartInfo = new ServiceSign("TAppPartStock.Get_PartInfo");
    }

    public static class TAppStockCW {
        public static final ServiceSign cleanAllChildCWCode = new ServiceSign("TAppStockCW.cleanAllChildCWCode");
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
        public static final ServiceSign updateTotalToChild = new ServiceSign("TAppStockCW.updateTotalToChild");
    }

    public static class TAppSyncERPStatus {
        public static final ServiceSign download = new ServiceSign("TAppSyncERPStatus.download");
        public static final ServiceSign modify = new ServiceSign("TAppSyncERPStatus.modify");
    }

    public static class TAppTaskPartStock {
        public static final ServiceSign calMrpNum = new ServiceSign("TAppTaskPartStock.calMrpNum");
    }
}
