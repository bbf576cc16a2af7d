package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 供应链（scm）的服务签名
 */
public class ScmServices {

    public static class TAppSupInfo {
        public static final ServiceSign Get_SupInfo = new ServiceSign("TAppSupInfo.Get_SupInfo");
    }
}
