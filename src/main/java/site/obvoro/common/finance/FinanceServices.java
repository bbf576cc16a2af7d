package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * 财务（finance）的服务签名
 */
public class FinanceServices {

    public static class TAppACLockedSet {
        public static final ServiceSign Download = new ServiceSign("TAppACLockedSet.Download");
        public static final ServiceSign InitYM = new ServiceSign("TAppACLockedSet.InitYM");
        public static final ServiceSign Modify = new ServiceSign("TAppACLockedSet.Modify");
        public static final ServiceSign getAcLockedYM = new ServiceSign("TAppACLockedSet.getAcLockedYM");
    }
}
