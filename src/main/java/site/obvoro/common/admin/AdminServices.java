package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * 管理后台（admin）的服务签名
 */
public class AdminServices {

    public static class SvrAccountManage {
        public static final ServiceSign bindingWeChat = new ServiceSign("SvrAccountManage.bindingWeChat");
        public static final ServiceSign download = new ServiceSign("SvrAccountManage.download");
        public static final ServiceSign unbindingWeChat = new ServiceSign("SvrAccountManage.unbindingWeChat");
    }

    public static class SvrApplyLink {
        public static final ServiceSign agreeApplySup = new ServiceSign("SvrApplyLink.agreeApplySup");
        public static final ServiceSign cancelApplyToSup = new ServiceSign("SvrApplyLink.cancelApplyToSup");
        public static final ServiceSign createApplyToSup = new ServiceSign("SvrApplyLink.createApplyToSup");
        public static final ServiceSign getStatusFromCusToSup = new ServiceSign("SvrApplyLink.getStatusFromCusToSup");
        public static final ServiceSign searchLinkSup = new ServiceSign("SvrApplyLink.searchLinkSup");
        public static final ServiceSign updateFinal = new ServiceSign("SvrApplyLink.updateFinal");
    }

    public static class SvrCategoryCommon {
        public static final ServiceSign append = new ServiceSign("SvrCategoryCommon.append");
        public static final ServiceSign modify = new ServiceSign("SvrCategoryCommon.modify");
        public static final ServiceSign search = new ServiceSign("SvrCategoryCommon.search");
        public static final ServiceSign sort = new ServiceSign("SvrCategoryCommon.sort");
    }

    public static class SvrExportMonitor {
        public static final ServiceSign search = new ServiceSign("SvrExportMonitor.search");
    }

    public static class SvrModifyPassword {
        public static final ServiceSign update = new ServiceSign("SvrModifyPassword.update");
    }

    public static class SvrQuartzMonitor {
        public static final ServiceSign search = new ServiceSign("SvrQuartzMonitor.search");
    }

    public static class SvrRoleMenu {
        public static final ServiceSign batchSelect = new ServiceSign("SvrRoleMenu.batchSelect");
        public static final ServiceSign download = new ServiceSign("SvrRoleMenu.download");
        public static final ServiceSign getModules = new ServiceSign("SvrRoleMenu.getModules");
        public static final ServiceSign modify = new ServiceSign("SvrRoleMenu.modify");
        public static final ServiceSign search = new ServiceSign("SvrRoleMenu.search");
        public static final ServiceSign selectMenu = new ServiceSign("SvrRoleMenu.selectMenu");
    }

    public static class SvrSqlmqInfo {
        public static final ServiceSign download = new ServiceSign("SvrSqlmqInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrSqlmqInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrSqlmqInfo.search");
    }

    public static class SvrSystemDataDelete {
        public static final ServiceSign append = new ServiceSign("SvrSystemDataDelete.append");
        public static final ServiceSign confirmDelete = new ServiceSign("SvrSystemDataDelete.confirmDelete");
        public static final ServiceSign invalid = new ServiceSign("SvrSystemDataDelete.invalid");
        public static final ServiceSign search = new ServiceSign("SvrSystemDataDelete.search");
    }

    public static class SvrUserLogin {
        public static final ServiceSign getToken = new ServiceSign("SvrUserLogin.getToken");
    }

    public static class SvrUserLogout {
        public static final ServiceSign getLoginTime = new ServiceSign("SvrUserLogout.getLoginTime");
    }

    public static class SvrUserLogs {
        public static final ServiceSign Search = new ServiceSign("SvrUserLogs.Search");
    }

    public static class SvrUserOption {
        public static final ServiceSign DownloadOptions = new ServiceSign("SvrUserOption.DownloadOptions");
        public static final ServiceSign getOptionValue = new ServiceSign("SvrUserOption.getOptionValue");
        public static final ServiceSign SaveUserOptions = new ServiceSign("SvrUserOption.SaveUserOptions");
    }

    public static class TAppLinkCard {
        public static final ServiceSign Download = new ServiceSign("TAppLinkCard.Download");
    }

    public static class TAppOurInfo {
        public static final ServiceSign Append = new ServiceSign("TAppOurInfo.Append");
        public static final ServiceSign DisableOurCode = new ServiceSign("TAppOurInfo.DisableOurCode");
        public static final ServiceSign Modify = new ServiceSign("TAppOurInfo.Modify");
        public static final ServiceSign batchStop = new ServiceSign("TAppOurInfo.batchStop");
        public static final ServiceSign delete = new ServiceSign("TAppOurInfo.delete");
        public static final ServiceSign download = new ServiceSign("TAppOurInfo.download");
        public static final ServiceSign getResource = new ServiceSign("TAppOurInfo.getResource");
        public static final ServiceSign longUnused = new ServiceSign("TAppOurInfo.longUnused");
        public static final ServiceSign longUnusedDetail = new ServiceSign("TAppOurInfo.longUnusedDetail");
        public static final ServiceSign search = new ServiceSign("TAppOurInfo.search");
        public static final ServiceSign searchStopCorp = new ServiceSign("TAppOurInfo.searchStopCorp");
    }

    public static class TAppUserInfo {
        public static final ServiceSign getUserInfo = new ServiceSign("TAppUserInfo.getUserInfo");
        public static final ServiceSign modify = new ServiceSign("TAppUserInfo.modify");
    }
}
