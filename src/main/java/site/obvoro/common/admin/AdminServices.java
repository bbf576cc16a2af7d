/*
 * Groups ServiceSign constants into nested classes named after services. Each static final field
 * wraps one name string. Apart from three in SvrUserRolesCorp, that string is the class name, a
 * dot and the field name, so equal member names in different holders still give different strings.
 * By Java's rules a nested class's fields are built the first time that nested class is used, not
 * when AdminServices loads. Each string keeps the case of its field, so Search and search are
 * different strings.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * 管理后台（admin）的服务签名
 */
public class AdminServices {

    /**
     * A single sign; SvrDocWord below holds the append, download and modify signs under a
     * different prefix.
     */
    public static class ApiDocWord {
        public static final ServiceSign search = new ServiceSign("ApiDocWord.search");
    }

    /**
     * Three signs; the two update names differ only in DownCusCode versus UpSupCode, so pick by
     * the full field name.
     */
    public static class ApiLinkCard {
        public static final ServiceSign getLinkCardByCardNo = new ServiceSign("ApiLinkCard.getLinkCardByCardNo");
        public static final ServiceSign updateDownCusCode = new ServiceSign("ApiLinkCard.updateDownCusCode");
        public static final ServiceSign updateUpSupCode = new ServiceSign("ApiLinkCard.updateUpSupCode");
    }

    /**
     * One sign, fromDetail; callers reach it as AdminServices.ApiUserInfo.fromDetail, which keeps
     * the string in one place.
     */
    public static class ApiUserInfo {
        public static final ServiceSign fromDetail = new ServiceSign("ApiUserInfo.fromDetail");
    }

    /**
     * Twelve signs in alphabetical order of field name; resetPassword and unlock also exist under
     * TAppUserInfo, where the class prefix keeps their strings distinct.
     */
    public static class SvrAccountManage {
        public static final ServiceSign bindingWeChat = new ServiceSign("SvrAccountManage.bindingWeChat");
        public static final ServiceSign download = new ServiceSign("SvrAccountManage.download");
        public static final ServiceSign getUserInfo = new ServiceSign("SvrAccountManage.getUserInfo");
        public static final ServiceSign getUserList = new ServiceSign("SvrAccountManage.getUserList");
        public static final ServiceSign listLivingUsers = new ServiceSign("SvrAccountManage.listLivingUsers");
        public static final ServiceSign modify = new ServiceSign("SvrAccountManage.modify");
        public static final ServiceSign modifySecretMobile = new ServiceSign("SvrAccountManage.modifySecretMobile");
        public static final ServiceSign resetCorpIt = new ServiceSign("SvrAccountManage.resetCorpIt");
        public static final ServiceSign resetPassword = new ServiceSign("SvrAccountManage.resetPassword");
        public static final ServiceSign search = new ServiceSign("SvrAccountManage.search");
        public static final ServiceSign unbindingWeChat = new ServiceSign("SvrAccountManage.unbindingWeChat");
        public static final ServiceSign unlock = new ServiceSign("SvrAccountManage.unlock");
    }

    /**
     * Three signs, append, delete and download; the same member names recur in many holders here,
     * so the holder class is what tells them apart.
     */
    public static class SvrAddressBook {
        public static final ServiceSign append = new ServiceSign("SvrAddressBook.append");
        public static final ServiceSign delete = new ServiceSign("SvrAddressBook.delete");
        public static final ServiceSign download = new ServiceSign("SvrAddressBook.download");
    }

    /**
     * Five signs; modify and modifyState are separate strings, so changing one leaves the other as
     * it is.
     */
    public static class SvrAnnouncementManage {
        public static final ServiceSign append = new ServiceSign("SvrAnnouncementManage.append");
        public static final ServiceSign download = new ServiceSign("SvrAnnouncementManage.download");
        public static final ServiceSign modify = new ServiceSign("SvrAnnouncementManage.modify");
        public static final ServiceSign modifyState = new ServiceSign("SvrAnnouncementManage.modifyState");
        public static final ServiceSign search = new ServiceSign("SvrAnnouncementManage.search");
    }

    /**
     * Three signs, append, download and modify; this holder has no search or delete sign.
     */
    public static class SvrAnswer {
        public static final ServiceSign append = new ServiceSign("SvrAnswer.append");
        public static final ServiceSign download = new ServiceSign("SvrAnswer.download");
        public static final ServiceSign modify = new ServiceSign("SvrAnswer.modify");
    }

    /**
     * Seven signs; appendAppLy is spelled with a capital L in the field and the string alike.
     */
    public static class SvrApplyLink {
        public static final ServiceSign agreeApplySup = new ServiceSign("SvrApplyLink.agreeApplySup");
        public static final ServiceSign appendAppLy = new ServiceSign("SvrApplyLink.appendAppLy");
        public static final ServiceSign cancelApplyToSup = new ServiceSign("SvrApplyLink.cancelApplyToSup");
        public static final ServiceSign createApplyToSup = new ServiceSign("SvrApplyLink.createApplyToSup");
        public static final ServiceSign getStatusFromCusToSup = new ServiceSign("SvrApplyLink.getStatusFromCusToSup");
        public static final ServiceSign searchLinkSup = new ServiceSign("SvrApplyLink.searchLinkSup");
        public static final ServiceSign updateFinal = new ServiceSign("SvrApplyLink.updateFinal");
    }

    /**
     * Three signs: downloadDetail, importExcel and savePopulation.
     */
    public static class SvrAreaInfo {
        public static final ServiceSign downloadDetail = new ServiceSign("SvrAreaInfo.downloadDetail");
        public static final ServiceSign importExcel = new ServiceSign("SvrAreaInfo.importExcel");
        public static final ServiceSign savePopulation = new ServiceSign("SvrAreaInfo.savePopulation");
    }

    /**
     * Six signs; countByStatus and copy also appear in other holders, each with that holder's own
     * prefix.
     */
    public static class SvrApplyUpdateServer {
        public static final ServiceSign append = new ServiceSign("SvrApplyUpdateServer.append");
        public static final ServiceSign copy = new ServiceSign("SvrApplyUpdateServer.copy");
        public static final ServiceSign countByStatus = new ServiceSign("SvrApplyUpdateServer.countByStatus");
        public static final ServiceSign download = new ServiceSign("SvrApplyUpdateServer.download");
        public static final ServiceSign modify = new ServiceSign("SvrApplyUpdateServer.modify");
        public static final ServiceSign search = new ServiceSign("SvrApplyUpdateServer.search");
    }

    /**
     * One sign, search, under the SvrBillSNew prefix.
     */
    public static class SvrBillSNew {
        public static final ServiceSign search = new ServiceSign("SvrBillSNew.search");
    }

    /**
     * One sign, calCashAccYM; SvrItemAccAmount and SvrObjAccAmount below hold the matching
     * calItemAccYM and calObjAccYM.
     */
    public static class SvrCashAccAmount {
        public static final ServiceSign calCashAccYM = new ServiceSign("SvrCashAccAmount.calCashAccYM");
    }

    /**
     * Four signs, including sort, which no other holder in this class declares.
     */
    public static class SvrCategoryCommon {
        public static final ServiceSign append = new ServiceSign("SvrCategoryCommon.append");
        public static final ServiceSign modify = new ServiceSign("SvrCategoryCommon.modify");
        public static final ServiceSign search = new ServiceSign("SvrCategoryCommon.search");
        public static final ServiceSign sort = new ServiceSign("SvrCategoryCommon.sort");
    }

    /**
     * Two signs, detail and search; SvrMenuOrder and SvrReportListManage also pair detail with
     * search.
     */
    public static class SvrCheckDraftTB {
        public static final ServiceSign detail = new ServiceSign("SvrCheckDraftTB.detail");
        public static final ServiceSign search = new ServiceSign("SvrCheckDraftTB.search");
    }

    /**
     * Four signs: append, delete, modify and search.
     */
    public static class SvrClientManage {
        public static final ServiceSign append = new ServiceSign("SvrClientManage.append");
        public static final ServiceSign delete = new ServiceSign("SvrClientManage.delete");
        public static final ServiceSign modify = new ServiceSign("SvrClientManage.modify");
        public static final ServiceSign search = new ServiceSign("SvrClientManage.search");
    }

    /**
     * Four signs whose member names match SvrCusExpenseReport one for one; only the prefix tells
     * the two sets of strings apart.
     */
    public static class SvrCorpExpenseReport {
        public static final ServiceSign getAddAmount = new ServiceSign("SvrCorpExpenseReport.getAddAmount");
        public static final ServiceSign getEndAmount = new ServiceSign("SvrCorpExpenseReport.getEndAmount");
        public static final ServiceSign getFinishAmount = new ServiceSign("SvrCorpExpenseReport.getFinishAmount");
        public static final ServiceSign search = new ServiceSign("SvrCorpExpenseReport.search");
    }

