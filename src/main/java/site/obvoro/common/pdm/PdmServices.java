/*
 * Holds ServiceSign constants for the product data services, one nested class per service; each
 * constant's string joins the service class name and method name exactly as written, so case
 * matters, and TAppDept's Download and downloadFleet follow different styles.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 商品资料（pdm）的服务签名
 */
public class PdmServices {

    /**
     * Five entries: append, delete, download, modify and search.
     */
    public static class SvrClassAttr {
        public static final ServiceSign append = new ServiceSign("SvrClassAttr.append");
        public static final ServiceSign delete = new ServiceSign("SvrClassAttr.delete");
        public static final ServiceSign download = new ServiceSign("SvrClassAttr.download");
        public static final ServiceSign modify = new ServiceSign("SvrClassAttr.modify");
        public static final ServiceSign search = new ServiceSign("SvrClassAttr.search");
    }

    /**
     * Eleven entries; capitalised names such as Append and Modify must keep their capital, as the
     * strings match method names exactly.
     */
    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
        public static final ServiceSign downloadFleet = new ServiceSign("TAppDept.downloadFleet");
        public static final ServiceSign Append = new ServiceSign("TAppDept.Append");
        public static final ServiceSign baseAppend = new ServiceSign("TAppDept.baseAppend");
        public static final ServiceSign Modify = new ServiceSign("TAppDept.Modify");
        public static final ServiceSign modifyFleet = new ServiceSign("TAppDept.modifyFleet");
        public static final ServiceSign searchName = new ServiceSign("TAppDept.searchName");
        public static final ServiceSign appendPosition = new ServiceSign("TAppDept.appendPosition");
        public static final ServiceSign deletePosition = new ServiceSign("TAppDept.deletePosition");
        public static final ServiceSign deptAccDownload = new ServiceSign("TAppDept.deptAccDownload");
        public static final ServiceSign deptAccModify = new ServiceSign("TAppDept.deptAccModify");
    }

    /**
     * One entry, GetTypeList, capitalised as written.
     */
    public static class TAppObjType {
        public static final ServiceSign GetTypeList = new ServiceSign("TAppObjType.GetTypeList");
    }

    /**
     * Strings follow Class.method, so renaming a method on SvrCusSales means changing its constant
     * too.
     */
    public static class SvrCusSales {
        public static final ServiceSign append = new ServiceSign("SvrCusSales.append");
        public static final ServiceSign getCusBySalesCode = new ServiceSign("SvrCusSales.getCusBySalesCode");
        public static final ServiceSign getCusSalesMaxLevel = new ServiceSign("SvrCusSales.getCusSalesMaxLevel");
    }

    /**
     * Three entries, all camel-case.
     */
    public static class SvrUserDeptSet {
        public static final ServiceSign downloadDeptPermission = new ServiceSign("SvrUserDeptSet.downloadDeptPermission");
        public static final ServiceSign downloadPermission = new ServiceSign("SvrUserDeptSet.downloadPermission");
        public static final ServiceSign saveSelect = new ServiceSign("SvrUserDeptSet.saveSelect");
    }

    /**
     * Two capitalised entries, Append and Download.
     */
    public static class TAppUserAccredit {
        public static final ServiceSign Append = new ServiceSign("TAppUserAccredit.Append");
        public static final ServiceSign Download = new ServiceSign("TAppUserAccredit.Download");
    }
}
