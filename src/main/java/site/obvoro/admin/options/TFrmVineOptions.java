/*
 * Serves the corporate option settings screen. The default entry fetches every option for the
 * current corp from the remote option service, groups the records by their group_ column, and
 * lists each option with a link back to modify carrying its code. modify picks an editor by
 * comparing that code with option beans' keys. Most editors build their own page, seed the form
 * with stored values, and return it as is unless the request carries a non-empty opera parameter;
 * on a submit they validate and write through saveOption or one of the our-info services. A
 * per-user MemoryBuffer entry named msg carries a one-shot message from modify's empty-code
 * redirect to the list page.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block201;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.forms.DefaultIssueApplyStatus;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.corp.AccountVersionSettings;
import site.obvoro.common.admin.options.corp.AllowArrangeCarRiskLevel;
import site.obvoro.common.admin.options.corp.AllowAutoWithdrawalThreshold;
import site.obvoro.common.admin.options.corp.AllowScanBCMode;
import site.obvoro.common.admin.options.corp.AllowWithdrawalThreshold;
import site.obvoro.common.admin.options.corp.ArrangeAreaRadius;
import site.obvoro.common.admin.options.corp.AutoARApplyDay;
import site.obvoro.common.admin.options.corp.AutoSchedulingDelayTime;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.BEDefaultBankAccount;
import site.obvoro.common.admin.options.corp.BEDefaultCusCode;
import site.obvoro.common.admin.options.corp.BEDefaultVipCard;
import site.obvoro.common.admin.options.corp.BMDefaultDeptCode;
import site.obvoro.common.admin.options.corp.BlankQRcodeSite;
import site.obvoro.common.admin.options.corp.BookInfo_Set;
import site.obvoro.common.admin.options.corp.CarryForwardAccSettings;
import site.obvoro.common.admin.options.corp.CarryForwardDescSettings;
import site.obvoro.common.admin.options.corp.CarryForwardSettings;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.CostDefaultAcc;
import site.obvoro.common.admin.options.corp.CostDefaultMakeAcc;
import site.obvoro.common.admin.options.corp.CostDefaultWorkAcc;
import site.obvoro.common.admin.options.corp.CostInitYearMonth;
import site.obvoro.common.admin.options.corp.CreditLineApproveUser;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.admin.options.corp.CusLastTradedLimitDate;
import site.obvoro.common.admin.options.corp.CustomCorpNoShowName;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultAcquisitionStatus;
import site.obvoro.common.admin.options.corp.DefaultAffiliatedType;
import site.obvoro.common.admin.options.corp.DefaultDriverSupCode;
import site.obvoro.common.admin.options.corp.DefaultDriverToken;
import site.obvoro.common.admin.options.corp.DefaultProcCode;
import site.obvoro.common.admin.options.corp.DefaultProfitMargin;
import site.obvoro.common.admin.options.corp.DeptStockDefCWCode;
import site.obvoro.common.admin.options.corp.DisableAccountSave;
import site.obvoro.common.admin.options.corp.DisablePasswordSave;
import site.obvoro.common.admin.options.corp.DriverSalaryValue;
import site.obvoro.common.admin.options.corp.ERPAccountPrefix;
import site.obvoro.common.admin.options.corp.EnableABQualityManage;
import site.obvoro.common.admin.options.corp.EnableObjBook;
import site.obvoro.common.admin.options.corp.EnablePaymentAccount;
import site.obvoro.common.admin.options.corp.EnableReceivableAccount;
import site.obvoro.common.admin.options.corp.EstimatedAPAccParameter;
import site.obvoro.common.admin.options.corp.EstimatedARAccParameter;
import site.obvoro.common.admin.options.corp.EstimatedAccParameter;
import site.obvoro.common.admin.options.corp.HideLoginInfo;
import site.obvoro.common.admin.options.corp.MeetAccSettings;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.admin.options.corp.OnlineToOfflineMaxScale;
import site.obvoro.common.admin.options.corp.PayeeNonRefundableCredits;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.admin.options.corp.PurSafetyRateDefault;
import site.obvoro.common.admin.options.corp.ReceivableAccountSettings;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.corp.Report;
import site.obvoro.common.admin.options.corp.ReportBarcode;
import site.obvoro.common.admin.options.corp.ReportCheckARFoot;
import site.obvoro.common.admin.options.corp.ReportHead;
import site.obvoro.common.admin.options.corp.ReportTranBCFoot;
import site.obvoro.common.admin.options.corp.ReportTranBCHead;
import site.obvoro.common.admin.options.corp.ReportTranBETel;
import site.obvoro.common.admin.options.corp.ReportTranBETitle;
import site.obvoro.common.admin.options.corp.RouteDesignBeginDate;
import site.obvoro.common.admin.options.corp.SafetyStockSynPartStock;
import site.obvoro.common.admin.options.corp.SalaryWorkYM;
import site.obvoro.common.admin.options.corp.SalesCommissionYM;
import site.obvoro.common.admin.options.corp.ScanBCAdminAccount;
import site.obvoro.common.admin.options.corp.ScanBCAdminControl;
import site.obvoro.common.admin.options.corp.SenderInfo;
import site.obvoro.common.admin.options.corp.ShipMaxDeadMinutes;
import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.admin.options.corp.TCAPTaxRateSetup;
import site.obvoro.common.admin.options.corp.TradeMallAssignCorpNo;
import site.obvoro.common.admin.options.corp.TranABOverchargeFlowUser;
import site.obvoro.common.admin.options.corp.TranAGApproveUser;
import site.obvoro.common.admin.options.corp.TranARWorkFlowUser;
import site.obvoro.common.admin.options.corp.TranDefaultAcc;
import site.obvoro.common.admin.options.corp.TranFBWorkFlowUser;
import site.obvoro.common.admin.options.corp.WalletBalanceAlert;
import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultDRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultMRAcc;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IBookOption;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryLevel;

/**
 * The Spring prototype scope makes the container create a new instance of this form each time the
 * bean is requested, instead of sharing one singleton.
 */
@Webform(module = "it", name = "系统参数设置", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "李大伟", date = "2024-03-14")
public class TFrmVineOptions extends CustomForm {

    /**
     * Builds the list page in three steps: one remote GetCorpOptions call for the current corp,
     * then a box per group_ value in sorted order with one block per option, then the one-shot
     * message left in the user's buffer. A failed call returns a page with only the header, the
     * toolbar and the service's message. It also skips the buffer step, so a pending message stays
     * stored until a later successful load.
     */
    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("系统参数设置");
        page.addCssFile("css/user/sys/TFrmVineOptions.css");
        page.addScriptFile("js/TFrmVineOptions.js");

        UIToolbar toolbar = page.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.addLine("系统参数设置");

        // The toolbar link to the FrmAuthorizeToken form is added before the service call, so it
        // appears even when loading the options fails.
        var section = new UISheetUrl(toolbar);
        section.addUrl().setSite("FrmAuthorizeToken").setName("远程接入授权管理");