    /**
     * The same four member names as SvrCorpExpenseReport, here under the SvrCusExpenseReport
     * prefix.
     */
    public static class SvrCusExpenseReport {
        public static final ServiceSign getAddAmount = new ServiceSign("SvrCusExpenseReport.getAddAmount");
        public static final ServiceSign getEndAmount = new ServiceSign("SvrCusExpenseReport.getEndAmount");
        public static final ServiceSign getFinishAmount = new ServiceSign("SvrCusExpenseReport.getFinishAmount");
        public static final ServiceSign search = new ServiceSign("SvrCusExpenseReport.search");
    }

    /**
     * Three signs, download, modifyApplyStatus and search, in alphabetical order.
     */
    public static class SvrCusApply {
        public static final ServiceSign download = new ServiceSign("SvrCusApply.download");
        public static final ServiceSign modifyApplyStatus = new ServiceSign("SvrCusApply.modifyApplyStatus");
        public static final ServiceSign search = new ServiceSign("SvrCusApply.search");
    }

    /**
     * Seven signs; the last three start with a capital letter in both field and string, so
     * anything matching them by name must keep that case.
     */
    public static class SvrCustomerService {
        public static final ServiceSign delete = new ServiceSign("SvrCustomerService.delete");
        public static final ServiceSign download = new ServiceSign("SvrCustomerService.download");
        public static final ServiceSign modify = new ServiceSign("SvrCustomerService.modify");
        public static final ServiceSign search = new ServiceSign("SvrCustomerService.search");
        public static final ServiceSign SearchCurrentCusService = new ServiceSign("SvrCustomerService.SearchCurrentCusService");
        public static final ServiceSign StartCusService = new ServiceSign("SvrCustomerService.StartCusService");
        public static final ServiceSign StopCusService = new ServiceSign("SvrCustomerService.StopCusService");
    }

    /**
     * Three signs; syncToRW keeps its upper-case RW in the string.
     */
    public static class SvrDateBak {
        public static final ServiceSign allowSyncData = new ServiceSign("SvrDateBak.allowSyncData");
        public static final ServiceSign searchSyncData = new ServiceSign("SvrDateBak.searchSyncData");
        public static final ServiceSign syncToRW = new ServiceSign("SvrDateBak.syncToRW");
    }

    /**
     * Five signs; batchSave here and batchSave in SvrIssueDeveloperInfoBase are separate strings
     * because of their prefixes.
     */
    public static class SvrDocMenu {
        public static final ServiceSign append = new ServiceSign("SvrDocMenu.append");
        public static final ServiceSign batchSave = new ServiceSign("SvrDocMenu.batchSave");
        public static final ServiceSign download = new ServiceSign("SvrDocMenu.download");
        public static final ServiceSign modify = new ServiceSign("SvrDocMenu.modify");
        public static final ServiceSign search = new ServiceSign("SvrDocMenu.search");
    }

    /**
     * Three signs, append, download and modify; the search sign for DocWord is the one in
     * ApiDocWord, which has its own prefix.
     */
    public static class SvrDocWord {
        public static final ServiceSign append = new ServiceSign("SvrDocWord.append");
        public static final ServiceSign download = new ServiceSign("SvrDocWord.download");
        public static final ServiceSign modify = new ServiceSign("SvrDocWord.modify");
    }

    /**
     * Eight signs; download and modify each have a Body variant, while deleteBody is the only one
     * with no plain counterpart.
     */
    public static class SvrExpenseNew {
        public static final ServiceSign append = new ServiceSign("SvrExpenseNew.append");
        public static final ServiceSign deleteBody = new ServiceSign("SvrExpenseNew.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrExpenseNew.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrExpenseNew.downloadBody");
        public static final ServiceSign modify = new ServiceSign("SvrExpenseNew.modify");
        public static final ServiceSign modifyBody = new ServiceSign("SvrExpenseNew.modifyBody");
        public static final ServiceSign search = new ServiceSign("SvrExpenseNew.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrExpenseNew.updateStatus");
    }

    public static class SvrExpenseReceive {
        public static final ServiceSign search = new ServiceSign("SvrExpenseReceive.search");
    }

    /**
     * Three signs; payDetail also appears under TAppCharge with that class's prefix.
     */
    public static class SvrExpenseReport {
        public static final ServiceSign expenseDetail = new ServiceSign("SvrExpenseReport.expenseDetail");
        public static final ServiceSign payDetail = new ServiceSign("SvrExpenseReport.payDetail");
        public static final ServiceSign search = new ServiceSign("SvrExpenseReport.search");
    }

    /**
     * Two signs whose names differ only after getCountBy, in Dept versus Staff.
     */
    public static class SvrDevelopEfficiency {
        public static final ServiceSign getCountByDept = new ServiceSign("SvrDevelopEfficiency.getCountByDept");
        public static final ServiceSign getCountByStaff = new ServiceSign("SvrDevelopEfficiency.getCountByStaff");
    }

    /**
     * Five signs with mixed first letters: three start with a capital and two do not, and each
     * string keeps the case of its field.
     */
    public static class SvrDeviceVerify {
        public static final ServiceSign DeleteVerifyCode = new ServiceSign("SvrDeviceVerify.DeleteVerifyCode");
        public static final ServiceSign DownloadAccountVerify = new ServiceSign("SvrDeviceVerify.DownloadAccountVerify");
        public static final ServiceSign getAllAvailableVerifyCode = new ServiceSign("SvrDeviceVerify.getAllAvailableVerifyCode");
        public static final ServiceSign loadAllVerify = new ServiceSign("SvrDeviceVerify.loadAllVerify");
        public static final ServiceSign ModifyVerifyCodeUsed = new ServiceSign("SvrDeviceVerify.ModifyVerifyCodeUsed");
    }

    /**
     * Sixteen signs, second among the Svr holders only to SvrWorkflow; list is placed first, ahead
     * of an alphabetical run of the other fifteen.
     */
    public static class SvrIndustry {
        public static final ServiceSign list = new ServiceSign("SvrIndustry.list");
        public static final ServiceSign append = new ServiceSign("SvrIndustry.append");
        public static final ServiceSign delete = new ServiceSign("SvrIndustry.delete");
        public static final ServiceSign download = new ServiceSign("SvrIndustry.download");
        public static final ServiceSign downloadIndustrySystemOption = new ServiceSign("SvrIndustry.downloadIndustrySystemOption");
        public static final ServiceSign modify = new ServiceSign("SvrIndustry.modify");
        public static final ServiceSign modifyIndustrySystemOption = new ServiceSign("SvrIndustry.modifyIndustrySystemOption");
        public static final ServiceSign modifyIndustryUserOption = new ServiceSign("SvrIndustry.modifyIndustryUserOption");
        public static final ServiceSign modifyIt = new ServiceSign("SvrIndustry.modifyIt");
        public static final ServiceSign modifySystemOption = new ServiceSign("SvrIndustry.modifySystemOption");
        public static final ServiceSign search = new ServiceSign("SvrIndustry.search");
        public static final ServiceSign searchGroup = new ServiceSign("SvrIndustry.searchGroup");
        public static final ServiceSign searchIndustrySystemOption = new ServiceSign("SvrIndustry.searchIndustrySystemOption");
        public static final ServiceSign searchIndustryUserOption = new ServiceSign("SvrIndustry.searchIndustryUserOption");
        public static final ServiceSign searchMenu = new ServiceSign("SvrIndustry.searchMenu");
        public static final ServiceSign setMenus = new ServiceSign("SvrIndustry.setMenus");
    }

    public static class SvrExportMonitor {
        public static final ServiceSign search = new ServiceSign("SvrExportMonitor.search");
    }

    /**
     * Four signs; client and clients are one letter apart, so choose between them by the exact
     * field name.
     */
    public static class SvrInstall {
        public static final ServiceSign client = new ServiceSign("SvrInstall.client");
        public static final ServiceSign clients = new ServiceSign("SvrInstall.clients");
        public static final ServiceSign download = new ServiceSign("SvrInstall.download");
        public static final ServiceSign findAPP = new ServiceSign("SvrInstall.findAPP");
    }

    /**
     * A single execute sign; several SvrIssue report holders below also expose only execute.
     */
    public static class SvrIssueWeeklyReport {
        public static final ServiceSign execute = new ServiceSign("SvrIssueWeeklyReport.execute");
    }

