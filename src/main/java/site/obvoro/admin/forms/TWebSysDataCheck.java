/*
 * Builds an admin "system data check" dashboard and the pages it links to, which queue background
 * recalculation jobs, list device codes and draft documents, and clear fast-print report settings.
 * execute renders cards whose links and "详细" URLs name other public methods of this class as
 * "TWebSysDataCheck.<method>". Most recalculation pages share one flow: build a search form, set a
 * default start month, call readAll, and queue an AsyncService job only when the request carries a
 * "submit" parameter. calLimit, calTakeNum and calAvaiStock queue their job at once and redirect
 * to the dashboard, passing their notice through the "msg" slot of the user's "TWebSysDataCheck"
 * MemoryBuffer, which execute shows once and then clears. cancel passes its notice to
 * cancelFastPrint the same way through the "TWebSysDataCheck.cancelFastPrint" buffer.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.text.ParseException;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIContent;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Scope prototype makes the container hand out a new instance on each lookup, so request data read
 * through getRequest and getUserCode is never shared between instances.
 */
@Webform(module = "it", name = "数据库管理", group = MenuGroupEnum.其它工具)
@Permission("base.account.manage")
@Component
@Scope("prototype")

@LastModified(name = "王小明", date = "2024-01-04")
public class TWebSysDataCheck extends CustomForm {

    /**
     * Plugin hook for this form: every implementation that PluginsFactory finds for it may add its
     * own card to the dashboard content, after the built-in cards.
     */
    public interface TWebSysDataCheck_executeImpl extends PluginsImpl {
        void addUISheetCard(UIContent content);
    }

