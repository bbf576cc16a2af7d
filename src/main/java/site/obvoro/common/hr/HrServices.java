/*
 * Groups ServiceSign constants by service, one nested class per hr service, so callers name a
 * service method through a constant.
 */
package site.obvoro.common.hr;

import cn.cerc.mis.client.ServiceSign;

/**
 * 人事（hr）的服务签名
 */
public class HrServices {

    public static class SvrPhrPosition {
        public static final ServiceSign search = new ServiceSign("SvrPhrPosition.search");
    }

    public static class SvrSalaryCalculatePlan {
        public static final ServiceSign search = new ServiceSign("SvrSalaryCalculatePlan.search");
    }
}