    /**
     * One sign, calItemAccYM, following the cal...AccYM naming of the cash and obj holders.
     */
    public static class SvrItemAccAmount {
        public static final ServiceSign calItemAccYM = new ServiceSign("SvrItemAccAmount.calItemAccYM");
    }

    /**
     * Three signs: download, laterAnswer and search.
     */
    public static class SvrLaterResponse {
        public static final ServiceSign download = new ServiceSign("SvrLaterResponse.download");
        public static final ServiceSign laterAnswer = new ServiceSign("SvrLaterResponse.laterAnswer");
        public static final ServiceSign search = new ServiceSign("SvrLaterResponse.search");
    }

    /**
     * Fifteen signs, not sorted: the order restarts with applyCheckSet after searchTrackIssue.
     * download, downloadAllApply and downloadAuditor are three separate strings.
     */
    public static class SvrIssueApply {
        public static final ServiceSign append = new ServiceSign("SvrIssueApply.append");
        public static final ServiceSign countHeadByStatus = new ServiceSign("SvrIssueApply.countHeadByStatus");
        public static final ServiceSign download = new ServiceSign("SvrIssueApply.download");
        public static final ServiceSign downloadAllApply = new ServiceSign("SvrIssueApply.downloadAllApply");
        public static final ServiceSign modifyApply = new ServiceSign("SvrIssueApply.modifyApply");
        public static final ServiceSign searchTrackIssue = new ServiceSign("SvrIssueApply.searchTrackIssue");
        public static final ServiceSign applyCheckSet = new ServiceSign("SvrIssueApply.applyCheckSet");
        public static final ServiceSign audit = new ServiceSign("SvrIssueApply.audit");
        public static final ServiceSign cancelAuditor = new ServiceSign("SvrIssueApply.cancelAuditor");
        public static final ServiceSign downloadAuditor = new ServiceSign("SvrIssueApply.downloadAuditor");
        public static final ServiceSign modifyAuditor = new ServiceSign("SvrIssueApply.modifyAuditor");
        public static final ServiceSign search = new ServiceSign("SvrIssueApply.search");
        public static final ServiceSign searchApplyStatistical = new ServiceSign("SvrIssueApply.searchApplyStatistical");
        public static final ServiceSign searchMyAuditor = new ServiceSign("SvrIssueApply.searchMyAuditor");
        public static final ServiceSign trackIssue = new ServiceSign("SvrIssueApply.trackIssue");
    }

    /**
     * Four signs under the SvrIssueApplyAppend prefix; its append is a different string from
     * SvrIssueApply.append.
     */
    public static class SvrIssueApplyAppend {
        public static final ServiceSign append = new ServiceSign("SvrIssueApplyAppend.append");
        public static final ServiceSign download = new ServiceSign("SvrIssueApplyAppend.download");
        public static final ServiceSign modify = new ServiceSign("SvrIssueApplyAppend.modify");
        public static final ServiceSign search = new ServiceSign("SvrIssueApplyAppend.search");
    }

    public static class SvrIssueApplyBase {
        public static final ServiceSign search = new ServiceSign("SvrIssueApplyBase.search");
    }

    public static class SvrIssueApplyDetailLog {
        public static final ServiceSign search = new ServiceSign("SvrIssueApplyDetailLog.search");
    }

    /**
     * Only execute, the member name shared by the other single-sign report holders here.
     */
    public static class SvrIssueApplyProcessTraceReport {
        public static final ServiceSign execute = new ServiceSign("SvrIssueApplyProcessTraceReport.execute");
    }

    /**
     * One sign, download; the TotalLog holder below carries searchStatusLog.
     */
    public static class SvrIssueApplyTotalBase {
        public static final ServiceSign download = new ServiceSign("SvrIssueApplyTotalBase.download");
    }

    public static class SvrIssueApplyTotalLog {
        public static final ServiceSign searchStatusLog = new ServiceSign("SvrIssueApplyTotalLog.searchStatusLog");
    }

    /**
     * Three signs: append, delete and download.
     */
    public static class SvrIssueAttachment {
        public static final ServiceSign append = new ServiceSign("SvrIssueAttachment.append");
        public static final ServiceSign delete = new ServiceSign("SvrIssueAttachment.delete");
        public static final ServiceSign download = new ServiceSign("SvrIssueAttachment.download");
    }

    /**
     * Two signs, batchSave and search.
     */
    public static class SvrIssueDeveloperInfoBase {
        public static final ServiceSign batchSave = new ServiceSign("SvrIssueDeveloperInfoBase.batchSave");
        public static final ServiceSign search = new ServiceSign("SvrIssueDeveloperInfoBase.search");
    }

    /**
     * Only execute; the Detail, Panel and Rank holders share the SvrIssueDevelopEfficiency stem
     * but keep separate strings.
     */
    public static class SvrIssueDevelopEfficiencyDetail {
        public static final ServiceSign execute = new ServiceSign("SvrIssueDevelopEfficiencyDetail.execute");
    }

    /**
     * Only execute, under the SvrIssueDevelopEfficiencyPanel prefix.
     */
    public static class SvrIssueDevelopEfficiencyPanel {
        public static final ServiceSign execute = new ServiceSign("SvrIssueDevelopEfficiencyPanel.execute");
    }

    /**
     * Only execute, under the SvrIssueDevelopEfficiencyRank prefix.
     */
    public static class SvrIssueDevelopEfficiencyRank {
        public static final ServiceSign execute = new ServiceSign("SvrIssueDevelopEfficiencyRank.execute");
    }

    /**
     * Only execute, under the SvrIssueDeveloperTimeReport prefix, which uses Developer rather than
     * Develop.
     */
    public static class SvrIssueDeveloperTimeReport {
        public static final ServiceSign execute = new ServiceSign("SvrIssueDeveloperTimeReport.execute");
    }

    /**
     * Six signs, each beginning with search; searchNomal is spelled that way in both field and
     * string.
     */
    public static class SvrIssueInfo {
        public static final ServiceSign searchDelay = new ServiceSign("SvrIssueInfo.searchDelay");
        public static final ServiceSign searchIssueStatistical = new ServiceSign("SvrIssueInfo.searchIssueStatistical");
        public static final ServiceSign searchNomal = new ServiceSign("SvrIssueInfo.searchNomal");
        public static final ServiceSign searchSevenAdd = new ServiceSign("SvrIssueInfo.searchSevenAdd");
        public static final ServiceSign searchTotal = new ServiceSign("SvrIssueInfo.searchTotal");
        public static final ServiceSign searchUnfinish = new ServiceSign("SvrIssueInfo.searchUnfinish");
    }

    /**
     * Only execute, under the SvrIssueFlowStatusBatchSave prefix.
     */
    public static class SvrIssueFlowStatusBatchSave {
        public static final ServiceSign execute = new ServiceSign("SvrIssueFlowStatusBatchSave.execute");
    }

    /**
     * Three signs; searchByIssue is the only search form here.
     */
    public static class SvrIssueMine {
        public static final ServiceSign download = new ServiceSign("SvrIssueMine.download");
        public static final ServiceSign modify = new ServiceSign("SvrIssueMine.modify");
        public static final ServiceSign searchByIssue = new ServiceSign("SvrIssueMine.searchByIssue");
    }

    /**
     * Five signs; modifyCustomStatus sits beside the plain modify as a separate string.
     */
    public static class SvrIssueProject {
        public static final ServiceSign append = new ServiceSign("SvrIssueProject.append");
        public static final ServiceSign download = new ServiceSign("SvrIssueProject.download");
        public static final ServiceSign modify = new ServiceSign("SvrIssueProject.modify");
        public static final ServiceSign modifyCustomStatus = new ServiceSign("SvrIssueProject.modifyCustomStatus");
        public static final ServiceSign search = new ServiceSign("SvrIssueProject.search");
    }

    /**
     * Two signs, sendVerifyCode and update; SvrModifyPassword also has an update, under its own
     * prefix.
     */
    public static class SvrForgetPassword {
        public static final ServiceSign sendVerifyCode = new ServiceSign("SvrForgetPassword.sendVerifyCode");
        public static final ServiceSign update = new ServiceSign("SvrForgetPassword.update");
    }

    /**
     * Two signs: detail and search.
     */
    public static class SvrMenuOrder {
        public static final ServiceSign detail = new ServiceSign("SvrMenuOrder.detail");
        public static final ServiceSign search = new ServiceSign("SvrMenuOrder.search");
    }

    /**
     * Three signs: append, modify and search.
     */
    public static class SvrMenusProcApply {
        public static final ServiceSign append = new ServiceSign("SvrMenusProcApply.append");
        public static final ServiceSign modify = new ServiceSign("SvrMenusProcApply.modify");
        public static final ServiceSign search = new ServiceSign("SvrMenusProcApply.search");
    }