    /**
     * Builds the dashboard in a fixed order: finance card, stock card, device code card, draft
     * card, an optional password card, fast-print card, then plugin cards. getVerifyInfo and
     * checkPassword are remote calls that throw WorkingException when they fail, so a failure in
     * either one stops the whole dashboard instead of showing a partial page.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp toolbar1 = new UISheetHelp(toolbar);
        toolbar1.addLine("系统数据检查，可以执行账款、库存等回算操作");

        // 第1部分：财务数据区块
        UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
        section1.setCaption("财务数据回算");
        // Each href is relative and names a method of this class after the dot. Renaming a method
        // means changing its link here as well, or the link stops reaching it.
        new UIText(section1).setText("<a href='TWebSysDataCheck.calLimit'>信用额度回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calBank'>银行存款回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calAR'>应收账款回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calAP'>应付账款回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calAcc'>科目余额回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calItemAcc'>项目科目余额回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calObjAcc'>对象科目余额回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calCashAcc'>现金流量科目余额回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calCPIV'>进项发票汇总回算</a>");
        new UIText(section1).setText("<a href='TWebSysDataCheck.calCRIV'>销项发票汇总回算</a>");

        // 第2部分：库存区块
        UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
        section2.setCaption("库存数据回算");
        new UIText(section2).setText("<a href='TWebSysDataCheck.calStock'>库存数量回算</a>");
        new UIText(section2).setText("<a href='TWebSysDataCheck.calCostUP'>回算成本单价</a>");
        new UIText(section2).setText("<a href='TWebSysDataCheck.calTakeNum'>回算已领数量</a>");
        // The link target is spelled callDeptStock, which is exactly the name of the method below.
        // Keep the two identical.
        new UIText(section2).setText("<a href='TWebSysDataCheck.callDeptStock'>在制库存回算</a>");
        new UIText(section2).setText("<a href='TWebSysDataCheck.calAvaiStock'>MRP量及可用库存回算</a>");

        // 第3部分：设备码区块
        UISheetCard section3 = new UISheetCard(jspPage.getDocument().getContent());
        section3.setCaption("硬件设备码检查");
        // The "详细" link opens verifyDetail, which lists the per-user rows that make up the count
        // shown on this card.
        section3.getUrl().setName("详细").setUrl("TWebSysDataCheck.verifyDetail");

        // Remote count of device codes left unused past the service's threshold, read from its
        // "OverNum_" output. A service failure propagates and aborts the page.
        int overNum = this.getVerifyInfo();
        // %s applied to an int prints its decimal text, so a count of 3 produces "您目前有 3 个...".
        new UIText(section3).setText(String.format("您目前有 %s 个超过一个月未使用的硬件设备码！", overNum));
        // 第4部分：草稿单据检查区块
        UISheetCard section4 = new UISheetCard(jspPage.getDocument().getContent());
        section4.setCaption("草稿单据检查");
        // The card itself runs no query. The draft totals are fetched only when the user opens
        // showTBNum through this link.
        section4.getUrl().setName("详细").setUrl("TWebSysDataCheck.showTBNum");
        new UIText(section4).setText("此项是检查最近半年各单据的草稿单，您可以点击详细查看各单据草稿明细！");
        // 第5部分：密码安全检查区块
        boolean showCheckPassWord = this.checkPassword();    //是否显示密码安全检查
        if (showCheckPassWord) {
            UISheetCard section5 = new UISheetCard(jspPage.getDocument().getContent());
            section5.setCaption("密码安全检查");
            new UIText(section5).setText("您当前的登录密码仍为原始默认密码，存在安全隐患，请您及时修改您的登录密码！");
        }
        // 第6部分：取消报表快印区块
        UISheetCard section6 = new UISheetCard(jspPage.getDocument().getContent());
        section6.setCaption("取消报表快印");
        section6.getUrl().setName("详细").setUrl("TWebSysDataCheck.cancelFastPrint");
        new UIText(section6).setText("此项是查看系统已设置快印的报表，您可以点击详细取消快印设置");
        // Plugin cards are added in the order the factory returns them, after all built-in cards,
        // so they always appear at the bottom.
        PluginsFactory.getPluginsList(this, TWebSysDataCheck_executeImpl.class).forEach(item -> {
            item.addUISheetCard(jspPage.getDocument().getContent());
        });

        // Read-and-clear of the one-shot notice. calLimit, calTakeNum and calAvaiStock write "msg"
        // into this same buffer name before redirecting here. Resetting it to "" after display
        // means a refresh does not show the notice again. An empty value means there is no pending
        // notice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSysDataCheck")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Has no form step: each request queues the credit-limit job right away with the caller's user
     * code. Because the response is a redirect, the confirmation text travels through the
     * dashboard's buffer rather than through a page message.
     */
    public IPage calLimit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck")) {
            // AsyncService pattern used throughout: setSign picks the target service,
            // dataIn().head() carries the parameters, setSubject labels the task, and exec hands
            // it off. No method here reads a result back from the job.
            AsyncService app = new AsyncService(this);
            app.setSign(AdminServices.TAppCreditLine.calCusCreditLimit);
            DataRow headIn = app.dataIn().head();
            headIn.setValue("UserCode_", this.getUserCode());
            app.setSubject("信用额度回算");
            app.exec();
            buff.setValue("msg", "信用额度回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            // The redirect goes to the dashboard's default execute, which picks up the "msg" just
            // stored.
            return new RedirectPage(this, "TWebSysDataCheck");
        }
    }

    /**
     * Template for the month-based recalculation pages. A first visit only renders the form with
     * the current month filled in. Pressing the button posts back to this same method with
     * "submit", which queues the job and shows the confirmation on the returned page instead of
     * redirecting. The buffer name is unique to each page, so each page keeps its search values
     * apart from the others.
     */
    public IPage calBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("银行余额回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");

        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calBank")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calBank");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            // The current month, in yyyyMM form, is placed before readAll so that a value coming
            // from the request or the buffer can replace it.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            // readAll must run after every field is created and before fdYM.getString is read.
            // Otherwise the job would get the default month rather than what the user entered.
            search.readAll();

            // Only the parameter's presence matters. The button named "submit" sends it, while a
            // plain visit leaves it null, so the page just renders the form.
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(FinanceServices.TAppTaskBankInfo.calBankYM);
                DataRow headIn = app.dataIn().head();
                // The start month is passed as entered. The help line above says the job
                // recalculates from this month through the current month.
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("银行余额回算");
                app.exec();
                // No redirect here: the message is shown on the same page that still holds the
                // form.
                jspPage.setMessage("银行余额回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same flow as calBank. It queues the receivables job with "YM" and "UserCode_".
     */
    public IPage calAR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("应收账款回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");

        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calAR")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calAR");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.TAppTaskTranAR.calARYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("应收账款回算");
                app.exec();
                jspPage.setMessage("应收账款回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same flow as calBank. It queues the payables job with "YM" and "UserCode_".
     */
    public IPage calAP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("应付账款回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");

        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calAP")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calAP");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.TAppTaskTranAP.calAPYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("应付账款回算");
                app.exec();
                jspPage.setMessage("应付账款回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same flow as calBank, except the default start month comes from the locked accounting period
     * returned by the finance service rather than from today's month.
     */
    public IPage calAcc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("科目余额会算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calAcc")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calAcc");

            // Synchronous local service call. Its "YM_" output becomes the default start month on
            // each render.
            ServiceSign svrYm = FinanceServices.TAppACLockedSet.getAcLockedYM.callLocal(this);
            String ym = svrYm.dataOut().getString("YM_");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), ym);
            // Storing the locked month in the buffer as well as in the current row means the
            // buffer already holds that month when readAll runs.
            search.getBuffer().setValue(fdYM.getField(), ym);
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.TAppAccAmount.calAccYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("科目余额回算");
                app.exec();
                jspPage.setMessage("科目余额回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same as calAcc, including the default taken from the locked period, but it queues the item
     * account balance job. No page title is set here.
     */
    public IPage calItemAcc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calItemAcc")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calItemAcc");

            ServiceSign svrYm = FinanceServices.TAppACLockedSet.getAcLockedYM.callLocal(this);
            String ym = svrYm.dataOut().getString("YM_");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), ym);
            search.getBuffer().setValue(fdYM.getField(), ym);
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.SvrItemAccAmount.calItemAccYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("项目科目余额回算");
                app.exec();
                jspPage.setMessage("科目余额回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same as calAcc with the locked-period default, but it queues the object account balance job.
     * No page title is set here.
     */
    public IPage calObjAcc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calObjAcc")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calObjAcc");

            ServiceSign svrYm = FinanceServices.TAppACLockedSet.getAcLockedYM.callLocal(this);
            String ym = svrYm.dataOut().getString("YM_");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), ym);
            search.getBuffer().setValue(fdYM.getField(), ym);
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.SvrObjAccAmount.calObjAccYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("对象科目余额回算");
                app.exec();
                jspPage.setMessage("对象余额回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Account-balance style page for the cash-flow job. Unlike calAcc, its default start month is
     * the current month, not the locked period.
     */
    public IPage calCashAcc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calCashAcc")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calCashAcc");

            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.SvrCashAccAmount.calCashAccYM);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("现金流量科目余额回算");
                app.exec();
                jspPage.setMessage("现金流量余额回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Stock quantity recalculation with an optional part code and a peak-hour limit. Unlike the
     * other form pages, it returns early when the form is not submitted, and it may refuse a
     * submission with a message instead of queuing a job.
     */
    public IPage calStock() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("库存数量回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        // This help text states the rule that the condition further down enforces.
        section1.addLine("在工作高峰期间(08:00-18:00)，为保障其它用户可用性，不指定料号回算只允许回算最近2个月的数据！");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calStock")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calStock");

            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());

            //商品编号
            StringField fdPartCode = new StringField(search, "商品编号", "PartCode_");
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit == null) {
                // A plain visit ends here with only the form. The checks below run only on submit.
                return jspPage;
            }
            String ym = fdYM.getString();
            // The hour comes from the server's default time zone through Calendar, not from the
            // user's browser.
            Calendar cal = Calendar.getInstance();
            // The job is queued if any one of three conditions holds: the hour is before 08 or at
            // 18 or later; the month difference between now and the start month is 1 or less; or a
            // part code was given. For example, at 10:00 with no part code, a start of last month
            // (difference 1) is queued, while one two months back (difference 2) is refused. At
            // 18:00 any start month is accepted.
            if (cal.get(Calendar.HOUR_OF_DAY) < 8 || cal.get(Calendar.HOUR_OF_DAY) >= 18
                    || new Datetime().subtract(Datetime.DateType.Month, new Datetime(ym)) <= 1
                    || !"".equals(fdPartCode.getString())) {
                AsyncService app = new AsyncService(this);
                app.setSign(StockServices.TAppCalStock.calStock);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", ym);
                headIn.setValue("UserCode_", this.getUserCode());
                // With a part code, "PartCode_" and "Excute"=true go to the job, and the code is
                // added to the subject so tasks for single items can be told apart.
                if (!"".equals(fdPartCode.getString())) {
                    headIn.setValue("PartCode_", fdPartCode.getString());
                    headIn.setValue("Excute", true);
                    app.setSubject("库存数量回算" + fdPartCode.getString());
                } else {
                    app.setSubject("库存数量回算");
                }
                app.exec();
                jspPage.setMessage("库存数量回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            } else {
                // Refusal branch: no job is queued. The user only sees the rule repeated.
                jspPage.setMessage("在工作高峰期间(08:00-18:00)，为保障其它用户可用性，只允许回算最近2个月的数据！");
            }
        }

        return jspPage;
    }

    /**
     * Queues a cost unit-price recalculation over a date range, optionally for one part code. Both
     * dates are required fields. The job input holds "DateFrom", "DateTo" and, when given,
     * "PartCode_".
     */
    public IPage calCostUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("回算成本单价");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算指定时间范围内的成本单价");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calCostUP")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calCostUP");
            //请输入起始时间
            StringField fdDateFrom = new StringField(search, "起始时间", "DateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd").setRequired(true);
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The defaults are the first and last day of the current month, so an unchanged submit
            // covers exactly this month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            //请输入截止时间
            StringField fdDateTo = new StringField(search, "截止时间", "DateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd").setRequired(true);
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            //商品编号
            StringField fdPartCode = new StringField(search, "商品编号", "PartCode_");
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(AdminServices.TAppResetCostUP.RestoreTranInUPToCostUP);

                app.dataIn().head().setValue("DateFrom", fdDateFrom.getString());
                app.dataIn().head().setValue("DateTo", fdDateTo.getString());
                // An empty part code is not sent, so the job receives no part code at all rather
                // than an empty one.
                if (!"".equals(fdPartCode.getString())) {
                    app.dataIn().head().setValue("PartCode_", fdPartCode.getString());
                    app.setSubject("回算商品成本(按进货价回算成本价)" + fdPartCode.getString());
                } else {
                    app.setSubject("回算商品成本(按进货价回算成本价)");
                }
                app.exec();
                jspPage.setMessage("回算商品成本价 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Like calLimit, it queues at once and redirects. This job receives no input values, only its
     * sign and subject.
     */
    public IPage calTakeNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck")) {
            AsyncService app = new AsyncService(this);
            app.setSign(ManufactureServices.TAppTaskSubscribeDetail.resetTakeNum);
            app.setSubject("回算已领数量");
            app.exec();
            buff.setValue("msg", "回算已领数量 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            return new RedirectPage(this, "TWebSysDataCheck");
        }
    }

    /**
     * Same form flow as calBank. The job head carries only "YM"; no "UserCode_" is added on this
     * page.
     */
    public IPage callDeptStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("在制库存回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.callDeptStock")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.callDeptStock");

            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(ManufactureServices.SvrDeptStock.callDeptStock);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());

                app.setSubject("在制库存回算");
                app.exec();
                jspPage.setMessage("在制库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Queues the MRP quantity and available-stock job with no input values, then sends its notice
     * to the dashboard through the shared buffer.
     */
    public IPage calAvaiStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck")) {
            AsyncService app = new AsyncService(this);
            app.setSign(StockServices.TAppTaskPartStock.calMrpNum);
            app.setSubject("MRP量及可用库存回算");
            app.exec();
            buff.setValue("msg", "可用库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            return new RedirectPage(this, "TWebSysDataCheck");
        }
    }

    /**
     * Same flow as calBank. It queues the input-invoice summary job with "YM" and "UserCode_".
     */
    public IPage calCPIV() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("进项发票汇总回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calCPIV")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calCPIV");

            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(FinanceServices.TAppTaskTranCPIV.calHistoryCPIV);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("YM", fdYM.getString());
                headIn.setValue("UserCode_", this.getUserCode());

                app.setSubject("进项发票汇总回算");
                app.exec();
                jspPage.setMessage("进项发票汇总回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Same flow as calCPIV for output invoices. It uses the lower-case keys "ym_" and
     * "user_code_", both for the form field and for the job input.
     */
    public IPage calCRIV() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("销项发票汇总回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");
        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calCRIV")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calCRIV");

            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "ym_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                app.setSign(FinanceServices.TAppTaskTranCRIV.calHistoryCRIV);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("ym_", fdYM.getString());
                headIn.setValue("user_code_", this.getUserCode());

                app.setSubject("销项发票汇总回算");
                app.exec();
                jspPage.setMessage("销项发票汇总回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Read-only list of device codes. On a service failure only the message is shown, with no
     * grid.
     */
    public IPage verifyDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("硬件设备码检查");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("检查所有用户超过30天未使用的设备码");
        // Remote call with an empty DataSet, authorised by a CenterToken built from this form.
        // Each returned row supplies UserCode_, UserName_, VerifyCode_ and DiffDay_.
        ServiceSign svr = AdminServices.TAppSysDataCheck.getVerifyInfo_detail.callRemote(new CenterToken(this), new DataSet());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        UserField col1 = new UserField(grid, "用户简称", "UserCode_", "UserName_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, "设备认证", "VerifyCode_", 4);
        // Each verify code links to the account security-level page, with the row's user code
        // passed as "code".
        col2.createUrl((record, url) -> {
            // 设置超链接参数
            url.setSite("TFrmSCMAccount.setSecurityLevel");
            url.putParam("code", record.getString("UserCode_"));
        });
        DoubleField col3 = new DoubleField(grid, "未使用天数", "DiffDay_", 4);
        // 适应手机与微信端
        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{it, col1});
            grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
        }
        return jspPage;
    }

    /**
     * Lists draft document counts by type from a local service. Both the name and the count link
     * to showTBNumDetail, passing the row's "TB_" as "tb".
     */
    public IPage showTBNum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("草稿单据检查");
        ServiceSign svr = AdminServices.SvrCheckDraftTB.search.callLocal(this, new DataSet());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        // "TB_" is also the link parameter value, so this column identifies the document type that
        // the detail page loads.
        StringField col1 = new StringField(grid, "单据类别", "TB_", 3);
        StringField col2 = new StringField(grid, "单据名称", "TBName_", 6);
        col2.setShortName("");
        col2.createUrl((record, url) -> { // 设置超链接参数
            url.setSite("TWebSysDataCheck.showTBNumDetail");
            url.putParam("tb", record.getString("TB_"));
        });
        DoubleField col3 = new DoubleField(grid, "数量", "Num_");
        // 设置超链接参数
        col3.createUrl((record, url) -> {
            url.setSite("TWebSysDataCheck.showTBNumDetail");
            url.putParam("tb", record.getString("TB_"));
        });
        StringField col4 = new StringField(grid, "备注", "Remark_", 6);
        // 适应手机与微信端
        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{it, col2}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col1, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col4});
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help for this page is looked up by its page name, so the key must change if the method
        // is renamed.
        PageHelp.get(toolbar, "TWebSysDataCheck.showTBNum");
        return jspPage;
    }

    /**
     * Shows the draft documents of one type. The type code arrives as the "tb" parameter from
     * showTBNum's links and is sent to the detail service as "TB_".
     */
    public IPage showTBNumDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        // Two breadcrumb entries lead back to the dashboard and to the summary page.
        header.addLeftMenu("TWebSysDataCheck.showTBNum", "草稿单据检查");
        header.setPageTitle("草稿单据明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TWebSysDataCheck.showTBNumDetail")) {
            // 单据类别
            String tb = jspPage.getValue(buff, "tb");
            // On failure, the message replaces the grid, but the breadcrumb and title set above
            // remain.
            ServiceSign svr = AdminServices.SvrCheckDraftTB.detail.callLocal(this, DataRow.of("TB_", tb));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 单据编号
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            col1.setAlign("center");
            // 单据日期
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            UserField col3 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");
            col3.setAlign("center");
            DateTimeField col4 = new DateTimeField(grid, "更新日期", "UpdateDate_");
            UserField col5 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            col4.setAlign("center");
            DateTimeField col6 = new DateTimeField(grid, "建档日期", "AppDate_");
            // 备注
            StringField col7 = new StringField(grid, "备注", "Remark_", 15);
            // 适应手机与微信端
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7});
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TWebSysDataCheck.showTBNumDetail");
        }
        return jspPage;
    }

    // 查看快印报表
    public IPage cancelFastPrint() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("取消报表快印");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("取消已设置快印的报表，取消后需在打印处重新设置。");

        UIFooter footer = jspPage.getFooter();
        // The check-all target id matches the name given to each row's checkbox below.
        footer.setCheckAllTargetId("report");
        footer.addButton("取消", "javascript:submitForm('form3')");
        // 搜索部分
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TWebSysDataCheck.cancelFastPrint")) {
            jspPage.addScriptCode((html) -> {
                html.println("blockCheck();");
            });
            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.cancelFastPrint");
            new StringField(search, "报表查询", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 调用服务
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.current());
            dataIn.setValue("MachineNo_", this.getClient().getId());//打印机对应的设备
            ServiceSign svr = AdminServices.TAppReport.searchFastPrint.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            // The grid is built inside this form, so the checkbox values reach cancel as repeated
            // "report" parameters.
            acform.setAction("TWebSysDataCheck.cancel");
            acform.setId("form3");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            StringField select = new StringField(grid, "选择", "sel", 2);
            select.setShortName("");
            select.setAlign("center").createText((record1, html) -> {
                // The value joins class and code with a comma, for example Class_ "A" and Code_
                // "B" give "A,B". cancel splits on commas, so both parts must be comma-free to
                // come back intact.
                html.print("<input type=\"checkBox\" name=\"report\" value=\"%s,%s\" />", record1.getString("Class_"),
                        record1.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "报表名称", "ReportName_", 10);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "报表编号", "Code_", 4);
            StringField col3 = new StringField(grid, "纸张名称", "PageName_", 4);
            StringField col4 = new StringField(grid, "打印机", "PrintName_", 6);
            BooleanField col5 = new BooleanField(grid, "快印", "Default_", 3);
            // True renders as "YES" and false as an empty cell.
            col5.setBooleanText("YES", "");
            // 适应手机与微信端
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{select, it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }
            // Shows, once, the result notice that cancel stored before redirecting here, then
            // clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 取消快印
    public IPage cancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TWebSysDataCheck.cancelFastPrint")) {
            // getParameterValues returns null when no box is checked, which the next branch
            // handles.
            String[] items = getRequest().getParameterValues("report");
            // 如果没有选择需要取消的报表
            if (items == null) {
                buff.setValue("msg", "请先勾选需要取消的报表！");
                return new RedirectPage(this, "TWebSysDataCheck.cancelFastPrint");
            }
            //服务取消快印
            for (String item : items) {
                String[] arr = item.split(",");
                DataRow dataIn = new DataRow();
                dataIn.setValue("ClassName_", arr[0]);
                dataIn.setValue("RptCode_", arr[1]);
                dataIn.setValue("Default_", false);
                ServiceSign svr = AdminServices.TAppReport.Set_DefaultReport.callRemote(new CenterToken(this), dataIn);
                // 如果取消快印失败
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TWebSysDataCheck.cancelFastPrint");
                }
                // This text is written after every successful pair, so the user sees it only when
                // every selected report was cleared.
                buff.setValue("msg", "勾选报表已取消快印");
            }
        }
        return new RedirectPage(this, "TWebSysDataCheck.cancelFastPrint");
    }

    // 密码是否为原始默认密码
    private boolean checkPassword() throws WorkingException {
        // 调用服务
        ServiceSign svr = AdminServices.TAppSysDataCheck.checkPassWord.callRemote(new CenterToken(this), DataRow.of("Password_", "123456"));
        if (svr.isFail()) {
            // Failure is raised rather than hidden, so the dashboard cannot render without this
            // answer.
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        return ds.head().getBoolean("ShowCheckPassWord");
    }

    // 未使用超30天的设备码数量
    private int getVerifyInfo() throws WorkingException {
        ServiceSign svr = AdminServices.TAppSysDataCheck.getVerifyInfo.callRemote(new CenterToken(this), new DataSet());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        return dataOut.head().getInt("OverNum_");
    }

    /**
     * Passes the function id straight to the base class's callDefault and returns its result
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


    /**
     * Same flow as calCRIV, including the "ym_" and "user_code_" keys, but it queues the platform
     * points summary job.
     */
    public IPage calIntegral() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebSysDataCheck", "系统数据检查");
        header.setPageTitle("平台积分汇总回算");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("回算起始年月到当前月的数据");

        //搜索模块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebSysDataCheck.calIntegral")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebSysDataCheck.calIntegral");
            //请输入起始年
            StringField fdYM = new StringField(search, "起始年月", "ym_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setPattern("\\d{4}\\d{2}");
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            //按钮
            new ButtonField(search.getButtons(), "回算", "submit", "search");

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                AsyncService app = new AsyncService(this);
                // The sign selects the points summary service. Its input is the start month and
                // the caller's user code.
                app.setSign(AdminServices.TAppTaskTranIntegral.calHistoryIntegral);
                DataRow headIn = app.dataIn().head();
                headIn.setValue("ym_", fdYM.getString());
                headIn.setValue("user_code_", this.getUserCode());
                app.setSubject("平台积分汇总回算");
                app.exec();
                jspPage.setMessage("平台积分汇总回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }
}
