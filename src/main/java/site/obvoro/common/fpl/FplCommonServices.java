/*
 * Names the driver-phone update service as a ServiceSign constant whose text matches the class
 * name SvrDriverDetalis exactly as spelled.
 */
package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

/**
 * 物流（fpl）公用的服务签名
 */
public class FplCommonServices {

    public static class SvrDriverDetalis {
        public static final ServiceSign updateDriverPhone = new ServiceSign("SvrDriverDetalis.updateDriverPhone");
    }
}