    /**
     * Four signs; list and search are separate strings, as they are in SvrTimeoutManage.
     */
    public static class SvrMenusSpecial {
        public static final ServiceSign append = new ServiceSign("SvrMenusSpecial.append");
        public static final ServiceSign delete = new ServiceSign("SvrMenusSpecial.delete");
        public static final ServiceSign list = new ServiceSign("SvrMenusSpecial.list");
        public static final ServiceSign search = new ServiceSign("SvrMenusSpecial.search");
    }

    /**
     * Three signs; adminModify is the only modify form here.
     */
    public static class SvrLinkShop {
        public static final ServiceSign adminModify = new ServiceSign("SvrLinkShop.adminModify");
        public static final ServiceSign download = new ServiceSign("SvrLinkShop.download");
        public static final ServiceSign search = new ServiceSign("SvrLinkShop.search");
    }

    /**
     * One sign, update, distinct from SvrForgetPassword.update through its prefix.
     */
    public static class SvrModifyPassword {
        public static final ServiceSign update = new ServiceSign("SvrModifyPassword.update");
    }

    /**
     * Five signs: append, delete, download, modify and search.
     */
    public static class SvrModuleLink {
        public static final ServiceSign append = new ServiceSign("SvrModuleLink.append");
        public static final ServiceSign delete = new ServiceSign("SvrModuleLink.delete");
        public static final ServiceSign download = new ServiceSign("SvrModuleLink.download");
        public static final ServiceSign modify = new ServiceSign("SvrModuleLink.modify");
        public static final ServiceSign search = new ServiceSign("SvrModuleLink.search");
    }

    /**
     * Two signs: search and transfer.
     */
    public static class SvrMoneyReview {
        public static final ServiceSign search = new ServiceSign("SvrMoneyReview.search");
        public static final ServiceSign transfer = new ServiceSign("SvrMoneyReview.transfer");
    }

    /**
     * Four signs, append, delete, download and modify, with no search.
     */
    public static class SvrMyPrinterInfo {
        public static final ServiceSign append = new ServiceSign("SvrMyPrinterInfo.append");
        public static final ServiceSign delete = new ServiceSign("SvrMyPrinterInfo.delete");
        public static final ServiceSign download = new ServiceSign("SvrMyPrinterInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrMyPrinterInfo.modify");
    }

    /**
     * One sign, calObjAccYM.
     */
    public static class SvrObjAccAmount {
        public static final ServiceSign calObjAccYM = new ServiceSign("SvrObjAccAmount.calObjAccYM");
    }

    /**
     * Four signs: append, delete, modify and search.
     */
    public static class SvrCustomFunction {
        public static final ServiceSign append = new ServiceSign("SvrCustomFunction.append");
        public static final ServiceSign delete = new ServiceSign("SvrCustomFunction.delete");
        public static final ServiceSign modify = new ServiceSign("SvrCustomFunction.modify");
        public static final ServiceSign search = new ServiceSign("SvrCustomFunction.search");
    }

    /**
     * Four signs whose names all start with a capital, unlike the lower-case append and modify of
     * most holders; the strings keep that case.
     */
    public static class SvrPartClass {
        public static final ServiceSign Append = new ServiceSign("SvrPartClass.Append");
        public static final ServiceSign GetIndustryList = new ServiceSign("SvrPartClass.GetIndustryList");
        public static final ServiceSign Modify = new ServiceSign("SvrPartClass.Modify");
        public static final ServiceSign SearchClass1 = new ServiceSign("SvrPartClass.SearchClass1");
    }

    /**
     * Four signs; scanCodeNoJudgment is kept whole in the string.
     */
    public static class SvrQRCode {
        public static final ServiceSign create = new ServiceSign("SvrQRCode.create");
        public static final ServiceSign download = new ServiceSign("SvrQRCode.download");
        public static final ServiceSign scanCodeNoJudgment = new ServiceSign("SvrQRCode.scanCodeNoJudgment");
        public static final ServiceSign search = new ServiceSign("SvrQRCode.search");
    }

    public static class SvrQuartzMonitor {
        public static final ServiceSign search = new ServiceSign("SvrQuartzMonitor.search");
    }

    /**
     * Two signs, append and modify; SvrAnswer above declares the same two member names under its
     * own prefix.
     */
    public static class SvrQuestion {
        public static final ServiceSign append = new ServiceSign("SvrQuestion.append");
        public static final ServiceSign modify = new ServiceSign("SvrQuestion.modify");
    }

    /**
     * Four signs: detail, download, modify and search.
     */
    public static class SvrReportListManage {
        public static final ServiceSign detail = new ServiceSign("SvrReportListManage.detail");
        public static final ServiceSign download = new ServiceSign("SvrReportListManage.download");
        public static final ServiceSign modify = new ServiceSign("SvrReportListManage.modify");
        public static final ServiceSign search = new ServiceSign("SvrReportListManage.search");
    }

    /**
     * Six signs; batchSelect and selectMenu are separate strings.
     */
    public static class SvrRoleMenu {
        public static final ServiceSign batchSelect = new ServiceSign("SvrRoleMenu.batchSelect");
        public static final ServiceSign download = new ServiceSign("SvrRoleMenu.download");
        public static final ServiceSign getModules = new ServiceSign("SvrRoleMenu.getModules");
        public static final ServiceSign modify = new ServiceSign("SvrRoleMenu.modify");
        public static final ServiceSign search = new ServiceSign("SvrRoleMenu.search");
        public static final ServiceSign selectMenu = new ServiceSign("SvrRoleMenu.selectMenu");
    }

    /**
     * One sign, buildReportData.
     */
    public static class SvrRemotePrint {
        public static final ServiceSign buildReportData = new ServiceSign("SvrRemotePrint.buildReportData");
    }

    /**
     * Three signs; searchWithSameProc is also declared under SvrUserMenuRefusal, with that prefix.
     */
    public static class SvrRoleMenuBlacklist {
        public static final ServiceSign modify = new ServiceSign("SvrRoleMenuBlacklist.modify");
        public static final ServiceSign save = new ServiceSign("SvrRoleMenuBlacklist.save");
        public static final ServiceSign searchWithSameProc = new ServiceSign("SvrRoleMenuBlacklist.searchWithSameProc");
    }

    /**
     * Only execute, under the SvrServiceBatchSave prefix.
     */
    public static class SvrServiceBatchSave {
        public static final ServiceSign execute = new ServiceSign("SvrServiceBatchSave.execute");
    }

    public static class SvrSearchMenu {
        public static final ServiceSign search = new ServiceSign("SvrSearchMenu.search");
    }

    /**
     * One sign, getMachineData.
     */
    public static class SvrSendPrint {
        public static final ServiceSign getMachineData = new ServiceSign("SvrSendPrint.getMachineData");
    }

    /**
     * Five signs, append, delete, download, modify and search, the same member names as
     * SvrModuleLink.
     */
    public static class SvrSoftwareUpdateManage {
        public static final ServiceSign append = new ServiceSign("SvrSoftwareUpdateManage.append");
        public static final ServiceSign delete = new ServiceSign("SvrSoftwareUpdateManage.delete");
        public static final ServiceSign download = new ServiceSign("SvrSoftwareUpdateManage.download");
        public static final ServiceSign modify = new ServiceSign("SvrSoftwareUpdateManage.modify");
        public static final ServiceSign search = new ServiceSign("SvrSoftwareUpdateManage.search");
    }

    /**
     * Six signs; batchModify and modify are separate strings, as are countByStatus and search.
     */
    public static class SvrSqlScript {
        public static final ServiceSign append = new ServiceSign("SvrSqlScript.append");
        public static final ServiceSign batchModify = new ServiceSign("SvrSqlScript.batchModify");
        public static final ServiceSign countByStatus = new ServiceSign("SvrSqlScript.countByStatus");
        public static final ServiceSign download = new ServiceSign("SvrSqlScript.download");
        public static final ServiceSign modify = new ServiceSign("SvrSqlScript.modify");
        public static final ServiceSign search = new ServiceSign("SvrSqlScript.search");
    }

    /**
     * Three signs, download, modify and search; Sqlmq keeps its lower-case mq in the string.
     */
    public static class SvrSqlmqInfo {
        public static final ServiceSign download = new ServiceSign("SvrSqlmqInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrSqlmqInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrSqlmqInfo.search");
    }

    /**
     * Two signs: modify and search.
     */
    public static class SvrModuleManual {
        public static final ServiceSign modify = new ServiceSign("SvrModuleManual.modify");
        public static final ServiceSign search = new ServiceSign("SvrModuleManual.search");
    }

