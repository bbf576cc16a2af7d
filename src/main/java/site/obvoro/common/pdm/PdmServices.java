package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 商品资料（pdm）的服务签名
 */
public class PdmServices {

    public static class SvrClassAttr {
        public static final ServiceSign append = new ServiceSign("SvrClassAttr.append");
        public static final ServiceSign delete = new ServiceSign("SvrClassAttr.delete");
        public static final ServiceSign download = new ServiceSign("SvrClassAttr.download");
        public static final ServiceSign modify = new ServiceSign("SvrClassAttr.modify");
        public static final ServiceSign search = new ServiceSign("SvrClassAttr.search");
    }

    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }

    public static class TAppObjType {
        public static final ServiceSign GetTypeList = new ServiceSign("TAppObjType.GetTypeList");
    }

    public static class SvrCusSales {
        public static final ServiceSign append = new ServiceSign("SvrCusSales.append");
        public static final ServiceSign getCusBySalesCode = new ServiceSign("SvrCusSales.getCusBySalesCode");
        public static final ServiceSign getCusSalesMaxLevel = new ServiceSign("SvrCusSales.getCusSalesMaxLevel");
    }

    public static class SvrUserDeptSet {
        public static final ServiceSign downloadPermission = new ServiceSign("SvrUserDeptSet.downloadPermission");
        public static final ServiceSign saveSelect = new ServiceSign("SvrUserDeptSet.saveSelect");
    }

    public static class TAppUserAccredit {
        public static final ServiceSign Append = new ServiceSign("TAppUserAccredit.Append");
        public static final ServiceSign Download = new ServiceSign("TAppUserAccredit.Download");
    }
}
