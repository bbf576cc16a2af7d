/*
 * Holds the ServiceSign for SvrGeocode.execute, the one public-API service here.
 */
package site.obvoro.common.papi;

import cn.cerc.mis.client.ServiceSign;

/**
 * 公共接口（papi）的服务签名
 */
public class PApiServices {

    public static class SvrGeocode {
        public static final ServiceSign execute = new ServiceSign("SvrGeocode.execute");
    }
}