    /**
     * Four signs: append, confirmDelete, invalid and search.
     */
    public static class SvrSystemDataDelete {
        public static final ServiceSign append = new ServiceSign("SvrSystemDataDelete.append");
        public static final ServiceSign confirmDelete = new ServiceSign("SvrSystemDataDelete.confirmDelete");
        public static final ServiceSign invalid = new ServiceSign("SvrSystemDataDelete.invalid");
        public static final ServiceSign search = new ServiceSign("SvrSystemDataDelete.search");
    }

    public static class SvrFaq {
        public static final ServiceSign search = new ServiceSign("SvrFaq.search");
    }

    /**
     * Two signs: modify and search.
     */
    public static class SvrSalaryFuncColDefine {
        public static final ServiceSign modify = new ServiceSign("SvrSalaryFuncColDefine.modify");
        public static final ServiceSign search = new ServiceSign("SvrSalaryFuncColDefine.search");
    }

    /**
     * Four signs; three end in RoleOftenMenu, and the fourth is resetRoleMenu.
     */
    public static class SvrSystemMenu {
        public static final ServiceSign appendRoleOftenMenu = new ServiceSign("SvrSystemMenu.appendRoleOftenMenu");
        public static final ServiceSign modifyRoleOftenMenu = new ServiceSign("SvrSystemMenu.modifyRoleOftenMenu");
        public static final ServiceSign resetRoleMenu = new ServiceSign("SvrSystemMenu.resetRoleMenu");
        public static final ServiceSign searchRoleOftenMenu = new ServiceSign("SvrSystemMenu.searchRoleOftenMenu");
    }

    /**
     * Six signs; modifyOptionIndustry and searchOptionIndustry sit beside the plain modify and
     * search.
     */
    public static class SvrSystemOption {
        public static final ServiceSign append = new ServiceSign("SvrSystemOption.append");
        public static final ServiceSign download = new ServiceSign("SvrSystemOption.download");
        public static final ServiceSign modify = new ServiceSign("SvrSystemOption.modify");
        public static final ServiceSign modifyOptionIndustry = new ServiceSign("SvrSystemOption.modifyOptionIndustry");
        public static final ServiceSign search = new ServiceSign("SvrSystemOption.search");
        public static final ServiceSign searchOptionIndustry = new ServiceSign("SvrSystemOption.searchOptionIndustry");
    }

    /**
     * Five signs: delete, getExistTable, getFields, search and selectImport.
     */
    public static class SvrSystemCustomField {
        public static final ServiceSign delete = new ServiceSign("SvrSystemCustomField.delete");
        public static final ServiceSign getExistTable = new ServiceSign("SvrSystemCustomField.getExistTable");
        public static final ServiceSign getFields = new ServiceSign("SvrSystemCustomField.getFields");
        public static final ServiceSign search = new ServiceSign("SvrSystemCustomField.search");
        public static final ServiceSign selectImport = new ServiceSign("SvrSystemCustomField.selectImport");
    }

    /**
     * Three signs, each starting with search.
     */
    public static class SvrTaskRealTime {
        public static final ServiceSign search = new ServiceSign("SvrTaskRealTime.search");
        public static final ServiceSign searchCount = new ServiceSign("SvrTaskRealTime.searchCount");
        public static final ServiceSign searchDailyProgress = new ServiceSign("SvrTaskRealTime.searchDailyProgress");
    }

    /**
     * Two signs: modify and search.
     */
    public static class SvrTestPlanExecBase {
        public static final ServiceSign modify = new ServiceSign("SvrTestPlanExecBase.modify");
        public static final ServiceSign search = new ServiceSign("SvrTestPlanExecBase.search");
    }

    /**
     * Seven signs; getIt and modifyIt sit beside the plain download and modify.
     */
    public static class SvrTestPlanInfoBase {
        public static final ServiceSign append = new ServiceSign("SvrTestPlanInfoBase.append");
        public static final ServiceSign delete = new ServiceSign("SvrTestPlanInfoBase.delete");
        public static final ServiceSign download = new ServiceSign("SvrTestPlanInfoBase.download");
        public static final ServiceSign getIt = new ServiceSign("SvrTestPlanInfoBase.getIt");
        public static final ServiceSign modify = new ServiceSign("SvrTestPlanInfoBase.modify");
        public static final ServiceSign modifyIt = new ServiceSign("SvrTestPlanInfoBase.modifyIt");
        public static final ServiceSign search = new ServiceSign("SvrTestPlanInfoBase.search");
    }

    /**
     * Five signs, including copy, which SvrApplyUpdateServer also declares under its own prefix.
     */
    public static class SvrTestProgramBase {
        public static final ServiceSign append = new ServiceSign("SvrTestProgramBase.append");
        public static final ServiceSign copy = new ServiceSign("SvrTestProgramBase.copy");
        public static final ServiceSign download = new ServiceSign("SvrTestProgramBase.download");
        public static final ServiceSign modify = new ServiceSign("SvrTestProgramBase.modify");
        public static final ServiceSign search = new ServiceSign("SvrTestProgramBase.search");
    }

    /**
     * Three signs: append, search and stop.
     */
    public static class SvrTestProgramExecBase {
        public static final ServiceSign append = new ServiceSign("SvrTestProgramExecBase.append");
        public static final ServiceSign search = new ServiceSign("SvrTestProgramExecBase.search");
        public static final ServiceSign stop = new ServiceSign("SvrTestProgramExecBase.stop");
    }

    /**
     * Eight signs; list, search and summary are three separate strings, as are serviceCount and
     * serviceCountDetail.
     */
    public static class SvrTimeoutManage {
        public static final ServiceSign delete = new ServiceSign("SvrTimeoutManage.delete");
        public static final ServiceSign list = new ServiceSign("SvrTimeoutManage.list");
        public static final ServiceSign monitoring = new ServiceSign("SvrTimeoutManage.monitoring");
        public static final ServiceSign search = new ServiceSign("SvrTimeoutManage.search");
        public static final ServiceSign searchUrlError = new ServiceSign("SvrTimeoutManage.searchUrlError");
        public static final ServiceSign serviceCount = new ServiceSign("SvrTimeoutManage.serviceCount");
        public static final ServiceSign serviceCountDetail = new ServiceSign("SvrTimeoutManage.serviceCountDetail");
        public static final ServiceSign summary = new ServiceSign("SvrTimeoutManage.summary");
    }

    /**
     * Three signs; userList also appears under TAppUserInfo, with that prefix.
     */
    public static class SvrUserInfoManage {
        public static final ServiceSign download = new ServiceSign("SvrUserInfoManage.download");
        public static final ServiceSign modify = new ServiceSign("SvrUserInfoManage.modify");
        public static final ServiceSign userList = new ServiceSign("SvrUserInfoManage.userList");
    }

    /**
     * One sign, save.
     */
    public static class SvrUserInfoOpenAuthBase {
        public static final ServiceSign save = new ServiceSign("SvrUserInfoOpenAuthBase.save");
    }

    /**
     * One sign, getToken.
     */
    public static class SvrUserLogin {
        public static final ServiceSign getToken = new ServiceSign("SvrUserLogin.getToken");
    }

    /**
     * One sign, getLoginTime, under the SvrUserLogout prefix.
     */
    public static class SvrUserLogout {
        public static final ServiceSign getLoginTime = new ServiceSign("SvrUserLogout.getLoginTime");
    }

    /**
     * Three signs; Search starts with a capital while the other two do not, and the string keeps
     * that case.
     */
    public static class SvrUserLogs {
        public static final ServiceSign Search = new ServiceSign("SvrUserLogs.Search");
        public static final ServiceSign searchUserMenuLogs = new ServiceSign("SvrUserLogs.searchUserMenuLogs");
        public static final ServiceSign searchUserMenuLogsDetail = new ServiceSign("SvrUserLogs.searchUserMenuLogsDetail");
    }

    /**
     * One sign, searchAllMC.
     */
    public static class SvrSysMenuConsole {
        public static final ServiceSign searchAllMC = new ServiceSign("SvrSysMenuConsole.searchAllMC");
    }

