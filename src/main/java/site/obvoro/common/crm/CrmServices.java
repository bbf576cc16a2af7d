/*
 * Holds the service signatures used to call the crm services, grouped by service class; each
 * string is the class name and the method name joined by a dot, and matches a method of
 * TAppCusInfo or ApiCusInfo.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 客户关系（crm）的服务签名
 */
public class CrmServices {

    public static class ApiCusInfo {
        public static final ServiceSign updateByCusCode = new ServiceSign("ApiCusInfo.updateByCusCode");
    }

    public static class TAppCusInfo {
        public static final ServiceSign DownloadSingleByCorpNo = new ServiceSign("TAppCusInfo.DownloadSingleByCorpNo");
        public static final ServiceSign Get_CusInfo = new ServiceSign("TAppCusInfo.Get_CusInfo");
        public static final ServiceSign download_BaseArea = new ServiceSign("TAppCusInfo.download_BaseArea");
        public static final ServiceSign search = new ServiceSign("TAppCusInfo.search");
    }
}
