/*
 * Holds ServiceSign constants that name finance services as class.method text, one nested class
 * per service, so callers use constants instead of literal strings. Each text must match an
 * existing service method: for example, TAppACLockedSet.Modify names the Modify method of
 * TAppACLockedSet.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * 财务（finance）的服务签名
 */
public class FinanceServices {

    public static class SvrChargeInfo {
        public static final ServiceSign searchReport = new ServiceSign("SvrChargeInfo.searchReport");
    }

    public static class SvrSimpleBookKeeping {
        public static final ServiceSign cancel = new ServiceSign("SvrSimpleBookKeeping.cancel");
        public static final ServiceSign delete = new ServiceSign("SvrSimpleBookKeeping.delete");
        public static final ServiceSign searchDailyCount = new ServiceSign("SvrSimpleBookKeeping.searchDailyCount");
        /**
         * The text matches the method name in SvrSimpleBookKeeping letter for letter, including
         * the lowercase l in "last".
         */
        public static final ServiceSign searchlastSevenDayCount = new ServiceSign("SvrSimpleBookKeeping.searchlastSevenDayCount");
    }

    public static class TAppACLockedSet {
        public static final ServiceSign Download = new ServiceSign("TAppACLockedSet.Download");
        public static final ServiceSign InitYM = new ServiceSign("TAppACLockedSet.InitYM");
        public static final ServiceSign Modify = new ServiceSign("TAppACLockedSet.Modify");
        public static final ServiceSign getAcLockedYM = new ServiceSign("TAppACLockedSet.getAcLockedYM");
    }

    public static class TAppTaskBankInfo {
        public static final ServiceSign calBankYM = new ServiceSign("TAppTaskBankInfo.calBankYM");
    }

    public static class TAppTaskTranCPIV {
        public static final ServiceSign calHistoryCPIV = new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV");
    }

    public static class TAppTaskTranCRIV {
        public static final ServiceSign calHistoryCRIV = new ServiceSign("TAppTaskTranCRIV.calHistoryCRIV");
    }
}