    /**
     * Seven signs; clearUserMenu, clearUserMenuAll, clearUserModule and clearUserModuleAll are
     * four distinct strings, differing only in Menu versus Module and the All suffix.
     */
    public static class SvrUserMenuConsole {
        public static final ServiceSign append = new ServiceSign("SvrUserMenuConsole.append");
        public static final ServiceSign clearUserMenu = new ServiceSign("SvrUserMenuConsole.clearUserMenu");
        public static final ServiceSign clearUserMenuAll = new ServiceSign("SvrUserMenuConsole.clearUserMenuAll");
        public static final ServiceSign clearUserModule = new ServiceSign("SvrUserMenuConsole.clearUserModule");
        public static final ServiceSign clearUserModuleAll = new ServiceSign("SvrUserMenuConsole.clearUserModuleAll");
        public static final ServiceSign saveUserMenuHobby = new ServiceSign("SvrUserMenuConsole.saveUserMenuHobby");
        public static final ServiceSign searchUserMenuHobby = new ServiceSign("SvrUserMenuConsole.searchUserMenuHobby");
    }

    /**
     * Four signs: save and three search variants.
     */
    public static class SvrUserMenuRefusal {
        public static final ServiceSign save = new ServiceSign("SvrUserMenuRefusal.save");
        public static final ServiceSign search = new ServiceSign("SvrUserMenuRefusal.search");
        public static final ServiceSign searchUserRoleProc = new ServiceSign("SvrUserMenuRefusal.searchUserRoleProc");
        public static final ServiceSign searchWithSameProc = new ServiceSign("SvrUserMenuRefusal.searchWithSameProc");
    }

    /**
     * Four signs with mixed case: DownloadOptions and SaveUserOptions are capitalized, while
     * getOptionValue and saveUserDefPage are not. TAppVineOptions also has a getOptionValue, under
     * its own prefix.
     */
    public static class SvrUserOption {
        public static final ServiceSign DownloadOptions = new ServiceSign("SvrUserOption.DownloadOptions");
        public static final ServiceSign getOptionValue = new ServiceSign("SvrUserOption.getOptionValue");
        public static final ServiceSign saveUserDefPage = new ServiceSign("SvrUserOption.saveUserDefPage");
        public static final ServiceSign SaveUserOptions = new ServiceSign("SvrUserOption.SaveUserOptions");
    }

    /**
     * Two signs; searchAll recurs under SvrUserRolesCorp, with that prefix.
     */
    public static class SvrUserRoleManage {
        public static final ServiceSign modifyIt = new ServiceSign("SvrUserRoleManage.modifyIt");
        public static final ServiceSign searchAll = new ServiceSign("SvrUserRoleManage.searchAll");
    }

    /**
     * Only execute, under the SvrUserRolesCopy prefix.
     */
    public static class SvrUserRolesCopy {
        public static final ServiceSign execute = new ServiceSign("SvrUserRolesCopy.execute");
    }

    /** append、modify、search 为 system 包中同名的角色服务（SvrUserRolesAppend 等） */
    public static class SvrUserRolesCorp {
        /**
         * Ten signs; seven use the SvrUserRolesCorp. prefix, while append, modify and search are
         * bare strings with no dot and no member part.
         */
        public static final ServiceSign agreeRoleMenu = new ServiceSign("SvrUserRolesCorp.agreeRoleMenu");
        public static final ServiceSign append = new ServiceSign("SvrUserRolesAppend");
        public static final ServiceSign appendRoleMenu = new ServiceSign("SvrUserRolesCorp.appendRoleMenu");
        public static final ServiceSign getMaxCode = new ServiceSign("SvrUserRolesCorp.getMaxCode");
        public static final ServiceSign getRoleMenus = new ServiceSign("SvrUserRolesCorp.getRoleMenus");
        public static final ServiceSign getSystemUserRolesList = new ServiceSign("SvrUserRolesCorp.getSystemUserRolesList");
        public static final ServiceSign modify = new ServiceSign("SvrUserRolesModify");
        public static final ServiceSign resetDefault = new ServiceSign("SvrUserRolesCorp.resetDefault");
        public static final ServiceSign search = new ServiceSign("SvrUserRolesSearch");
        public static final ServiceSign searchAll = new ServiceSign("SvrUserRolesCorp.searchAll");
    }

    /**
     * Nineteen signs, the most of any Svr holder here. Download, Modify and Search begin with a
     * capital, and delectScheme is spelled that way in both places. The last six contain
     * DeptPosition or DeptPosi.
     */
    public static class SvrWorkflow {
        public static final ServiceSign Download = new ServiceSign("SvrWorkflow.Download");
        public static final ServiceSign DownloadFlowUser = new ServiceSign("SvrWorkflow.DownloadFlowUser");
        public static final ServiceSign Modify = new ServiceSign("SvrWorkflow.Modify");
        public static final ServiceSign Search = new ServiceSign("SvrWorkflow.Search");
        public static final ServiceSign appendFlowUser = new ServiceSign("SvrWorkflow.appendFlowUser");
        public static final ServiceSign appendScheme = new ServiceSign("SvrWorkflow.appendScheme");
        public static final ServiceSign delectScheme = new ServiceSign("SvrWorkflow.delectScheme");
        public static final ServiceSign deleteFlowUser = new ServiceSign("SvrWorkflow.deleteFlowUser");
        public static final ServiceSign downloadScheme = new ServiceSign("SvrWorkflow.downloadScheme");
        public static final ServiceSign getProxyUser = new ServiceSign("SvrWorkflow.getProxyUser");
        public static final ServiceSign modifyFlowUser = new ServiceSign("SvrWorkflow.modifyFlowUser");
        public static final ServiceSign modifyScheme = new ServiceSign("SvrWorkflow.modifyScheme");
        public static final ServiceSign searchFlowUsers = new ServiceSign("SvrWorkflow.searchFlowUsers");
        public static final ServiceSign appendUserDeptPosition = new ServiceSign("SvrWorkflow.appendUserDeptPosition");
        public static final ServiceSign downloadUserDeptPosition = new ServiceSign("SvrWorkflow.downloadUserDeptPosition");
        public static final ServiceSign modifyUserDeptPosition = new ServiceSign("SvrWorkflow.modifyUserDeptPosition");
        public static final ServiceSign searchDeptPosition = new ServiceSign("SvrWorkflow.searchDeptPosition");
        public static final ServiceSign searchUserDeptPosition = new ServiceSign("SvrWorkflow.searchUserDeptPosition");
        public static final ServiceSign updateDeptPosiStatus = new ServiceSign("SvrWorkflow.updateDeptPosiStatus");
    }

    /**
     * One sign, append.
     */
    public static class SvrUserQueryWord {
        public static final ServiceSign append = new ServiceSign("SvrUserQueryWord.append");
    }

    /**
     * Four signs: append, download, modify and search.
     */
    public static class SvrWorkReportMine {
        public static final ServiceSign append = new ServiceSign("SvrWorkReportMine.append");
        public static final ServiceSign download = new ServiceSign("SvrWorkReportMine.download");
        public static final ServiceSign modify = new ServiceSign("SvrWorkReportMine.modify");
        public static final ServiceSign search = new ServiceSign("SvrWorkReportMine.search");
    }

    /**
     * One sign, download, under a TAdmin prefix rather than TApp.
     */
    public static class TAdminLinkCard {
        public static final ServiceSign download = new ServiceSign("TAdminLinkCard.download");
    }

    /**
     * One sign, calAccYM.
     */
    public static class TAppAccAmount {
        public static final ServiceSign calAccYM = new ServiceSign("TAppAccAmount.calAccYM");
    }