        // Code_ is passed as the boolean true rather than as an option code. The loop below reads
        // group_, Code_, Title_ and Value_ from each returned record.
        ServiceSign svr = AdminServices.TAppVineOptions.GetCorpOptions
                .callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", true));
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }

        DataSet dataOut = svr.dataOut();
        // groupingBy collects into a map with no defined key order, which is why the keys are
        // sorted separately. Within one group the rows keep the order in which the service
        // returned them. A record whose group_ is null makes groupingBy throw
        // NullPointerException, because it rejects null keys.
        Map<String, List<DataRow>> map = dataOut.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("group_")));

        // Plain String.compareTo orders by UTF-16 code units. For example, groups Base, acc and
        // Zone come out as Base, Zone, acc, because every uppercase ASCII letter sorts before
        // every lowercase one.
        var keys = map.keySet().stream().sorted((o1, o2) -> o1.compareTo(o2)).collect(Collectors.toList());
        for (String key : keys) {
            // Each group becomes a box titled with the group_ value. The options of that group sit
            // in a div with the listBox CSS class inside the same box.
            UIGroupBox box = new UIGroupBox(page.getContent());
            var group = new Block102(box);
            group.getTitle().setText(key);

            List<DataRow> dataRow = map.get(key);
            var list = new UIDiv(box).setCssClass("listBox");
            for (DataRow item : dataRow) {
                var block = new Block201(list);
                // All three values pass through escapeHtml because they are spliced into raw HTML.
                // Code_ lands inside a single-quoted role attribute, so escaping the apostrophe
                // keeps a code such as a'b from closing the attribute early. A null value comes
                // back null from escapeHtml, and String.format prints it as the text null.
                block.addItems(String.format(
                        "<div role='title'><span role='%s'>%s</span><span>%s</span></div>",
                        escapeHtml(item.getString("Code_")), escapeHtml(item.getString("Title_")),
                        escapeHtml(item.getString("Value_"))));

                // Each block links to the modify entry and passes the option's unescaped Code_ as
                // the code parameter, which modify uses to choose the editor.
                var url = new UrlRecord();
                url.setName("设置");
                url.setSite("TFrmVineOptions.modify");
                url.putParam("code", item.getString("Code_"));
                block.setUrl(url);
            }
        }

        // The buffer is opened with the same user code and form name that modify uses, so a
        // message stored there before a redirect is found here. Clearing the entry right after
        // showing it makes the message appear only once. Try-with-resources closes the buffer
        // after both the read and the clear.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineOptions")) {
            String msg = page.getValue(buff, "msg");
            if (Utils.isNotEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    /**
     * Entry for editing one option. An empty code parameter stores an error in the user's buffer
     * and redirects to the list. Otherwise the code is compared with option beans' keys from top
     * to bottom, and the first match chooses the editor; a code that matches none of them falls
     * through to processCommon2. jspPage already has the left menu and title, but only the sender
     * and book info editors receive it; the other editors build their own page and leave this one
     * unused.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // The code arrives from the list link, from an editor form whose action appends ?code=, or
        // from a hidden code field in the two editors whose form action has no query string.
        String code = getRequest().getParameter("code");
        // The buffer is needed only for the empty-code case. The try block closes it before the
        // redirect page leaves this method, and the list page opens its own buffer under the same
        // key to read the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineOptions")) {
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", "需要设置的参数code为空，请重新选择");
                return new RedirectPage(this, "TFrmVineOptions");
            }
        }
        // From here on code is non-empty, so calling equals on it cannot throw. Each check fetches
        // the option bean from the application context and compares code with the bean's key. A
        // new dedicated editor therefore needs its branch here, ahead of the processCommon2
        // fallback.
        if (code.equals(Application.getBean(TranDefaultAcc.class).getKey())) {
            return this.processDefaultAcc(code);
        }
        if (code.equals(Application.getBean(CostDefaultAcc.class).getKey())) {
            return this.processDefaultCostAcc(code);
        }

        if (code.equals(Application.getBean(HideLoginInfo.class).getKey())) {
            return this.processHideLoginInfo();
        }
        if (code.equals(Application.getBean(BookInfo_Set.class).getKey())) {
            return this.processBookInfoSet(jspPage);
        }
        if (code.equals(Application.getBean(AllowScanBCMode.class).getKey())) {
            return this.processAllowERPSynchro(code);
        }
        if (code.equals(Application.getBean(SenderInfo.class).getKey())) {
            return this.processSenderInfo(jspPage);
        }
        if (code.equals(Application.getBean(Report.class).getKey())) {
            return this.processReport(code);
        }
        // Every key tested in this condition has a matching record in processCommon1's item list.
        // processCommon1 draws only the record whose code equals the requested one, so a key added
        // here without a record there would produce a form with no value field.
        if (code.equals(Application.getBean(BEDefaultCusCode.class).getKey()) || code.equals(Application.getBean(BEDefaultVipCard.class).getKey()) || code.equals(Application.getBean(OEDefaultBusiness.class).getKey()) 
                || code.equals(Application.getBean(AccInitYearMonth.class).getKey()) || code.equals(Application.getBean(WalletBalanceAlert.class).getKey()) || code.equals(Application.getBean(StockCostYearMonth.class).getKey()) 
                || code.equals(Application.getBean(CusLastTradedLimitDate.class).getKey()) || code.equals(Application.getBean(DADefaultSupCode.class).getKey()) || code.equals(Application.getBean(TCAPTaxRateSetup.class).getKey()) 
                || code.equals(Application.getBean(DefaultProcCode.class).getKey()) || code.equals(Application.getBean(PurSafetyRateDefault.class).getKey()) || code.equals(Application.getBean(CreditLineApproveUser.class).getKey()) 
                || code.equals(Application.getBean(TranAGApproveUser.class).getKey()) || code.equals(Application.getBean(TranABOverchargeFlowUser.class).getKey()) || code.equals(Application.getBean(AvailableStockOption.class).getKey())
                || code.equals(Application.getBean(BEDefaultBankAccount.class).getKey()) || code.equals(Application.getBean(DefaultProfitMargin.class).getKey()) || code.equals(Application.getBean(OnlineToOfflineMaxScale.class).getKey())
                || code.equals(Application.getBean(ShipMaxDeadMinutes.class).getKey()) || code.equals(Application.getBean(BMDefaultDeptCode.class).getKey())
                || code.equals(Application.getBean(EnableABQualityManage.class).getKey()) || code.equals(Application.getBean(TranARWorkFlowUser.class).getKey() ) 
                || code.equals(Application.getBean(TranFBWorkFlowUser.class).getKey()) || code.equals(Application.getBean(DeptStockDefCWCode.class).getKey()) 
                || code.equals(Application.getBean(TradeMallAssignCorpNo.class).getKey()) || code.equals(Application.getBean(ProduceModeSelect.class).getKey()) 
                || code.equals(Application.getBean(ERPAccountPrefix.class).getKey()) || code.equals(Application.getBean(CustomCorpNoShowName.class).getKey()) 
                || code.equals(Application.getBean(MyGroupCorpNo.class).getKey()) || code.equals(Application.getBean(RouteDesignBeginDate.class).getKey()) 
                || code.equals(Application.getBean(SalaryWorkYM.class).getKey())
                || code.equals(Application.getBean(AllowWithdrawalThreshold.class).getKey())
                || code.equals(Application.getBean(AllowAutoWithdrawalThreshold.class).getKey()) 
                || code.equals(Application.getBean(ArrangeAreaRadius.class).getKey())
                || code.equals(Application.getBean(AccGeneralInitYearMonth.class).getKey())
                || code.equals(Application.getBean(AutoARApplyDay.class).getKey())
                || code.equals(Application.getBean(SalesCommissionYM.class).getKey())
                || code.equals(Application.getBean(DefaultDriverSupCode.class).getKey())
                || code.equals(Application.getBean(DefaultDriverToken.class).getKey())
                || code.equals(Application.getBean(PayeeNonRefundableCredits.class).getKey())
                || code.equals(Application.getBean(BlankQRcodeSite.class).getKey())
                || code.equals(Application.getBean(CostInitYearMonth.class).getKey()) 
                || code.equals(Application.getBean(AutoSchedulingDelayTime.class).getKey())) {
                    return this.processCommon1(code);
        }
        if (code.equals(Application.getBean(SafetyStockSynPartStock.class).getKey())) {
            return this.processSetSafeStock(code);
        }
        // Both keys share processObjBook, which picks its option list by comparing code with each
        // class's simple name.
        if (code.equals(Application.getBean(EnableObjBook.class).getKey()) || code.equals(Application.getBean(AccountVersionSettings.class).getKey())) {
            return this.processObjBook(code);
        }

        if (code.equals(Application.getBean(CarryForwardSettings.class).getKey())) {
            return this.processCarryForward();
        }

        // Both keys share processAccSettings, which tells them apart by comparing code with the
        // literal EnableReceivableAccount.
        if (code.equals(Application.getBean(EnablePaymentAccount.class).getKey()) || code.equals(Application.getBean(EnableReceivableAccount.class).getKey())) {
            return this.processAccSettings(code);
        }
        if (code.equals(Application.getBean(EstimatedAccParameter.class).getKey())) {
            return this.processEstimatedAcc(code);
        }
        if (code.equals(Application.getBean(DefaultIssueApplyStatus.class).getKey())) {
            return this.processDefaultIssueApplyStatus(code);
        }
        // Fallback for every key not matched above, such as AllowArrangeCarRiskLevel,
        // CusCreditLiit, CostCalMethod and the other option-list settings that processCommon2
        // knows.
        return processCommon2(code);
    }

    /**
     * Each character is replaced on its own, so an existing "&amp;" becomes "&amp;amp;" and is
     * never skipped. For example, a<b'c becomes a&lt;b&#39;c. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Only the five characters that are special in HTML text and in quoted attributes are
        // replaced; every other character, non-ASCII text included, is appended unchanged. The
        // builder starts at the input length and grows as entities lengthen the output.
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The isFinance parameter decides which list the left menu leads back to. Boolean.parseBoolean
     * is true only for the text true in any letter case, so a missing parameter, an empty one, or
     * 1 all give the system options list.
     */
    private void setLeftMenu(UIHeader header) {
        if (Boolean.parseBoolean(getRequest().getParameter("isFinance"))) {
            header.addLeftMenu("FrmFinanceVineOptions", "财务参数设置");
        } else {
            header.addLeftMenu("TFrmVineOptions", "系统参数设置");
        }
    }

    /**
     * Editor for the two codes that choose an accounting setup. It shows one option field, reads
     * the stored row, and refuses any change once that row's Value_ is a non-zero number. Saving
     * sends the chosen value together with the stored Name_, so the saved name matches the one
     * already on record.
     */
    private IPage processObjBook(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        OptionField fdCommon = null;

        // modify routed here by bean key, but this method chooses the option list by comparing
        // code with each class's simple name. Both choice lists come from the classes' static
        // getOptions.
        if (code.equals(AccountVersionSettings.class.getSimpleName())) {
            AccountVersionSettings option = Application.getBean(AccountVersionSettings.class);
            fdCommon = new OptionField(form, option.getTitle(), "Value_");
            fdCommon.copyValues(AccountVersionSettings.getOptions());
        } else if (code.equals(EnableObjBook.class.getSimpleName())) {
            EnableObjBook option = Application.getBean(EnableObjBook.class);
            fdCommon = new OptionField(form, option.getTitle(), "Value_");
            fdCommon.copyValues(EnableObjBook.getOptions());
        }

        // The stored row is fetched after the field exists, so setRecord below gives the field its
        // current value. A failed fetch returns the page before any save button is added.
        svr = AdminServices.TAppVineOptions.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        form.setRecord(dataOut.current());
        String name = dataOut.getString("Name_");
        // getInt reads Value_ as a number. A stored 0 allows editing, while any other number, such
        // as 1 or 2, returns a message before the save button is added, so the page offers no way
        // to submit a change.
        if (dataOut.current().getInt("Value_") != 0) {
            jspPage.setMessage("会计科目参数已被初始化，不允许再次设置或变更");
            return jspPage;
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        // The opera parameter marks a submission. When it is missing or empty, the method ends
        // here and only displays the form; the other editors use the same test to separate display
        // from saving.
        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // An empty selection is rejected before any save call, so this editor never replaces the
        // stored value with an empty one.
        String value = fdCommon.getString();
        if (Utils.isEmpty(value)) {
            jspPage.setMessage("请输入要变更的值");
            return jspPage;
        }
        svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code, "Name_", name, "Value_", value));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage("设置该参数成功！");
        return jspPage;

    }

    /**
     * Editor for four default account codes shown together under the TranDefaultAcc entry. Each
     * value is loaded through its class's static getAccCode and saved under its own key, not under
     * the code that opened the page. The form action still posts back with the original code, so a
     * submit returns to this method.
     */
    private IPage processDefaultAcc(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        // Each record gets the bean's key as code, its title as name, a prompt text and an empty
        // fourth argument, and then the current account code. The order of the adds is the order
        // in which the fields appear and in which they are saved.
        var crAcc = Application.getBean(WareClassDefaultFAAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                crAcc.getKey(), 
                crAcc.getTitle(), 
                "请选择默认会计科目", "")
                .setValue(WareClassDefaultFAAcc.getAccCode(this)));

        var drAcc = Application.getBean(WareClassDefaultCRAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                drAcc.getKey(), 
                drAcc.getTitle(), 
                "请选择默认会计科目", "")
                .setValue(WareClassDefaultCRAcc.getAccCode(this)));;

        var erAcc = Application.getBean(WareClassDefaultDRAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                erAcc.getKey(), 
                erAcc.getTitle(), 
                "请选择默认会计科目", "")
                .setValue(WareClassDefaultDRAcc.getAccCode(this)));;

        var mrAcc = Application.getBean(WareClassDefaultMRAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                mrAcc.getKey(), 
                mrAcc.getTitle(), 
                "请选择默认会计科目", "")
                .setValue(WareClassDefaultMRAcc.getAccCode(this)));;

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));

        StringField fdDrAccCode;

        for (TFrmVineOptionCommonRecord record : items) {
            // The field is named after the option key, so the browser submits each value under
            // that key, which is exactly the parameter the save loop reads back. The fields are
            // read-only and are filled through the account dialog script.
            fdDrAccCode = new StringField(form, record.getName(), record.getCode(), 1);
            fdDrAccCode.setDialog("showAccountWindowDialog").setReadonly(true);
            // Seeding the current row before readAll makes a first display show the stored account
            // codes.
            form.current().setValue(fdDrAccCode.getField(), record.getValue());
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        // Saves run one after another. The first failure shows its message and stops the loop, so
        // keys saved before it keep their new values and later keys are not sent.
        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;

    }

    /**
     * Same pattern as processDefaultAcc, applied to the two cost account keys, except that the
     * fields open showAccountEditDialog.
     */
    private IPage processDefaultCostAcc(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        var workAcc = Application.getBean(CostDefaultWorkAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                workAcc.getKey(), 
                workAcc.getTitle(), 
                "请选择直接人工会计科目", "")
                .setValue(CostDefaultWorkAcc.getAccCode(this)));

        var makeAcc = Application.getBean(CostDefaultMakeAcc.class);
        items.add(new TFrmVineOptionCommonRecord(
                makeAcc.getKey(), 
                makeAcc.getTitle(), 
                "请选择直接费用会计科目", "")
                .setValue(CostDefaultMakeAcc.getAccCode(this)));

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));

        StringField fdDrAccCode;

        for (TFrmVineOptionCommonRecord record : items) {
            fdDrAccCode = new StringField(form, record.getName(), record.getCode(), 1);
            fdDrAccCode.setDialog("showAccountEditDialog").setReadonly(true);
            form.current().setValue(fdDrAccCode.getField(), record.getValue());
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }
        jspPage.setMessage("设置成功");

        return jspPage;

    }

    /**
     * One-field editor for the receivable or payable account. The literal EnableReceivableAccount
     * selects ReceivableAccountSettings, and any other code selects MeetAccSettings. The value is
     * saved under the settings bean's key, while the form posts back with the enable code so that
     * a submit returns here.
     */
    private IPage processAccSettings(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        if ("EnableReceivableAccount".equals(code)) {
            var crAcc = Application.getBean(ReceivableAccountSettings.class);
            items.add(new TFrmVineOptionCommonRecord(crAcc.getKey(), crAcc.getTitle(), "应收科目", "")
                    .setValue(ReceivableAccountSettings.getAccCode(this)));
        } else {
            var crAcc = Application.getBean(MeetAccSettings.class);
            items.add(new TFrmVineOptionCommonRecord(crAcc.getKey(), crAcc.getTitle(), "应付科目", "")
                    .setValue(MeetAccSettings.getAccCode(this)));
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));

        StringField fdDrAccCode;

        for (TFrmVineOptionCommonRecord record : items) {
            fdDrAccCode = new StringField(form, record.getName(), record.getCode(), 1);
            fdDrAccCode.setDialog("showAccountEditDialog").setReadonly(true);
            form.current().setValue(fdDrAccCode.getField(), record.getValue());
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;

    }

    /**
     * Editor for the on/off option that ties the branch warehouses' safety stock to the total. The
     * switch is stored in Value_ and the chosen warehouse in AttachedValue_. After a successful
     * save, a stock service runs only when the switch actually changed: updateTotalToChild with
     * the warehouse when switching on, cleanAllChildCWCode when switching off.
     */
    private IPage processSetSafeStock(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");

        jspPage.addCssFile("css/TFrmVineOptions.css");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("注意：");
        section.addLine("将参数值由 “关” 改成 “开” 时，需选择仓别，总仓安全库存与分仓的总安全库存的差值，系统会自动写入到用户指定的仓别中。");
        section.addLine("将参数值由 “开” 改成 “关” 时，请注意，系统将会把所有的分仓安全库存全部被清零。");

        // oldValue stays empty when no row is stored, which affects the change test after saving.
        String name = "";
        String oldValue = "";
        String value = "";
        String whCode = "";

        ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue
                .callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet ds = svr.dataOut();
        // Without a stored row, the field label falls back to the bean's title, and both the
        // switch and the warehouse start empty.
        if (!ds.eof()) {
            name = ds.getString("Name_");
            value = ds.getString("Value_");
            whCode = ds.getString("AttachedValue_");
            oldValue = ds.getString("Value_");
        } else {
            name = ((SafetyStockSynPartStock)Application.getBean(SafetyStockSynPartStock.class)).getTitle();
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        // The field names common and whCode are the names readAll matches in the request. off is
        // put before on.
        OptionField fdCommon = new OptionField(form, name, "common");
        fdCommon.put("off", "关");
        fdCommon.put("on", "开");
        form.current().setValue(fdCommon.getField(), value);
        StringField fdWhCode = new StringField(form, "仓别", "whCode");
        fdWhCode.setReadonly(true);
        form.current().setValue(fdWhCode.getField(), whCode);
        fdWhCode.setDialog(DialogConfig.showPartStockDialog());

        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        String value1 = fdCommon.getString();
        String whCode2 = fdWhCode.getString();
        // A warehouse is required only when switching on; with off selected, an empty warehouse is
        // accepted.
        if ("".equals(whCode2) && "on".equals(value1)) {
            jspPage.setMessage("请输入仓别！");
            return jspPage;
        }
        // When off is chosen, the warehouse is blanked before saving so that AttachedValue_ does
        // not keep one. For example, off with warehouse W1 still filled in is saved with an empty
        // attached value.
        whCode2 = "on".equals(value1) ? whCode2 : "";
        // The option is saved before the stock service runs. If that service fails, the new switch
        // value stays stored and no history line is written for the attempt.
        svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code, "Name_", name, "Value_", value1,"AttachedValue_",whCode2));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        // 参数值变更时同步分仓安全库存并写入日志
        if (!value1.equals(oldValue)) {
            if ("on".equals(value1)) {
                // callLocal runs the stock service in this process with the chosen warehouse. The
                // change is appended to the permanent history only after the service succeeds.
                svr = StockServices.TAppStockCW.updateTotalToChild.callLocal(this,
                        DataRow.of("WHCode_", whCode2));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                HistoryLevel.Forever.append(this, String.format("%s 此参数由关变成开，仓别选择是 %s", code, whCode2));
            }else {
                // Switching off sends an empty DataSet, because the clearing call takes no
                // warehouse.
                svr = StockServices.TAppStockCW.cleanAllChildCWCode.callLocal(this,
                        new DataSet());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                HistoryLevel.Forever.append(this, String.format("%s 此参数由开变成关", code));
            }
        }
        jspPage.setMessage("设置该参数成功！");
        return jspPage;
    }

    /**
     * Editor for the carry-forward settings: a description text and an account chosen through a
     * dialog. Each is loaded through its class's static getter and saved under its own key. It
     * loads the same script as processHideLoginInfo and adds a call to its page_main(). The form
     * posts back with the CarryForwardSettings key so that a submit comes back to this method.
     */
    private IPage processCarryForward() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;
        jspPage.addScriptFile("js/option/TFrmVineOptions_processHideLoginInfo.js");
        jspPage.addCssFile("css/TFrmVineOptions.css");
        jspPage.addScriptCode(html -> html.println("page_main();"));

        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();
        
        var descSave = Application.getBean(CarryForwardDescSettings.class);
        items.add(new TFrmVineOptionCommonRecord(descSave.getKey(), descSave.getTitle())
        .setValue(CarryForwardDescSettings.getDesc(this)));

        // 结转所使用的科目
        var accSave = Application.getBean(CarryForwardAccSettings.class);
        items.add(new TFrmVineOptionCommonRecord(accSave.getKey(), accSave.getTitle())
        .setValue(CarryForwardAccSettings.getAccCode(this)));

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", Application.getBean(CarryForwardSettings.class).getKey()));
        // The field type is chosen by matching each record's code with its bean key. The 1. and 2.
        // prefixes only number the labels; the field names stay the option keys that the save loop
        // reads back.
        for (TFrmVineOptionCommonRecord record : items) {
            if (Application.getBean(CarryForwardDescSettings.class).getKey().equals(record.getCode())) {
                StringField fdBCMode = new StringField(form, "1."+record.getName(), record.getCode());
                form.current().setValue(fdBCMode.getField(), record.getValue());
            }
            if (Application.getBean(CarryForwardAccSettings.class).getKey().equals(record.getCode())) {
                StringField fdDrAccCode = new StringField(form, "2."+record.getName(), record.getCode(), 1);
                fdDrAccCode.setDialog("showAccountEditDialog").setReadonly(true);
                form.current().setValue(fdDrAccCode.getField(), record.getValue());
            }
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());
            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }
        jspPage.setMessage("设置成功");
        return jspPage;
    }

    /**
     * Editor for two login on/off switches grouped under the HideLoginInfo entry. Each value is
     * loaded through its class's static value() and saved under its own key. The form action uses
     * the HideLoginInfo key, not the switches' keys, so modify routes the submit back here.
     */
    private IPage processHideLoginInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;
        jspPage.addScriptFile("js/option/TFrmVineOptions_processHideLoginInfo.js");
        jspPage.addCssFile("css/TFrmVineOptions.css");
        jspPage.addScriptCode(html -> html.println("page_main();"));

        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();
        var passSave = Application.getBean(DisablePasswordSave.class);
        items.add(new TFrmVineOptionCommonRecord(passSave.getKey(), passSave.getTitle())
        .setValue(DisablePasswordSave.value(this)));

        var accountSave = Application.getBean(DisableAccountSave.class);
        items.add(new TFrmVineOptionCommonRecord(accountSave.getKey(), accountSave.getTitle())
        .setValue(DisableAccountSave.value(this)));
      
        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", Application.getBean(HideLoginInfo.class).getKey()));
        // Both switches put on before off. Only the second one carries the explanatory mark shown
        // under its field.
        for (TFrmVineOptionCommonRecord record : items) {
            if (Application.getBean(DisablePasswordSave.class).getKey().equals(record.getCode())) {
                OptionField fdCommon = new OptionField(form, "1."+record.getName(), record.getCode());
                fdCommon.put("on", "开");
                fdCommon.put("off", "关");
                form.current().setValue(fdCommon.getField(), record.getValue());
            }
            if (Application.getBean(DisableAccountSave.class).getKey().equals(record.getCode())) {
                OptionField fdCommon = new OptionField(form,"2."+ record.getName(), record.getCode());
                fdCommon.put("on", "开");
                fdCommon.put("off", "关");
                form.current().setValue(fdCommon.getField(), record.getValue());
                fdCommon.setMark(new UIText().setText("提示：选项2只在用电脑登录时有效，开启后系统首页将不显示帐套信息"));
            }
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        // Every item is saved even if its parameter is absent from the request; in that case
        // getParameter returns null and null is sent as the value.
        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;
    }

    /**
     * Single-value editor for the many simple codes listed in modify. It builds a record for each
     * of them, draws only the one whose code matches, fetches just that code's stored row, and on
     * submit checks a few codes before saving. The item list serves as a lookup from code to title
     * and remark, and a hidden Name field carries the title through the round trip.
     */
    private IPage processCommon1(String code) throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();
        // 静态会计期间启用时间
        var init = Application.getBean(AccInitYearMonth.class);
        // These records are not given a value here; the matched code's value is filled from the
        // row fetched below.
        items.add(new TFrmVineOptionCommonRecord(init.getKey(), init.getTitle()));

        // 静态成本期间启用时间
        var costInit = Application.getBean(CostInitYearMonth.class);
        items.add(new TFrmVineOptionCommonRecord(costInit.getKey(), costInit.getTitle()));

        // 钱包余额不足提醒
        var walletBalanceInit = Application.getBean(WalletBalanceAlert.class);
        items.add(new TFrmVineOptionCommonRecord(walletBalanceInit.getKey(), walletBalanceInit.getTitle()));

        
        // 库存初始化会计期间
        var stockInit = Application.getBean(StockCostYearMonth.class);
        items.add(new TFrmVineOptionCommonRecord(stockInit.getKey(), stockInit.getTitle()));

        // 应收应付初始化会计期间
        var acGeneralinit = Application.getBean(AccGeneralInitYearMonth.class);
        items.add(new TFrmVineOptionCommonRecord(acGeneralinit.getKey(), acGeneralinit.getTitle()));
        
        // 客户最后交易时限
        var lastDate = Application.getBean(CusLastTradedLimitDate.class);
        items.add(new TFrmVineOptionCommonRecord(lastDate.getKey(), lastDate.getTitle()));

        // 默认客户编号
        var deCus = Application.getBean(BEDefaultCusCode.class);
        items.add(new TFrmVineOptionCommonRecord(deCus.getKey(), deCus.getTitle()));

        // 默认会员卡号
        var deVip = Application.getBean(BEDefaultVipCard.class);
        items.add(new TFrmVineOptionCommonRecord(deVip.getKey(), deVip.getTitle()));

        // 默认业务员
        var oeDef = Application.getBean(OEDefaultBusiness.class);
        items.add(new TFrmVineOptionCommonRecord(oeDef.getKey(), oeDef.getTitle()));

        // 增值税率
        var setup = Application.getBean(TCAPTaxRateSetup.class);
        items.add(new TFrmVineOptionCommonRecord(setup.getKey(), setup.getTitle()));

        // 默认供应商
        var daSup = Application.getBean(DADefaultSupCode.class);
        items.add(new TFrmVineOptionCommonRecord(daSup.getKey(), daSup.getTitle()));

        // 默认委外工序
        var defProc = Application.getBean(DefaultProcCode.class);
        items.add(new TFrmVineOptionCommonRecord(defProc.getKey(), defProc.getTitle()));

        // 采购安全比率
        var purSafety = Application.getBean(PurSafetyRateDefault.class);
        items.add(new TFrmVineOptionCommonRecord(purSafety.getKey(), purSafety.getTitle()));

        // 信用额度审批员
        var credUser = Application.getBean(CreditLineApproveUser.class);
        items.add(new TFrmVineOptionCommonRecord(credUser.getKey(), credUser.getTitle()));

        // 询价审批员
        var agUser = Application.getBean(TranAGApproveUser.class);
        items.add(new TFrmVineOptionCommonRecord(agUser.getKey(), agUser.getTitle()));

        // 默认银行账号
        var beBank = Application.getBean(BEDefaultBankAccount.class);
        items.add(new TFrmVineOptionCommonRecord(beBank.getKey(), beBank.getTitle()));

        // 超额出货流程审批员
        var oRatio = Application.getBean(TranABOverchargeFlowUser.class);
        items.add(new TFrmVineOptionCommonRecord(oRatio.getKey(), oRatio.getTitle()));
        
        // 部门档案默认部门
        var bmDept = Application.getBean(BMDefaultDeptCode.class);
        items.add(new TFrmVineOptionCommonRecord(bmDept.getKey(), bmDept.getTitle()));
        
        // 默认销售利润率
        var defMargin = Application.getBean(DefaultProfitMargin.class);
        items.add(new TFrmVineOptionCommonRecord(defMargin.getKey(), defMargin.getTitle()));
                
        // 线下营销最大折扣
        var maxScale = Application.getBean(OnlineToOfflineMaxScale.class);
        items.add(new TFrmVineOptionCommonRecord(maxScale.getKey(), maxScale.getTitle()));
        
        // 发运单最大滞留时间
        var shipMax = Application.getBean(ShipMaxDeadMinutes.class);
        items.add(new TFrmVineOptionCommonRecord(shipMax.getKey(), shipMax.getTitle()));
        
        // 应收结算单流程审批员
        var arUser = Application.getBean(TranARWorkFlowUser.class);
        items.add(new TFrmVineOptionCommonRecord(arUser.getKey(), arUser.getTitle()));
        
        // 费用报销单流程审批员
        var fbUser = Application.getBean(TranFBWorkFlowUser.class);
        items.add(new TFrmVineOptionCommonRecord(fbUser.getKey(), fbUser.getTitle()));

        // 部门予以仓别
        var defCWCode = Application.getBean(DeptStockDefCWCode.class);
        items.add(new TFrmVineOptionCommonRecord(defCWCode.getKey(), defCWCode.getTitle()));

        // 生产方式选择
        var modeSelect = Application.getBean(ProduceModeSelect.class);
        items.add(new TFrmVineOptionCommonRecord(modeSelect.getKey(), modeSelect.getTitle()));

        // 生产会计前缀
        var erpAccountPrefix = Application.getBean(ERPAccountPrefix.class);
        items.add(new TFrmVineOptionCommonRecord(erpAccountPrefix.getKey(), erpAccountPrefix.getTitle()));

        // 自定义主页编号显示名称
        var customCorpNoShowName = Application.getBean(CustomCorpNoShowName.class);
        items.add(new TFrmVineOptionCommonRecord(customCorpNoShowName.getKey(), customCorpNoShowName.getTitle()));
        
        // 我的编号组
        var myGroupCorpNo = Application.getBean(MyGroupCorpNo.class);
        items.add(new TFrmVineOptionCommonRecord(myGroupCorpNo.getKey(), myGroupCorpNo.getTitle()));
        
        // 运输理货执行线路规划的开始日期
        var routeDesignBeginDate = Application.getBean(RouteDesignBeginDate.class);
        items.add(new TFrmVineOptionCommonRecord(routeDesignBeginDate.getKey(), routeDesignBeginDate.getTitle()));
        
        // 薪资报表 = 默认工作年月
        var salaryWorkYm = Application.getBean(SalaryWorkYM.class);
        items.add(new TFrmVineOptionCommonRecord(salaryWorkYm.getKey(), salaryWorkYm.getTitle()));
        
        // 自动提现阈值
        var allowWithdrawal = Application.getBean(AllowWithdrawalThreshold.class);
        items.add(new TFrmVineOptionCommonRecord(allowWithdrawal.getKey(), allowWithdrawal.getTitle()));

        // 钱包账户余额发生变化时，是否自动处理提现
        var allowAutoWithdrawal = Application.getBean(AllowAutoWithdrawalThreshold.class);
        items.add(new TFrmVineOptionCommonRecord(allowAutoWithdrawal.getKey(), allowAutoWithdrawal.getTitle()));

        // 空白二维码网址
        var blankQRcodeSite = Application.getBean(BlankQRcodeSite.class);
        items.add(new TFrmVineOptionCommonRecord(blankQRcodeSite.getKey(), blankQRcodeSite.getTitle()));
        
        // 不退款余额账户
        var payeeNonRefundableCredits = Application.getBean(PayeeNonRefundableCredits.class);
        items.add(new TFrmVineOptionCommonRecord(payeeNonRefundableCredits.getKey(), payeeNonRefundableCredits.getTitle()));
        
        var driverToken = Application.getBean(DefaultDriverToken.class);
        items.add(new TFrmVineOptionCommonRecord(driverToken.getKey(), driverToken.getTitle()));
        
        // 可用库存计算公式
        var avai = Application.getBean(AvailableStockOption.class);
        // A remark set on a record is shown as a mark under that code's value field. The quality
        // remark below joins its lines with <br /> tags inside the text passed to UIText.
        TFrmVineOptionCommonRecord remarkOfStock = new TFrmVineOptionCommonRecord(avai.getKey(), avai.getTitle());
        remarkOfStock.setRemark("设置为1表示有销售单草稿即减库存，其它值表示可用量等于当前库存，");
        items.add(remarkOfStock);

        // 商城分配帐套号
        var assignCorpNo = Application.getBean(TradeMallAssignCorpNo.class);
        TFrmVineOptionCommonRecord remarkOfAssignCorpNo = new TFrmVineOptionCommonRecord(assignCorpNo.getKey(), assignCorpNo.getTitle());
        remarkOfAssignCorpNo.setRemark("请填写互联客户的帐套");
        items.add(remarkOfAssignCorpNo);

        // 系统计算指定地点附近的客户
        var areaRadius = Application.getBean(ArrangeAreaRadius.class); 
        items.add(new TFrmVineOptionCommonRecord(areaRadius.getKey(), areaRadius.getTitle()));

        // 进货单 = 启用品质状况管理
        var abManage = Application.getBean(EnableABQualityManage.class); 
        TFrmVineOptionCommonRecord remarkOfQuality = new TFrmVineOptionCommonRecord(abManage.getKey(), abManage.getTitle());
        StringBuilder stringBuilderOfQuality = new StringBuilder();
        stringBuilderOfQuality.append("1、设置示例（英文逗号）待检,允收,全检 等<br />");
        stringBuilderOfQuality.append("2、不输入则表示不开启进货单品质状况管理<br />");
        stringBuilderOfQuality.append("3、第一项将为默认值在单据品质状况栏显示");
        remarkOfQuality.setRemark(stringBuilderOfQuality.toString());
        items.add(remarkOfQuality);

        // 账单自动寄送日
        var arApplyDay = Application.getBean(AutoARApplyDay.class);
        items.add(new TFrmVineOptionCommonRecord(arApplyDay.getKey(), arApplyDay.getTitle()));
        
        // 销售提成结算月份
        var salesYM = Application.getBean(SalesCommissionYM.class);
        items.add(new TFrmVineOptionCommonRecord(salesYM.getKey(), salesYM.getTitle()));

        // 司机所属主体供应商
        var defaultDriverSupCode = Application.getBean(DefaultDriverSupCode.class);
        items.add(new TFrmVineOptionCommonRecord(defaultDriverSupCode.getKey(), defaultDriverSupCode.getTitle()));

        // 自动排程延迟时间
        var autoSchedulingDelayTime = Application.getBean(AutoSchedulingDelayTime.class);
        items.add(new TFrmVineOptionCommonRecord(autoSchedulingDelayTime.getKey(), autoSchedulingDelayTime.getTitle()));

        // Only the requested code is fetched. A failure returns before the form exists, so no save
        // button is shown.
        svr = AdminServices.TAppVineOptions.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet ds = svr.dataOut();
        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        StringField fdAttachValue = null;
        // Only records whose code equals the requested code get fields; every other record stays
        // unused on this page.
        for (TFrmVineOptionCommonRecord record : items) {
            if (code.equals(record.getCode())) {
                StringField fdValue = new StringField(form, record.getName(), record.getCode(), 1);
                // Two codes get a picker: the department dialog for BMDefaultDeptCode and the
                // supplier dialog for DefaultDriverSupCode. Every other code is typed freely.
                if (code.equals(Application.getBean(BMDefaultDeptCode.class).getKey())) {
                    fdValue.setDialog("showDepartmentDialog");
                }
                if (code.equals(Application.getBean(DefaultDriverSupCode.class).getKey())) {
                    fdValue.setDialog(DialogConfig.showSupDialog());
                }
                // With no stored row, the field starts empty instead of being read from an empty
                // data set.
                if (!ds.eof()) {
                    form.current().setValue(fdValue.getField(), ds.getString("Value_"));
                }
                // AutoARApplyDay adds a second field, common2, for the send day stored in
                // AttachedValue_. This test uses the simple class name, while the save-side branch
                // tests arApplyDay.getKey() and reads fdAttachValue there, so the two must be the
                // same text.
                if (AutoARApplyDay.class.getSimpleName().equals(code)) {
                    fdAttachValue = new StringField(form, "账单自动寄送日(不填默认为创建日自动寄送)", "common2");
                    if (!ds.eof()) {
                        form.current().setValue(fdAttachValue.getField(), ds.getString("AttachedValue_"));
                    }
                }
                // The hidden Name field sends the record's title along with the form, and the save
                // reads it back from the request as Name_. It is set on every load, so the saved
                // name follows the bean's current title.
                StringField fdName = new StringField(form, "", "Name");
                fdName.setHidden(true);
                form.current().setValue(fdName.getField(), record.getName());
                if (!"".equals(record.getRemark()) && null != record.getRemark()) {
                    fdValue.setMark(new UIText().setText(record.getRemark()));
                }
            }
        }
        form.readAll();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // The value is read straight from the request under the option key, and is null if the
        // parameter is absent. For PurSafetyRateDefault a null reaches Integer.parseInt, which
        // throws NumberFormatException and leads to the integer message.
        String value = getRequest().getParameter(code);
        String name = getRequest().getParameter("Name");
        if (code.equals(Application.getBean(PurSafetyRateDefault.class).getKey())) {
            // An empty entry counts as 0. "120" is rejected because it exceeds 100. A non-integer
            // entry such as "abc" shows a message instead of being saved.
            int safetyStockQty;
            try {
                safetyStockQty = Integer.parseInt(!"".equals(value) ? value : "0");
            } catch (NumberFormatException e) {
                jspPage.setMessage("您设置安全库存采购线默认值，此值必须为整数！");
                return jspPage;
            }
            if (safetyStockQty > 100) {
                jspPage.setMessage("您设置安全库存采购线默认值，此值不能大于100！");
                return jspPage;
            }
        }
        // Utils.isNumeric decides this check. A failing value returns the page with a message, and
        // nothing is saved.
        if (code.equals(Application.getBean(ArrangeAreaRadius.class).getKey())) {
            if (!Utils.isNumeric(value)) {
                return jspPage.setMessage("您设置的距离不是正数！");
            }
        }
        // The date format rule lives in RouteDesignBeginDate.isTrueValue; this form only reports
        // its result.
        if (code.equals(Application.getBean(RouteDesignBeginDate.class).getKey())) {
            if (!RouteDesignBeginDate.isTrueValue(value)) {
                return jspPage.setMessage("您设置的运单执行线路规划的开始日期格式不正确");
            }
        }

        // attachedValue stays empty for every code except AutoARApplyDay, so the save call always
        // sends AttachedValue_, as an empty string for the others.
        String attachedValue = "";
        // arApplyDay is the bean fetched for the item list above, so its key identifies the
        // AutoARApplyDay code.
        if (code.equals(arApplyDay.getKey())) {
            if (!Utils.isNumeric(value)) {
                return jspPage.setMessage("请输入正确的创建日");
            }
            // The creation day must be numeric and within 1 to 31. For example, creation day "15"
            // with send day "20" passes, while "20" with "15" is rejected by the check below.
            if (Integer.valueOf(value) > 31 || Integer.valueOf(value) < 1) {
                return jspPage.setMessage("创建日只能为1-31号");
            }
            // The send day is optional. When it is empty, the range checks are skipped and an
            // empty attached value is saved, which the field label describes as sending on the
            // creation day.
            attachedValue = fdAttachValue.getString();
            if (!Utils.isEmpty(attachedValue)) {
                if (!Utils.isNumeric(attachedValue)) {
                    return jspPage.setMessage("请输入正确的寄送日");
                }
                // Together with the next check, the send day must lie between the creation day and
                // 31. The creation day is at least 1, so a send day of 0 passes this range test
                // but is then rejected as smaller. For example, with creation day 10, send days 0
                // or 5 are refused and 10 to 31 are accepted.
                if (Integer.valueOf(attachedValue) > 31 || Integer.valueOf(attachedValue) < 0) {
                    return jspPage.setMessage("寄送日只能为1-31号");
                }
                if (Integer.valueOf(attachedValue) < Integer.valueOf(value)) {
                    return jspPage.setMessage("寄送日不允许小于创建日");
                }
            }
        }

        // Name_ comes from the hidden field rather than from the bean, so it is the title the form
        // carried.
        svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),DataRow.of("CorpNo_", getCorpNo(), "Code_", code, "Name_", name, "Value_", value,"AttachedValue_", attachedValue));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage("设置成功");
        return jspPage;
    }

    /**
     * Fallback editor for option-list settings. It reads the stored name, value and attached
     * value, and shows a select whose choices depend on the code, with off and on by default. It
     * adds a second input for CusCreditLiit and CostCalMethod, and on submit saves the value and
     * the attached value together.
     */
    private IPage processCommon2(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        String name = "";
        String value1 = "";
        String attachValue = "";

        ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue
                .callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet ds = svr.dataOut();
        if (!ds.eof()) {
            name = ds.getString("Name_");
            value1 = ds.getString("Value_");
            attachValue = ds.getString("AttachedValue_");
        } else {
            // With no stored row, the title comes from the option bean looked up by a name built
            // the way Spring names beans by default: if the first two characters are not both
            // uppercase, the first one is lowered. For example, CusCreditLiit becomes
            // cusCreditLiit, while a code beginning ERP keeps its name because its first two
            // letters are uppercase.
            String target = code;
            if (!target.substring(0, 2).toUpperCase().equals(target.substring(0, 2))) {
                // 首字母小写
                target = target.substring(0, 1).toLowerCase() + target.substring(1);
            }
            // The typed getBean call already returns an IBookOption; its title becomes the field
            // label.
            IBookOption optionBean = (IBookOption) Application.getContext().getBean(target, IBookOption.class);
            name = optionBean.getTitle();
        }

        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        // The field is named common whatever the code. Its stored value is set before the choices
        // are added, and on a submit readAll takes the submitted choice.
        OptionField fdCommon = new OptionField(form, name, "common");
        form.current().setValue(fdCommon.getField(), value1);

        // Each enum-backed code copies its own choice list; any code not listed gets the off/on
        // pair.
        if (code.equals(AllowArrangeCarRiskLevel.class.getSimpleName())) {
            fdCommon.copyValues(AllowArrangeCarRiskLevel.getOptions());
        } else if (code.equals(AccountVersionSettings.class.getSimpleName())) {
            fdCommon.copyValues(AccountVersionSettings.getOptions());
        } else if (code.equals(DefaultAcquisitionStatus.class.getSimpleName())) {
            fdCommon.copyValues(DefaultAcquisitionStatus.getOptions());
        } else if (code.equals(DefaultAffiliatedType.class.getSimpleName())) {
            fdCommon.copyValues(DefaultAffiliatedType.getOptions());
        } else if (code.equals(RecognitionIncome.class.getSimpleName())) {
            fdCommon.copyValues(RecognitionIncome.IncomeEnum.values());
        } else if (code.equals(RecognitionExpenditure.class.getSimpleName())) {
            fdCommon.copyValues(RecognitionExpenditure.ExpenditureEnum.values());
        } else if (code.equals(DriverSalaryValue.class.getSimpleName())) {
            // DriverSalaryValue stores 0 or 1 and shows the enum constant names as labels.
            fdCommon.put("0", DriverSalaryValue.SalaryValue.规划数据.name());
            fdCommon.put("1", DriverSalaryValue.SalaryValue.实际数据.name());
        } else if (code.equals(CostCalMethod.class.getSimpleName())) {
            fdCommon.copyValues(CostCalMethod.CostCalMethodEnum.values());
        } else {
            fdCommon.put("off", "关");
            fdCommon.put("on", "开");
        }

        OptionField fdCommon2 = null;
        // Both extra inputs are named common2 and both read and write AttachedValue_. They never
        // appear together, because they belong to different codes.
        if (code.equals(CusCreditLiit.class.getSimpleName())) {
            fdCommon2 = new OptionField(form, "保证金是否计算客户可用额度（关闭后，收款单不冲抵账款，则客户可用额度也不计算）", "common2");
            fdCommon2.put("off", "关");
            fdCommon2.put("on", "开");
            form.current().setValue(fdCommon2.getField(), attachValue);
        }

        StringField fdCommon3 = null;
        if (code.equals(CostCalMethod.class.getSimpleName())) {
            fdCommon3 = new StringField(form, "成本计算单价保留小数位", "common2");
            fdCommon3.setPlaceholder("默认4位，最多4位");
            form.current().setValue(fdCommon3.getField(), attachValue);

        }

        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        String value = fdCommon.getString();
        // For codes without an extra input this becomes an empty string, so the save sends an
        // empty AttachedValue_ even if a value was stored and loaded above.
        attachValue = fdCommon2 != null ? fdCommon2.getString() : "";

        if (code.equals(CostCalMethod.class.getSimpleName())) {
            attachValue = fdCommon3 != null ? fdCommon3.getString() : "";
            // 判断是否合法数字，不能有小数点
            if (!Utils.isEmpty(attachValue) && !attachValue.matches("[0-9]*")) {
                jspPage.setMessage("成本计算单价保留小数位必须为整数!");
                return jspPage;
            }
        }
        svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),DataRow.of("CorpNo_", getCorpNo(), "Code_", code, "Name_", name, "Value_", value,"AttachedValue_", attachValue));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage("设置成功");
        return jspPage;
    }
    
	/**
	 * Editor for seven report text settings saved together. Each is loaded through its class's
	 * static getter, and its label joins the record's name and remark. Items whose format is
	 * textarea get a multi-line field; the others get a single-line one.
	 */
	private IPage processReport(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;
        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        // 报表头
        var head = Application.getBean(ReportHead.class);
        items.add(new TFrmVineOptionCommonRecord(head.getKey(), head.getTitle(), "", "textarea")
                .setValue(ReportHead.getString(this)));

        // 报表进销存单据抬头
        var bcHead = Application.getBean(ReportTranBCHead.class);
        items.add(new TFrmVineOptionCommonRecord(bcHead.getKey(), bcHead.getTitle(), "（只允许一行，共80个字）", "")
                .setValue(ReportTranBCHead.value(this)));

        // 报表进销存单据脚注
        var bcFoot = Application.getBean(ReportTranBCFoot.class);
        items.add(new TFrmVineOptionCommonRecord(bcFoot.getKey(), bcFoot.getTitle(), "（最多允许4行，共255个字）", "textarea")
                .setValue(ReportTranBCFoot.value(this)));

        // 报表二维码广告文
        var barcode = Application.getBean(ReportBarcode.class);
        items.add(new TFrmVineOptionCommonRecord(barcode.getKey(), barcode.getTitle(), "（只允许1行，共10个字）", "")
                .setValue(ReportBarcode.getAd(this)));

        // 报表抬头靠左顶弟抬头栏
        var beTitle = Application.getBean(ReportTranBETitle.class);
        items.add(new TFrmVineOptionCommonRecord(beTitle.getKey(), beTitle.getTitle(), "", "")
                .setValue(ReportTranBETitle.value(this)));

        // 报表进销存联系电话
        var beTel = Application.getBean(ReportTranBETel.class);
        items.add(new TFrmVineOptionCommonRecord(beTel.getKey(), beTel.getTitle(), "", "")
                .setValue(ReportTranBETel.value(this)));
        
        // 报表中的对账单脚注
        var arFoot = Application.getBean(ReportCheckARFoot.class);
        items.add(new TFrmVineOptionCommonRecord(arFoot.getKey(), arFoot.getTitle(), "（最多允许4行，共255个字）", "textarea")
                .setValue(ReportCheckARFoot.value(this)));
        
        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));

        for (TFrmVineOptionCommonRecord record : items) {
            // continue keeps a textarea item from also getting a single-line field with the same
            // name.
            if ("textarea".equals(record.getFormat())) {
                TextAreaField fdTextArea = new TextAreaField(form, String.format("%s%s", record.getName(), record.getRemark()), record.getCode());

                form.current().setValue(fdTextArea.getField(), record.getValue());
                continue;
            }
            StringField fdText = new StringField(form, String.format("%s%s", record.getName(), record.getRemark()), record.getCode());
            form.current().setValue(fdText.getField(), record.getValue());
        }
        
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // Every item is saved under its own key, taken from the request in list order, and the
        // loop stops at the first failure.
        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());
            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;
    }

    /**
     * Editor reached through the AllowScanBCMode key. It lists the barcode admin control switch
     * and the barcode admin account, and which inputs appear depends on the record codes and
     * formats tested in the loop. It loads its own script and adds a call to page_main().
     */
    private IPage processAllowERPSynchro(String code) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        // 条码管理员
        var bcControl = Application.getBean(ScanBCAdminControl.class);
        items.add(new TFrmVineOptionCommonRecord(bcControl.getKey(), bcControl.getTitle(), "", "select"));

        // 条码管理员帐号
        var bcAccount = Application.getBean(ScanBCAdminAccount.class);
        items.add(new TFrmVineOptionCommonRecord(bcAccount.getKey(), bcAccount.getTitle(), "off", ""));

        jspPage.addScriptFile("js/option/TFrmVineOptions_processAllowERPSynchro.js");
        jspPage.addCssFile("css/TFrmVineOptions.css");
        jspPage.addScriptCode(html -> html.println("page_main();"));

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        // Four independent tests run for each record. A non-select record gets a text field when
        // code is the literal AllowERPSynchro, and another when code is the literal
        // AllowScanBCMode. A select record gets the version list or the allow/deny switch when its
        // own code is ERPVersion or ScanBCAdminControl. A record matching none of these literals
        // gets no field.
        for (TFrmVineOptionCommonRecord record : items) {
            if (!"select".equals(record.getFormat())) {
                if ("AllowERPSynchro".equals(code)) {
                    StringField fdAllow = new StringField(form, record.getName(), record.getCode());
                    // In the AllowERPSynchro case, an empty stored value is replaced by the
                    // record's remark as the initial text.
                    if ("".equals(record.getValue())) {
                        form.current().setValue(fdAllow.getField(), record.getRemark());
                    } else {
                        form.current().setValue(fdAllow.getField(), record.getValue());
                    }
                }
            }
            if ("select".equals(record.getFormat()) && "ERPVersion".equals(record.getCode())) {
                OptionField fdERP = new OptionField(form, record.getName(), record.getCode());
                fdERP.put("华软ERP V8", "华软ERP V8");
                fdERP.put("华软ERP V6", "华软ERP V6");
                fdERP.put("华软ERP V7", "华软ERP V7");
                fdERP.put("用友ERP U8", "用友ERP U8");
                fdERP.put("金蝶ERP K3", "金蝶ERP K3");
                form.current().setValue(fdERP.getField(), record.getValue());
            }
            // 条码管理员帐号是否需要设置
            if ("select".equals(record.getFormat()) && "ScanBCAdminControl".equals(record.getCode())) {
                OptionField fdScan = new OptionField(form, record.getName(), record.getCode());
                fdScan.put("off", "不允许");
                fdScan.put("on", "允许");
                form.current().setValue(fdScan.getField(), record.getValue());
            }
            if (!"select".equals(record.getFormat()) && "AllowScanBCMode".equals(code)) {
                StringField fdBCMode = new StringField(form, record.getName(), record.getCode());
                form.current().setValue(fdBCMode.getField(), record.getValue());
            }
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // Both items are saved even when no field was drawn for one of them; its parameter is then
        // absent and null is sent.
        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;
    }

    /**
     * Editor for the three recipient contact fields of the corp's own record, drawn on the page
     * modify already prepared. The form posts to modify without a query string, so the hidden code
     * field carrying the request's code routes the submit back here. Only the three editable
     * fields are sent to modifyOurInfo; the read-only corp number and names are shown but not
     * saved.
     */
    private IPage processSenderInfo(UICustomPage jspPage)  {
        ServiceSign svr;
        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button is added before loading, so it appears even when the download fails.
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
        form1.setAction("TFrmVineOptions.modify");
        new StringField(form1, "企业编号", "CorpNo_").setReadonly(true);
        new StringField(form1, "企业简称", "ShortName_").setReadonly(true);
        new StringField(form1, "企业全称", "Name_").setReadonly(true);
        StringField col1 = new StringField(form1, "收件人姓名", "FastContact_");
        StringField col2 = new StringField(form1, "收件人电话", "FastTel_");
        StringField col3 = new StringField(form1, "收件人地址", "FastAddress_");

        // setHidden returns the field as an AbstractField, which is why col4 has that type. The
        // field carries the request's code back on submit.
        AbstractField col4 = new StringField(form1, "标记", "code").setHidden(true);
        form1.current().setValue(col4.getField(), this.getRequest().getParameter("code"));

        svr = AdminServices.TAppOurInfo.DownloadSingle.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        // head() holds the single record from DownloadSingle, and setRecord gives the form that
        // record to show.
        DataRow row1 = svr.dataOut().head();
        form1.setRecord(row1);
        form1.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            DataRow head = new DataRow();
            head.setValue("FastContact_", col1.getString());
            head.setValue("FastTel_", col2.getString());
            head.setValue("FastAddress_", col3.getString());

            svr = AdminServices.TAppOurInfo.modifyOurInfo.callRemote(new CenterToken(this), head); // 保存
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("设置寄件人信息成功！");
        }
        
        // The help line is added on a plain display and after a successful save; a failed load or
        // save returns before it.
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("寄往本公司的收件人姓名、电话、地址维护。");

        return jspPage;
    }

    /**
     * Editor for the corp's basic record, including a four-level area picker, on the page prepared
     * by modify. A display fills the form from DownloadSingle. A submit reloads the full record
     * through download, checks province and city, overlays the edited fields on that record and
     * sends it to Modify, so columns not on the form go back unchanged.
     */
    private IPage processBookInfoSet(UICustomPage jspPage) {
        UIFormVertical form1 = jspPage.createForm();
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("帐套基本资料维护。");
        ServiceSign svr;

        UIFooter footer = jspPage.getFooter();
        // As in the sender editor, the button is added first and the form posts to modify, relying
        // on the hidden code field to route the submit back here.
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));

        svr = AdminServices.TAppOurInfo.DownloadSingle.callRemote(new CenterToken(this), new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataRow record = svr.dataOut().head();

        form1.setAction("TFrmVineOptions.modify");
        StringField col1 = new StringField(form1, "企业简称", "ShortName_");
        StringField col2 = new StringField(form1, "企业全称", "Name_");
        StringField col3 = new StringField(form1, "企业邮箱", "CorpMailbox_");
        StringField col4 = new StringField(form1, "联系电话", "Tel_");
        StringField col5 = new StringField(form1, "企业负责人", "Contact_");

        OptionField fdArea1 = new OptionField(form1, "省份", "Area1_");
        BaseArea base = Application.getBean(BaseArea.class);
        List<String> area1 = base.getBaseArea("Area1_");
        // Every province returned by BaseArea becomes a choice whose value and label are the same
        // text. The stored province is preselected when it appears in that list.
        for (String area : area1) {
            fdArea1.put(area, area);
            if (area.equals(record.getString("Area1_"))) {
                form1.current().setValue(fdArea1.getField(), area);
            }
        }

        // The city, county and street fields are created empty. downloadArea receives the record
        // and all four fields to fill the lower levels.
        OptionField fdArea2 = new OptionField(form1, "城市", "Area2_");
        OptionField fdArea3 = new OptionField(form1, "县区", "Area3_");
        OptionField fdArea4 = new OptionField(form1, "街道", "Area4_");
        //下载区域
        base.downloadArea(form1, record, base, fdArea1, fdArea2, fdArea3, fdArea4);

        StringField col8 = new StringField(form1, "联系地址", "Address_");
        StringField col9 = new StringField(form1, "标记", "code");
        col9.setHidden(true);
        form1.current().setValue(col9.getField(), getRequest().getParameter("code"));

        // copyValues runs after the hidden code value is set and copies the downloaded record into
        // the same current row.
        form1.current().copyValues(record);
        form1.readAll();
        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> html.println("page_main();"));

        String submit = getRequest().getParameter("opera");
        // Only a missing opera parameter ends here. Unlike the other editors, an empty opera value
        // goes on to validation and saving.
        if (submit == null) {
            return jspPage;
        }

        // The full record is fetched again at save time, so the row sent to Modify starts from
        // every stored column, not only those on the form.
        DataSet ds = AdminServices.TAppOurInfo.download.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo())).dataOut();

        // The empty string and the two placeholder choices all count as no province selected.
        if ("".equals(fdArea1.getString()) || "(无)".equals(fdArea1.getString()) || "请选择".equals(fdArea1.getString())) {
            jspPage.setMessage("省份不允许为空！");
            return jspPage;
        }

        // The city may be left unset only when the province is the overseas entry; any other
        // province needs a real city choice.
        if (!"海外其它地区".equals(fdArea1.getString()) && ("".equals(fdArea2.getString()) || "(无)".equals(fdArea2.getString()) || "请选择".equals(fdArea2.getString()))) {
            jspPage.setMessage("城市不允许为空！");
            return jspPage;
        }
        DataRow headIn = new DataRow();
        // Copy first, then overwrite: the lines below replace only the edited columns, and CorpNo_
        // is forced to the current corp.
        headIn.copyValues(ds.current());
        headIn.setValue("CorpNo_", getCorpNo());
        headIn.setValue("ShortName_", col1.getString());
        headIn.setValue("Name_", col2.getString());
        headIn.setValue("CorpMailbox_", col3.getString());
        headIn.setValue("Tel_", col4.getString());
        headIn.setValue("Contact_", col5.getString());
        headIn.setValue("Area1_", fdArea1.getString());
        headIn.setValue("Area2_", fdArea2.getString());
        headIn.setValue("Area3_", fdArea3.getString());
        headIn.setValue("Area4_", fdArea4.getString());
        headIn.setValue("Address_", col8.getString());

        svr = AdminServices.TAppOurInfo.Modify.callRemote(new CenterToken(this), headIn); // 保存
        if (svr.isFail()) {
            jspPage.setMessage(String.format("帐套资料修改失败，失败原因：%s", svr.dataOut().message()));
        } else {
            // After a successful save, the area fields are filled again from headIn, so the
            // lower-level choices follow the province just saved.
            jspPage.setMessage("帐套资料修改成功！");
            
            //下载区域
            base.downloadArea(form1, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
        }
        return jspPage;
    }
    
    /**
     * 处理暂估会计科目
     */
    private IPage processEstimatedAcc(String code) {
        // Same pattern as the other account editors, applied to the receivable and payable
        // estimate accounts. Each is loaded through its static getAccCode, saved under its own
        // key, and the first failure stops the loop.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("系统参数修改");
        // 帮助
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数修改");

        ServiceSign svr;

        jspPage.addCssFile("css/TFrmVineOptions.css");
        List<TFrmVineOptionCommonRecord> items = new ArrayList<>();

        // 应收暂估科目
        var arAcc = Application.getBean(EstimatedARAccParameter.class);
        items.add(new TFrmVineOptionCommonRecord(
                arAcc.getKey(), 
                arAcc.getTitle(), 
                "请选择应收暂估会计科目", "")
                .setValue(EstimatedARAccParameter.getAccCode(this)));

        // 应付暂估科目
        var apAcc = Application.getBean(EstimatedAPAccParameter.class);
        items.add(new TFrmVineOptionCommonRecord(
                apAcc.getKey(), 
                apAcc.getTitle(), 
                "请选择应付暂估会计科目", "")
                .setValue(EstimatedAPAccParameter.getAccCode(this)));

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));

        StringField fdDrAccCode;

        for (TFrmVineOptionCommonRecord record : items) {
            fdDrAccCode = new StringField(form, record.getName(), record.getCode(), 1);
            fdDrAccCode.setDialog("showAccountEditDialog").setReadonly(true);
            form.current().setValue(fdDrAccCode.getField(), record.getValue());
        }
        form.readAll();

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        for (TFrmVineOptionCommonRecord item : items) {
            String value = getRequest().getParameter(item.getCode());

            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", item.getCode(), "Name_", item.getName(), "Value_", value));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }

        jspPage.setMessage("设置成功");
        return jspPage;
    }   

    /**
     * 默认任务状态设置，三个状态以英文逗号拼接后保存
     */
    private IPage processDefaultIssueApplyStatus(String code) {
        // The three fields start with the enum names 已处理, 已测试 and 已上线 as defaults. A stored value
        // replaces them only when it splits into exactly three parts.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        setLeftMenu(header);
        header.setPageTitle("任务状态设置");
        
        var section = new UISheetHelp(toolbar);
        section.addLine("系统参数设置");

        ServiceSign svr;

        svr = AdminServices.TAppVineOptions.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet ds = svr.dataOut();

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmVineOptions.modify?code=%s", code));
        
        var fdValue1 = new StringField(form, "任务状态1", "status1_");
        form.current().setValue(fdValue1.getField(), IssueApplyTotalEntity.ApplyStatusEnum.已处理.name());
        fdValue1.setPlaceholder("请输入任务状态1");
        fdValue1.setShowStar(true);
        var fdValue2 = new StringField(form, "任务状态2", "status2_");
        form.current().setValue(fdValue2.getField(), IssueApplyTotalEntity.ApplyStatusEnum.已测试.name());
        fdValue2.setPlaceholder("请输入任务状态2");
        fdValue2.setShowStar(true);
        var fdValue3 = new StringField(form, "任务状态3", "status3_");
        form.current().setValue(fdValue3.getField(), IssueApplyTotalEntity.ApplyStatusEnum.已上线.name());
        fdValue3.setPlaceholder("请输入任务状态3");
        fdValue3.setShowStar(true);

        // String.split drops trailing empty strings. A,B,C gives three parts and overrides the
        // defaults, and A,,C also gives three with an empty middle. A,B, gives only two, so the
        // defaults stay.
        if (!ds.eof()) {
            String[] statusArr = ds.getString("Value_").split(",");
            if (statusArr.length == 3) {
                form.current().setValue(fdValue1.getField(), statusArr[0]);
                form.current().setValue(fdValue2.getField(), statusArr[1]);
                form.current().setValue(fdValue3.getField(), statusArr[2]);
            }
        }

        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        // Here the result of readAll decides whether the request is a submission, instead of the
        // opera parameter that the other editors test.
        String submit = form.readAll();
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // The statuses are read raw from the request, and each must be non-empty. A status
        // containing a comma adds parts when the three are joined, so on the next load the split
        // gives more than three and the defaults are shown.
        String status1 = getRequest().getParameter("status1_");
        String status2 = getRequest().getParameter("status2_");
        String status3 = getRequest().getParameter("status3_");
        if (Utils.isEmpty(status1)) {
            return jspPage.setMessage("任务状态1不能为空");
        }
        if (Utils.isEmpty(status2)) {
            return jspPage.setMessage("任务状态2不能为空");
        }
        if (Utils.isEmpty(status3)) {
            return jspPage.setMessage("任务状态3不能为空");
        }
        String value = String.format("%s,%s,%s", status1, status2, status3);
        // The saved name is the bean's title, looked up at save time rather than taken from the
        // stored row.
        DefaultIssueApplyStatus defalutIssueApplyStatus = Application.getBean(DefaultIssueApplyStatus.class);
        svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "Code_", code, "Name_", defalutIssueApplyStatus.getTitle(),
                        "Value_", value));
        if (svr.isFail()) {
            // Failures in this editor report svr.message(), where the other editors report the
            // message of the returned data set.
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        jspPage.setMessage("设置成功");
        return jspPage;
    }

	/**
	 * Delegates to the superclass's callDefault with the given function id and returns its string
	 * result.
	 */
	public String _call(String funcId) throws Exception {	
		return super.callDefault(funcId);
	}
	
}
