/*
 * Holds service signatures for supplier calls in the supply chain module. They are grouped by the
 * service class named in each signature string, so callers refer to constants instead of typing
 * the names.
 */
package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 供应链（scm）的服务签名
 */
public class ScmServices {

    public static class ApiSupInfo {
        public static final ServiceSign cusAppendSup = new ServiceSign("ApiSupInfo.cusAppendSup");
        public static final ServiceSign updateVineCorp = new ServiceSign("ApiSupInfo.updateVineCorp");
    }

    public static class TAppSupInfo {
        public static final ServiceSign Get_SupInfo = new ServiceSign("TAppSupInfo.Get_SupInfo");
    }
}