    /**
     * Thirty-three signs, the largest holder in this class, in case-insensitive alphabetical
     * order. Upper- and lower-case first letters mix, as with Append beside accountAdjustment, and
     * each string keeps its case.
     */
    public static class TAppCharge {
        public static final ServiceSign accountAdjustment = new ServiceSign("TAppCharge.accountAdjustment");
        public static final ServiceSign Append = new ServiceSign("TAppCharge.Append");
        public static final ServiceSign ChargesAppend = new ServiceSign("TAppCharge.ChargesAppend");
        public static final ServiceSign ChargesDelete = new ServiceSign("TAppCharge.ChargesDelete");
        public static final ServiceSign clientBill = new ServiceSign("TAppCharge.clientBill");
        public static final ServiceSign clientBillDetailE = new ServiceSign("TAppCharge.clientBillDetailE");
        public static final ServiceSign clientBillDetailP = new ServiceSign("TAppCharge.clientBillDetailP");
        public static final ServiceSign Delete = new ServiceSign("TAppCharge.Delete");
        public static final ServiceSign ExaminePay = new ServiceSign("TAppCharge.ExaminePay");
        public static final ServiceSign ExpenseAppend = new ServiceSign("TAppCharge.ExpenseAppend");
        public static final ServiceSign ExpenseCancel = new ServiceSign("TAppCharge.ExpenseCancel");
        public static final ServiceSign ExpenseDelete = new ServiceSign("TAppCharge.ExpenseDelete");
        public static final ServiceSign ExpenseExamine = new ServiceSign("TAppCharge.ExpenseExamine");
        public static final ServiceSign ExpenseModify = new ServiceSign("TAppCharge.ExpenseModify");
        public static final ServiceSign ExpenseSearch = new ServiceSign("TAppCharge.ExpenseSearch");
        public static final ServiceSign getChargeList = new ServiceSign("TAppCharge.getChargeList");
        public static final ServiceSign getOrderMenu = new ServiceSign("TAppCharge.getOrderMenu");
        public static final ServiceSign getOurInfoStatus = new ServiceSign("TAppCharge.getOurInfoStatus");
        public static final ServiceSign Maintain = new ServiceSign("TAppCharge.Maintain");
        public static final ServiceSign Modify = new ServiceSign("TAppCharge.Modify");
        public static final ServiceSign PayCancel = new ServiceSign("TAppCharge.PayCancel");
        public static final ServiceSign payDetail = new ServiceSign("TAppCharge.payDetail");
        public static final ServiceSign PaymentList = new ServiceSign("TAppCharge.PaymentList");
        public static final ServiceSign PaymentSearch = new ServiceSign("TAppCharge.PaymentSearch");
        public static final ServiceSign QueryCharge = new ServiceSign("TAppCharge.QueryCharge");
        public static final ServiceSign SearchPay = new ServiceSign("TAppCharge.SearchPay");
        public static final ServiceSign serviceBill = new ServiceSign("TAppCharge.serviceBill");
        public static final ServiceSign serviceBillDetailE = new ServiceSign("TAppCharge.serviceBillDetailE");
        public static final ServiceSign serviceBillDetailP = new ServiceSign("TAppCharge.serviceBillDetailP");
        public static final ServiceSign Standard = new ServiceSign("TAppCharge.Standard");
        public static final ServiceSign Standard2 = new ServiceSign("TAppCharge.Standard2");
        public static final ServiceSign updataRemark = new ServiceSign("TAppCharge.updataRemark");
        public static final ServiceSign urgePayment = new ServiceSign("TAppCharge.urgePayment");
    }

    /**
     * One sign, calCusCreditLimit.
     */
    public static class TAppCreditLine {
        public static final ServiceSign calCusCreditLimit = new ServiceSign("TAppCreditLine.calCusCreditLimit");
    }

    /**
     * Six signs; Download and Search are capitalized, and userLoginSearchv2 and userloginDetailv2
     * differ in the case of the l in login.
     */
    public static class TAppCurrentUser {
        public static final ServiceSign Download = new ServiceSign("TAppCurrentUser.Download");
        public static final ServiceSign get_UserLogin_Count = new ServiceSign("TAppCurrentUser.get_UserLogin_Count");
        public static final ServiceSign refreshToken = new ServiceSign("TAppCurrentUser.refreshToken");
        public static final ServiceSign userLoginSearchv2 = new ServiceSign("TAppCurrentUser.userLoginSearchv2");
        public static final ServiceSign userloginDetailv2 = new ServiceSign("TAppCurrentUser.userloginDetailv2");
        public static final ServiceSign Search = new ServiceSign("TAppCurrentUser.Search");
    }

    /**
     * Two signs, both capitalized: GetCurrentUser and KillSession.
     */
    public static class TAppHeartbeat {
        public static final ServiceSign GetCurrentUser = new ServiceSign("TAppHeartbeat.GetCurrentUser");
        public static final ServiceSign KillSession = new ServiceSign("TAppHeartbeat.KillSession");
    }

    /**
     * Four signs; Delete, Download and Modify are capitalized, but batchAppend is not.
     */
    public static class TAppLinkCard {
        public static final ServiceSign Delete = new ServiceSign("TAppLinkCard.Delete");
        public static final ServiceSign Download = new ServiceSign("TAppLinkCard.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppLinkCard.Modify");
        public static final ServiceSign batchAppend = new ServiceSign("TAppLinkCard.batchAppend");
    }

    /**
     * Six signs; update_state keeps its underscore in the string.
     */
    public static class TAppMessage {
        public static final ServiceSign download = new ServiceSign("TAppMessage.download");
        public static final ServiceSign finish = new ServiceSign("TAppMessage.finish");
        public static final ServiceSign getNewest = new ServiceSign("TAppMessage.getNewest");
        public static final ServiceSign readAll = new ServiceSign("TAppMessage.readAll");
        public static final ServiceSign search = new ServiceSign("TAppMessage.search");
        public static final ServiceSign update_state = new ServiceSign("TAppMessage.update_state");
    }

    /**
     * Four signs; order and unorder are separate strings.
     */
    public static class TAppOrderMenu {
        public static final ServiceSign getMenuList = new ServiceSign("TAppOrderMenu.getMenuList");
        public static final ServiceSign getModules = new ServiceSign("TAppOrderMenu.getModules");
        public static final ServiceSign order = new ServiceSign("TAppOrderMenu.order");
        public static final ServiceSign unorder = new ServiceSign("TAppOrderMenu.unorder");
    }

    /**
     * Twenty signs, not sorted. Append and Modify are capitalized beside modifyOurInfo, delete and
     * download, and four ERPToken signs cover append, delete, download and modify.
     */
    public static class TAppOurInfo {
        public static final ServiceSign Append = new ServiceSign("TAppOurInfo.Append");
        public static final ServiceSign DisableOurCode = new ServiceSign("TAppOurInfo.DisableOurCode");
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppOurInfo.DownloadSingle");
        public static final ServiceSign getBookReadme = new ServiceSign("TAppOurInfo.getBookReadme");
        public static final ServiceSign setCategory = new ServiceSign("TAppOurInfo.setCategory");
        public static final ServiceSign updateBookReadme = new ServiceSign("TAppOurInfo.updateBookReadme");
        public static final ServiceSign appendERPToken = new ServiceSign("TAppOurInfo.appendERPToken");
        public static final ServiceSign deleteERPToken = new ServiceSign("TAppOurInfo.deleteERPToken");
        public static final ServiceSign downloadERPToken = new ServiceSign("TAppOurInfo.downloadERPToken");
        public static final ServiceSign modifyERPToken = new ServiceSign("TAppOurInfo.modifyERPToken");
        public static final ServiceSign Modify = new ServiceSign("TAppOurInfo.Modify");
        public static final ServiceSign batchStop = new ServiceSign("TAppOurInfo.batchStop");
        public static final ServiceSign delete = new ServiceSign("TAppOurInfo.delete");
        public static final ServiceSign download = new ServiceSign("TAppOurInfo.download");
        public static final ServiceSign getResource = new ServiceSign("TAppOurInfo.getResource");
        public static final ServiceSign modifyOurInfo = new ServiceSign("TAppOurInfo.modifyOurInfo");
        public static final ServiceSign longUnused = new ServiceSign("TAppOurInfo.longUnused");
        public static final ServiceSign longUnusedDetail = new ServiceSign("TAppOurInfo.longUnusedDetail");
        public static final ServiceSign search = new ServiceSign("TAppOurInfo.search");
        public static final ServiceSign searchStopCorp = new ServiceSign("TAppOurInfo.searchStopCorp");
    }

    /**
     * Two signs: getParamDetail and search.
     */
    public static class TAppParameterAcc {
        public static final ServiceSign getParamDetail = new ServiceSign("TAppParameterAcc.getParamDetail");
        public static final ServiceSign search = new ServiceSign("TAppParameterAcc.search");
    }

    /**
     * Nine signs; batchAppend and batchModify sit beside the plain append and modify, and
     * sysProcChange is separate from searchSysProcChangeLog.
     */
    public static class TAppSysProc {
        public static final ServiceSign append = new ServiceSign("TAppSysProc.append");
        public static final ServiceSign batchAppend = new ServiceSign("TAppSysProc.batchAppend");
        public static final ServiceSign batchModify = new ServiceSign("TAppSysProc.batchModify");
        public static final ServiceSign download = new ServiceSign("TAppSysProc.download");
        public static final ServiceSign listGroup = new ServiceSign("TAppSysProc.listGroup");
        public static final ServiceSign modify = new ServiceSign("TAppSysProc.modify");
        public static final ServiceSign search = new ServiceSign("TAppSysProc.search");
        public static final ServiceSign searchSysProcChangeLog = new ServiceSign("TAppSysProc.searchSysProcChangeLog");
        public static final ServiceSign sysProcChange = new ServiceSign("TAppSysProc.sysProcChange");
    }

    /**
     * Seven signs under the TAppUserAccesss prefix, spelled with three s's in the class name and
     * in each string; four of them start with a capital.
     */
    public static class TAppUserAccesss {
        public static final ServiceSign GetProcList = new ServiceSign("TAppUserAccesss.GetProcList");
        public static final ServiceSign Save = new ServiceSign("TAppUserAccesss.Save");
        public static final ServiceSign UpdateToDefault = new ServiceSign("TAppUserAccesss.UpdateToDefault");
        public static final ServiceSign UpdateToDiy = new ServiceSign("TAppUserAccesss.UpdateToDiy");
        public static final ServiceSign copyAccount = new ServiceSign("TAppUserAccesss.copyAccount");
        public static final ServiceSign downloadByProc = new ServiceSign("TAppUserAccesss.downloadByProc");
        public static final ServiceSign getUserByAccess = new ServiceSign("TAppUserAccesss.getUserByAccess");
    }

    /**
     * One sign, append; TAppPayLog below is a separate holder with its own append.
     */
    public static class TAppPay {
        public static final ServiceSign append = new ServiceSign("TAppPay.append");
    }

    /**
     * Three signs: append, modify and search.
     */
    public static class TAppPayLog {
        public static final ServiceSign append = new ServiceSign("TAppPayLog.append");
        public static final ServiceSign modify = new ServiceSign("TAppPayLog.modify");
        public static final ServiceSign search = new ServiceSign("TAppPayLog.search");
    }

    /**
     * Two signs; Set_DefaultReport keeps its capital S and underscore in the string.
     */
    public static class TAppReport {
        public static final ServiceSign Set_DefaultReport = new ServiceSign("TAppReport.Set_DefaultReport");
        public static final ServiceSign searchFastPrint = new ServiceSign("TAppReport.searchFastPrint");
    }

    /**
     * One sign, RestoreTranInUPToCostUP, with its case kept as written.
     */
    public static class TAppResetCostUP {
        public static final ServiceSign RestoreTranInUPToCostUP = new ServiceSign("TAppResetCostUP.RestoreTranInUPToCostUP");
    }

    /**
     * Three signs; getVerifyInfo and getVerifyInfo_detail are separate strings.
     */
    public static class TAppSysDataCheck {
        public static final ServiceSign checkPassWord = new ServiceSign("TAppSysDataCheck.checkPassWord");
        public static final ServiceSign getVerifyInfo = new ServiceSign("TAppSysDataCheck.getVerifyInfo");
        public static final ServiceSign getVerifyInfo_detail = new ServiceSign("TAppSysDataCheck.getVerifyInfo_detail");
    }

    /**
     * One sign, autoMakeCharging.
     */
    public static class TAppTaskChargeNew {
        public static final ServiceSign autoMakeCharging = new ServiceSign("TAppTaskChargeNew.autoMakeCharging");
    }

    /**
     * One sign, calAPYM; TAppTaskTranAR below holds the matching calARYM.
     */
    public static class TAppTaskTranAP {
        public static final ServiceSign calAPYM = new ServiceSign("TAppTaskTranAP.calAPYM");
    }

    /**
     * One sign, calARYM.
     */
    public static class TAppTaskTranAR {
        public static final ServiceSign calARYM = new ServiceSign("TAppTaskTranAR.calARYM");
    }

    /**
     * One sign, calHistoryIntegral.
     */
    public static class TAppTaskTranIntegral {
        public static final ServiceSign calHistoryIntegral = new ServiceSign("TAppTaskTranIntegral.calHistoryIntegral");
    }

    /**
     * One sign, GetLoginCount, capitalized.
     */
    public static class TAppUserLog {
        public static final ServiceSign GetLoginCount = new ServiceSign("TAppUserLog.GetLoginCount");
    }

    /**
     * Two signs: changeService and check.
     */
    public static class TAppMailService {
        public static final ServiceSign changeService = new ServiceSign("TAppMailService.changeService");
        public static final ServiceSign check = new ServiceSign("TAppMailService.check");
    }

    /**
     * Three signs; GetCorpOptions is capitalized, while getOptionValue and saveOption are not.
     */
    public static class TAppVineOptions {
        public static final ServiceSign GetCorpOptions = new ServiceSign("TAppVineOptions.GetCorpOptions");
        public static final ServiceSign getOptionValue = new ServiceSign("TAppVineOptions.getOptionValue");
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }

    public static class TAppSendMsg {
        public static final ServiceSign search = new ServiceSign("TAppSendMsg.search");
    }

    /**
     * Six signs; Download, Modify and Search are capitalized, and the other three are not.
     */
    public static class TAppTBOptions {
        public static final ServiceSign Download = new ServiceSign("TAppTBOptions.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppTBOptions.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppTBOptions.Search");
        public static final ServiceSign addTB = new ServiceSign("TAppTBOptions.addTB");
        public static final ServiceSign upOrDownIt = new ServiceSign("TAppTBOptions.upOrDownIt");
        public static final ServiceSign updateOnlyIt = new ServiceSign("TAppTBOptions.updateOnlyIt");
    }

    /**
     * Eighteen signs, five of them capitalized: Delete, DeleteUsers, Download_UserRoles with its
     * underscore, DownloadAccountSet and GetMaxUsers. searchIgnoreCorp sits beside the plain
     * search.
     */
    public static class TAppUserInfo {
        public static final ServiceSign Delete = new ServiceSign("TAppUserInfo.Delete");
        public static final ServiceSign Download_UserRoles = new ServiceSign("TAppUserInfo.Download_UserRoles");
        public static final ServiceSign DeleteUsers = new ServiceSign("TAppUserInfo.DeleteUsers");
        public static final ServiceSign DownloadAccountSet = new ServiceSign("TAppUserInfo.DownloadAccountSet");
        public static final ServiceSign GetMaxUsers = new ServiceSign("TAppUserInfo.GetMaxUsers");
        public static final ServiceSign append = new ServiceSign("TAppUserInfo.append");
        public static final ServiceSign detach = new ServiceSign("TAppUserInfo.detach");
        public static final ServiceSign getProxyUsers = new ServiceSign("TAppUserInfo.getProxyUsers");
        public static final ServiceSign getUserInfo = new ServiceSign("TAppUserInfo.getUserInfo");
        public static final ServiceSign modify = new ServiceSign("TAppUserInfo.modify");
        public static final ServiceSign resetPassword = new ServiceSign("TAppUserInfo.resetPassword");
        public static final ServiceSign resign = new ServiceSign("TAppUserInfo.resign");
        public static final ServiceSign search = new ServiceSign("TAppUserInfo.search");
        public static final ServiceSign searchIgnoreCorp = new ServiceSign("TAppUserInfo.searchIgnoreCorp");
        public static final ServiceSign unlock = new ServiceSign("TAppUserInfo.unlock");
        public static final ServiceSign updateProxy = new ServiceSign("TAppUserInfo.updateProxy");
        public static final ServiceSign updateUserImage = new ServiceSign("TAppUserInfo.updateUserImage");
        public static final ServiceSign userList = new ServiceSign("TAppUserInfo.userList");
    }

    /**
     * Seven signs; collectHomeMenu and collectMenu are distinct strings.
     */
    public static class TAppUserMenu {
        public static final ServiceSign collectHomeMenu = new ServiceSign("TAppUserMenu.collectHomeMenu");
        public static final ServiceSign collectMenu = new ServiceSign("TAppUserMenu.collectMenu");
        public static final ServiceSign delete = new ServiceSign("TAppUserMenu.delete");
        public static final ServiceSign getMenuIcon = new ServiceSign("TAppUserMenu.getMenuIcon");
        public static final ServiceSign getUserMenu = new ServiceSign("TAppUserMenu.getUserMenu");
        public static final ServiceSign moveMenu = new ServiceSign("TAppUserMenu.moveMenu");
        public static final ServiceSign resetMenu = new ServiceSign("TAppUserMenu.resetMenu");
    }
    /**
     * Five signs; getRoleProc and getRoleProcList differ only by the List suffix.
     */
    public static class TAppUserRoles {
        public static final ServiceSign getIndustryMenus = new ServiceSign("TAppUserRoles.getIndustryMenus");
        public static final ServiceSign getRoleProc = new ServiceSign("TAppUserRoles.getRoleProc");
        public static final ServiceSign getRoleProcList = new ServiceSign("TAppUserRoles.getRoleProcList");
        public static final ServiceSign getUserRoles = new ServiceSign("TAppUserRoles.getUserRoles");
        public static final ServiceSign modifyProc = new ServiceSign("TAppUserRoles.modifyProc");
    }

    /**
     * Its string matches the TAppVipPayTB class and its search method in this document, which
     * requires Date_From and Date_To and takes Type_ optionally.
     */
    public static class TAppVipPayTB {
        public static final ServiceSign search = new ServiceSign("TAppVipPayTB.search");
    }
}
