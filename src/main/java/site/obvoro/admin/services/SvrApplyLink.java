/*
 * Manages link cards in the SCMNetAccredit table, which pair a supplier corp with a customer corp,
 * from both the supplier side and the customer side. Searches and status reads query local
 * SCMNetAccredit rows keyed by the session's corp number and fall back to the book-info table for
 * candidate companies. Applications are written through a TAppLinkCard bean, which either reuses a
 * blank, non-final card or appends a new one. Agreeing to an application chains remote calls to
 * the center and to the partner's book inside a local Transaction. That transaction is committed
 * only after every step has passed its stopRun check. createApply reaches appendAppLy remotely
 * and, for two industry codes, finishes both sides at once through connecteSyn.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.user.EasyDefault;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.crm.services.TAppLinkCard;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance for each lookup of this bean.
 */
@LastModified(name = "王小明", date = "2023-10-27")
@Component
@Scope("prototype")
public class SvrApplyLink extends CustomService {

    /**
     * Supplier-side search for a customer to link with. An open card from this corp to the given
     * downstream customer code is returned first. Only when none exists does it list candidate
     * companies from the book-info table, by CorpNo_ or else by Mobile_. It returns false with a
     * message when CusCode_ is missing, or when neither CorpNo_ nor Mobile_ is sent.
     */
    public boolean searchLinkCus() throws WorkingException, ServiceExecuteException {
        DataRow headIn = dataIn().head();
        // CusCode_ is required because it keys the existing-card lookup just below.
        if (!headIn.hasValue("CusCode_")) {
            dataOut().setMessage("客户代码不能为空！");
            return false;
        }
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where SupCode_='%s' and DownCusCode_='%s'", this.getCorpNo(), headIn.getString("CusCode_"));
        cdsLink.add("and Final_=false");
        cdsLink.open();
        // An unfinished card already exists, so the partner's short name and corp number are
        // written onto the current row. The caller then gets the same CorpNo_ column that the
        // candidate search would return.
        if (!cdsLink.eof()) {
            String corpNo = cdsLink.getString("CusCode_");
            cdsLink.setValue("ShortName_", OurInfoList.getShortName(corpNo));
            cdsLink.setValue("CorpNo_", corpNo);
            dataOut().appendDataSet(cdsLink);
            return true;
        }
        BuildQuery f = new BuildQuery(this);
        // CorpNo_ wins over Mobile_ when the request carries both.
        if (headIn.hasValue("CorpNo_")) {
            f.byField("oi.CorpNo_", headIn.getString("CorpNo_"));
        } else if (headIn.hasValue("Mobile_")) {
            String mobile = headIn.getString("Mobile_");
            // The same mobile value is matched against both the manager phone and the tel column.
            f.byLink(new String[]{"oi.ManagerPhone_", "oi.Tel_"}, mobile);
        } else {
            dataOut().setMessage("手机号不能为空！");
            return false;
        }
        // Only companies whose Status_ is 1 or 2 are listed.
        f.byParam("oi.Status_ in(1,2)");
        f.add("select oi.*,s.CardNo_,s.Final_ from %s oi", systemTable.getBookInfo());
        // The left join keeps companies that have no card with this supplier. Their CardNo_ and
        // Final_ come back null, which lets the caller tell linked candidates from new ones.
        f.add("left join %s s on s.SupCode_='%s' and s.CusCode_=oi.corpno_", "SCMNetAccredit", this.getCorpNo());
        dataOut().appendDataSet(f.open());

        return true;
    }

    /**
     * Customer-side mirror of searchLinkCus. The roles are swapped: this corp is CusCode_ and the
     * partner is matched by UpSupCode_. There are no empty-input checks, and the candidate list is
     * limited to Status_ 2.
     */
    public IStatus searchLinkSup(DataSet dataIn, DataSet dataOut) throws WorkingException, ServiceExecuteException {
        DataRow headIn = dataIn.head();
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where CusCode_='%s' and UpSupCode_='%s'", this.getCorpNo(), headIn.getString("SupCode_"));
        cdsLink.add("and Final_=false");
        cdsLink.open();
        if (!cdsLink.eof()) {
            // On this side the partner corp sits in SupCode_, not CusCode_.
            String corpNo = cdsLink.getString("SupCode_");
            cdsLink.setValue("ShortName_", OurInfoList.getShortName(corpNo));
            cdsLink.setValue("CorpNo_", corpNo);
            dataOut.appendDataSet(cdsLink);
            return success();
        }

        // 按企业编号或手机号查找企业
        BuildQuery f = new BuildQuery(this);
        f.byField("oi.Status_", 2);
        if (headIn.hasValue("CorpNo_")) {
            f.byField("oi.CorpNo_", headIn.getString("CorpNo_"));
        } else {
            f.byLink(new String[]{"oi.ManagerPhone_", "oi.Tel_"}, headIn.getString("Mobile_"));
        }
        f.add("select oi.*,s.CardNo_,s.Final_ from %s oi", systemTable.getBookInfo());
        // The join direction is reversed from searchLinkCus: the card's CusCode_ is this corp and
        // its SupCode_ is the candidate.
        f.add("left join %s s on s.CusCode_='%s' and s.SupCode_=oi.corpNo_", "SCMNetAccredit", this.getCorpNo());
        dataOut.appendDataSet(f.open());
        return success();
    }

    /**
     * Reports the link between this supplier and a downstream customer code whether or not the
     * card is final. With no card, Final_ is false and ExistLink is false, and CardNo_ and
     * UpSupCode_ are left unset. It always returns true.
     */
    public boolean getLinkStatus() {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where SupCode_='%s' and DownCusCode_='%s'", this.getCorpNo(), headIn.getString("CusCode_"));
        cdsLink.open();

        // If several cards match, only the first row's values are reported.
        if (!cdsLink.eof()) {
            dataOut().head().setValue("Final_", cdsLink.getBoolean("Final_"));
            dataOut().head().setValue("CardNo_", cdsLink.getString("CardNo_"));
            dataOut().head().setValue("UpSupCode_", cdsLink.getString("UpSupCode_"));
        } else {
            dataOut().head().setValue("Final_", false);
        }
        // ExistLink uses the same eof test that chose the branch above, so it is true exactly when
        // Final_ came from a card.
        dataOut().head().setValue("ExistLink", !cdsLink.eof());
        return true;
    }

    /**
     * Customer-side mirror of getLinkStatus. It keys on CusCode_ and UpSupCode_ and returns
     * DownCusCode_ instead of UpSupCode_.
     */
    public IStatus getStatusFromCusToSup(DataSet dataIn, DataSet dataOut) {
        DataRow headIn = dataIn.head();
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where CusCode_='%s' and UpSupCode_='%s'", this.getCorpNo(), headIn.getString("SupCode_"));
        cdsLink.open();

        if (!cdsLink.eof()) {
            dataOut.head().setValue("Final_", cdsLink.getBoolean("Final_"));
            dataOut.head().setValue("CardNo_", cdsLink.getString("CardNo_"));

            dataOut.head().setValue("DownCusCode_", cdsLink.getString("DownCusCode_"));
        } else {
            dataOut.head().setValue("Final_", false);
        }
        dataOut.head().setValue("ExistLink", !cdsLink.eof());
        return success();
    }

    /**
     * Files an application through the center's appendAppLy, passing the caller's head row
     * unchanged. The card number comes back in the remote result. When the target corp's industry
     * code is one of two listed values, connecteSyn completes the link inside the same transaction
     * before the commit.
     */
    public boolean createApply() throws DataValidateException, WorkingException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            DataSet dataOut = AdminServices.SvrApplyLink.appendAppLy.callRemote(new CenterToken(this), headIn).getDataOutElseThrow();

            // 特定行业的客户直接完成互联对接
            String cardNo = dataOut.head().getString("CardNo_");
            String corpNo = headIn.getString("CorpNo_");
            String industryCode = OurInfoList.getIndustryCode(corpNo);

            // Comparing from the literal side keeps a null industry code from throwing here.
            if ("YJ003".equals(industryCode) || "HZJS01".equals(industryCode)) {
                this.connecteSyn(cardNo);
            }
            // The commit is reached only after connecteSyn returns without throwing.
            tx.commit();
        }

        return true;
    }

    /**
     * Supplier-side application. A blank, non-final card owned by this corp (no customer and no
     * downstream code) is reused when one exists; otherwise a new card is appended. In both paths
     * CusCode_ becomes the requested CorpNo_ and DownCusCode_ the requested CusCode_.
     */
    public boolean appendAppLy() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where SupCode_='%s'", this.getCorpNo());
        cdsLink.add("and DownCusCode_='' and CusCode_='' and Final_=false");
        cdsLink.open();

        TAppLinkCard appLink = Application.getBean(this, TAppLinkCard.class);
        DataRow appHeadIn = appLink.dataIn().head();
        // No reusable blank card was found, so a full new card is built with CardType_ 0,
        // CusUPLevel_ 2 and a fixed remark.
        if (cdsLink.eof()) {
            appHeadIn.setValue("CusCode_", headIn.getString("CorpNo_"));
            appHeadIn.setValue("SupCode_", this.getCorpNo());
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", false);
            // The end date is 1188 months after today; for example, a card appended in January
            // expires in January 99 years later.
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 1188));
            appHeadIn.setValue("CusUPLevel_", 2);
            appHeadIn.setValue("DownCusCode_", headIn.getString("CusCode_"));
            appHeadIn.setValue("Remark_", "互联申请自动建立");
            // A failed Append stops the call with the bean's own message as a
            // DataValidateException.
            if (!appLink.Append()) {
                DataValidateException.stopRun(appLink.message(), true);
            }
        } else {
            // The reuse path sets only CardNo_ and the two customer codes before Modify, so the
            // card's other stored fields stay as they were.
            appHeadIn.setValue("CardNo_", cdsLink.getString("CardNo_"));
            appHeadIn.setValue("CusCode_", headIn.getString("CorpNo_"));
            appHeadIn.setValue("DownCusCode_", headIn.getString("CusCode_"));
            if (!appLink.Modify()) {
                DataValidateException.stopRun(appLink.message(), true);
            }
        }
        // Both paths read CardNo_ from the bean's output, so a newly appended card reports the
        // number assigned by TAppLinkCard.
        dataOut().head().setValue("CardNo_", appLink.dataOut().head().getString("CardNo_"));
        return true;
    }

    /**
     * Customer-side mirror of appendAppLy. It reuses a blank card where this corp is CusCode_ and
     * both supplier codes are empty. A new card gets SupCode_ from the requested CorpNo_ and
     * UpSupCode_ from the requested SupCode_.
     */
    public IStatus createApplyToSup(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where CusCode_='%s'", this.getCorpNo());
        cdsLink.add("and UpSupCode_='' and SupCode_='' and Final_=false");
        cdsLink.open();

        TAppLinkCard appLink = Application.getBean(this, TAppLinkCard.class);
        DataRow appHeadIn = appLink.dataIn().head();
        if (cdsLink.eof()) {
            appHeadIn.setValue("CusCode_", this.getCorpNo());
            appHeadIn.setValue("SupCode_", headIn.getString("CorpNo_"));
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", false);
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 1188));
            appHeadIn.setValue("CusUPLevel_", 2);
            appHeadIn.setValue("UpSupCode_", headIn.getString("SupCode_"));
            appHeadIn.setValue("Remark_", "互联申请自动建立");
            if (!appLink.Append()) {
                DataValidateException.stopRun(appLink.message(), true);
            }
        } else {
            appHeadIn.setValue("CardNo_", cdsLink.getString("CardNo_"));
            appHeadIn.setValue("SupCode_", headIn.getString("CorpNo_"));
            appHeadIn.setValue("UpSupCode_", headIn.getString("SupCode_"));
            if (!appLink.Modify()) {
                DataValidateException.stopRun(appLink.message(), true);
            }
        }
        dataOut.head().setValue("CardNo_", appLink.dataOut().head().getString("CardNo_"));
        return success();
    }

    /**
     * Withdraws a supplier-side application by blanking CusCode_ and DownCusCode_ through Modify.
     * The row is kept, so while Final_ stays false it again matches the blank-card query in
     * appendAppLy and can be reused.
     */
    public boolean cancelApply() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("互联卡号不允许为空！", !headIn.hasValue("CardNo_"));
        TAppLinkCard appLink = Application.getBean(this, TAppLinkCard.class);
        DataRow appHeadIn = appLink.dataIn().head();
        appHeadIn.setValue("CardNo_", headIn.getString("CardNo_"));
        appHeadIn.setValue("CusCode_", "");
        appHeadIn.setValue("DownCusCode_", "");
        if (!appLink.Modify()) {
            DataValidateException.stopRun(appLink.message(), true);
        }
        return true;
    }

    /**
     * Customer-side withdrawal deletes the card row instead of blanking it. The row is found only
     * when CusCode_ is this corp, so cards belonging to other corps are not touched.
     */
    public IStatus cancelApplyToSup(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("互联卡号不允许为空！", !headIn.hasValue("CardNo_"));
        String cardNo = headIn.getString("CardNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CardNo_=N'%s' and CusCode_='%s'", "SCMNetAccredit", cardNo,
                this.getCorpNo());
        cdsTmp.open();
        // An unknown card number, or one held by another customer, stops here before anything is
        // deleted.
        DataValidateException.stopRun(String.format("没有找到此互联卡号 %s ，无法修改！", cardNo), cdsTmp.eof());

        cdsTmp.delete();
        return success();
    }

    /**
     * Sets Final_ on a card found by number alone, whoever owns it, and then writes a history
     * line. Both CardNo_ and Final_ must be present in the request.
     */
    public boolean updateFinal() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("互联卡号不允许为空！", !headIn.hasValue("CardNo_"));
        DataValidateException.stopRun("互联卡状态不允许为空！", !headIn.hasValue("Final_"));
        String cardNo = headIn.getString("CardNo_");
        boolean fnl = headIn.getBoolean("Final_");

        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select * from %s", "SCMNetAccredit");
        cdsLink.add("where CardNo_='%s'", cardNo);
        cdsLink.open();
        DataValidateException.stopRun(String.format("卡号【%s】不存在，无法停用互联卡！", cardNo), cdsLink.eof());
        // 更新互联卡状态
        cdsLink.edit();
        cdsLink.setValue("Final_", fnl);
        cdsLink.post();

        // The verb is picked from fnl: true gives the first word and false the second. The line
        // records who changed which card.
        String tempStr = String.format("%s %s了互联卡 %s", getSession().getUserName(), fnl ? "启用" : "停用", cardNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Lists open applications in both directions in one output. It first adds cards where this
     * corp is the customer, DownCusCode_ is filled and UpSupCode_ is empty, with partner data
     * joined on SupCode_ and IsSup false. It then adds cards where this corp is the supplier,
     * UpSupCode_ is filled and DownCusCode_ is empty, joined on CusCode_ with IsSup true.
     */
    public IStatus getApplyList(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select lc.*,oi.ShortName_,oi.CorpNo_,oi.Type_ as CorpNoType,oi.Contact_,oi.Tel_ from %s lc", "SCMNetAccredit");
        cdsLink.add("inner join %s oi on oi.CorpNo_=lc.SupCode_", systemTable.getBookInfo());
        cdsLink.add("where lc.CusCode_='%s' and lc.Final_=false and lc.DownCusCode_<>''", this.getCorpNo());
        cdsLink.add("and (lc.UpSupCode_='' or lc.UpSupCode_ is null)");
        cdsLink.open();
        while (cdsLink.fetch()) {
            dataOut.append().copyRecord(cdsLink.current());
            // setValue writes to the row just appended, so each copied record is tagged with its
            // direction.
            dataOut.setValue("IsSup", false);
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lc.*,oi.ShortName_,oi.CorpNo_,oi.Type_ as CorpNoType,oi.Contact_,oi.Tel_ from %s lc", "SCMNetAccredit");
        cdsTmp.add("inner join %s oi on oi.CorpNo_=lc.CusCode_", systemTable.getBookInfo());
        cdsTmp.add("where lc.SupCode_='%s' and lc.Final_=false and lc.UpSupCode_<>'' ", this.getCorpNo());
        cdsTmp.add("and (lc.DownCusCode_='' or lc.DownCusCode_ is null)");
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataOut.append().copyRecord(cdsTmp.current());
            dataOut.setValue("IsSup", true);
        }
        return success();
    }

    /**
     * Counts the same two sets as getApplyList without the join and adds them. For example, 3
     * customer-side rows plus 2 supplier-side rows gives ApplyNum 5. The first count keys on the
     * handle's corp number and the second on this service's.
     */
    public DataSet getApplyNum(IHandle handle, DataRow headIn) {
        MysqlQuery cdsLink = new MysqlQuery(this);
        cdsLink.add("select count(*) as CountSup from %s", "SCMNetAccredit");
        cdsLink.add("where CusCode_='%s' and Final_=false and DownCusCode_<>''", handle.getCorpNo());
        cdsLink.add("and (UpSupCode_='' or UpSupCode_ is null)");
        cdsLink.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select count(*) as CountCus from %s", "SCMNetAccredit");
        cdsTmp.add("where SupCode_='%s' and Final_=false and UpSupCode_<>'' ", this.getCorpNo());
        cdsTmp.add("and (DownCusCode_='' or DownCusCode_ is null)");
        cdsTmp.openReadonly();

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("ApplyNum", cdsLink.getInt("CountSup") + cdsTmp.getInt("CountCus"));
        return dataOut.setState(1);
    }

    /**
     * Customer agrees to a supplier's application. The steps are: read the card from the center,
     * create a local supplier record for the card's SupCode_ corp, and write the new supplier code
     * back to the card as UpSupCode_. It then stamps VineCorp_ on that supplier and updates the
     * matching customer in the supplier's book. Any failed step throws before the commit.
     */
    public boolean agreeApply() throws DataValidateException, WorkingException, SupNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            DataValidateException.stopRun("互联卡号不允许为空！", !headIn.hasValue("CardNo_"));
            String cardNo = headIn.getString("CardNo_");

            // 查询互联申请
            ServiceSign svr1 = AdminServices.ApiLinkCard.getLinkCardByCardNo.callRemote(
                    new CenterToken(this), new DataRow().setValue("CardNo_", cardNo));
            // The failure check runs before the result set is read, so a failed lookup reports the
            // remote message rather than the not-found one.
            DataValidateException.stopRun(svr1.dataOut().message(), svr1.isFail());
            DataSet cdsLink = svr1.dataOut();
            DataValidateException.stopRun(String.format("卡号【%s】不存在，无法同意互联！", cardNo), cdsLink.eof());

            // 在本账套建立供应商资料
            String supCorpNo = cdsLink.getString("SupCode_");
            // callLocal creates the supplier record in this corp's own book.
            ServiceSign svrSup = ScmServices.ApiSupInfo.cusAppendSup.callLocal(this,
                    new DataRow().setValue("SupCorpNo_", supCorpNo));
            DataValidateException.stopRun(svrSup.dataOut().message(), svrSup.isFail());
            DataSet dataOut = svrSup.dataOut();
            // 回写互联卡的供应商代码
            String supCode = dataOut.head().getString("SupCode_");
            ServiceSign svr2 = AdminServices.ApiLinkCard.updateUpSupCode.callRemote(
                    new CenterToken(this),
                    new DataRow().setValue("CardNo_", cardNo).setValue("UpSupCode_", supCode));
            DataValidateException.stopRun(svr2.dataOut().message(), svr2.isFail());

            // 修改供应商的互联企业
            EntityOne<SupInfoEntity> cdsSup = EntityOne.open(this, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new SupNotFindException(supCode));
            // VineCorp_ on the local supplier record points at the supplier's corp number.
            cdsSup.update(item -> item.setVineCorp_(supCorpNo));

            // 更新供应商账套中对应客户的互联企业
            DataRow headIn3 = new DataRow()
                    .setValue("DownCusCode_", cdsLink.getString("DownCusCode_"))
                    .setValue("CusCorpNo_", this.getCorpNo());
            // RemoteToken addresses the supplier's book, where the customer named by the card's
            // DownCusCode_ gets this corp as its linked corp.
            ServiceSign svr3 = CrmServices.ApiCusInfo.updateByCusCode.callRemote(
                    new RemoteToken(this, supCorpNo), headIn3);
            DataValidateException.stopRun(svr3.message(), !svr3.isOk());
            tx.commit();

            //返回简称
            dataOut().append().setValue("ShortName_", cdsSup.get().getShortName_());
        }
        return true;
    }

    /**
     * Supplier agrees to a customer's application. The steps are: read the card, set VineCorp_ on
     * the customer's own supplier record, and then link or create the matching customer in this
     * book. Finally it writes DownCusCode_ with Final_ true back to the card at the center and
     * commits.
     */
    public IStatus agreeApplySup(DataSet dataIn, DataSet dataOut) throws DataValidateException, CusNotFindException, WorkingException, ServiceExecuteException, CorpNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            DataValidateException.stopRun("互联卡号不允许为空！", !headIn.hasValue("CardNo_"));
            String cardNo = headIn.getString("CardNo_");

            // 查询互联申请
            ServiceSign svrLink = AdminServices.ApiLinkCard.getLinkCardByCardNo.callRemote(
                    new CenterToken(this), new DataRow().setValue("CardNo_", cardNo));
            DataValidateException.stopRun(svrLink.dataOut().message(), svrLink.isFail());
            DataSet cdsLink = svrLink.dataOut();
            DataValidateException.stopRun(String.format("卡号【%s】不存在，无法同意互联！", cardNo), cdsLink.eof());

            // 写入记录到采购单位的供应商资料
            String supCode = cdsLink.getString("UpSupCode_");
            // UpSupCode_ is the code of this supplier inside the customer's book, and CusCode_ is
            // the customer's corp number.
            String cusCorpNo = cdsLink.getString("CusCode_");

            // 更新采购方供应商资料的互联企业
            ServiceSign svrSup = ScmServices.ApiSupInfo.updateVineCorp.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    new DataRow().setValue("SupCode_", supCode).setValue("SupCorpNo_", this.getCorpNo())
            );
            DataValidateException.stopRun(svrSup.message(), svrSup.isFail());

            // 已指定客户代码则直接关联，否则自动新建客户资料
            String downCusCode = headIn.getString("DownCusCode_");
            String cusName = "";
            // An existing local customer code is linked only if it exists under this corp in
            // cusinfo; otherwise the data-validate stop fires.
            if (headIn.hasValue("DownCusCode_")) {
                // 关联本账套已有的客户资料
                MysqlQuery cdsCus = new MysqlQuery(this);
                cdsCus.add("select * from %s", "cusinfo");
                cdsCus.add("where CorpNo_='%s'", this.getCorpNo());
                cdsCus.add(" and Code_='%s'", downCusCode);
                cdsCus.open();
                DataValidateException.stopRun(String.format("【%s】的客户资料中不存在代码为【%s】的资料", this.getCorpNo(), downCusCode), cdsCus.eof());
                cdsCus.edit();
                cdsCus.setValue("VineCorp_", cusCorpNo);
                cdsCus.post();
                // cusName is read from the edited customer row and later returned as ShortName_.
                cusName = cdsCus.getString("ShortName_");
            } else {
                //在自己的账套中建立
                OurInfoEntity bookInfo = OurInfoList.get(cusCorpNo).orElseThrow(() -> new CorpNotFindException(cusCorpNo));

                TAppCusInfo app = Application.getBean(this, TAppCusInfo.class);
                DataRow headIn2 = app.dataIn().head();
                headIn2.setValue("ShortName_", bookInfo.getShortName_());
                headIn2.setValue("Name_", bookInfo.getName_());
                headIn2.setValue("Contact_", bookInfo.getContact_());
                headIn2.setValue("Mobile_", bookInfo.getManagerPhone_());
                headIn2.setValue("Tel1_", bookInfo.getTel_());
                headIn2.setValue("Fax_", bookInfo.getFax_());
                headIn2.setValue("Email_", bookInfo.getCorpMailbox_());
                headIn2.setValue("InitAmount_", 0);
                headIn2.setValue("Remark_", "");
                // The new customer is created with OutUPLevel_ 2, Discount_ 1 and Final_ true. Its
                // address goes into Area5_ while Area1_ to Area4_ stay empty.
                headIn2.setValue("OutUPLevel_", 2);
                headIn2.setValue("Discount_", 1);
                headIn2.setValue("Final_", true);
                headIn2.setValue("Area1_", "");
                headIn2.setValue("Area2_", "");
                headIn2.setValue("Area3_", "");
                headIn2.setValue("Area4_", "");
                headIn2.setValue("Area5_", bookInfo.getAddress_());
                headIn2.setValue("SalesMode_", 0);
                headIn2.setValue("SalesArea_", "");
                headIn2.setValue("VineCorp_", cusCorpNo);

                // 未订购汇率菜单且没有默认币别时，创建人民币
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    // Looks for an enabled default currency. Only when there is none is a CNY row
                    // with two decimal places inserted as default, followed by CurrencyRate.del.
                    EntityMany<CurrencyHeadEntity> entity = EntityMany.open(this, CurrencyHeadEntity.class, where -> {
                        where.eq("Disable_", 0);
                        where.eq("Default_", 1);
                    });

                    if (entity.isEmpty()) {
                        entity.insert(item -> {
                            item.setCorpNo_(this.getCorpNo());
                            item.setCode_("CNY");
                            item.setName_("CNY");
                            item.setPoint_(2);
                            item.setDisable_(false);
                            item.setDefault_(true);
                            item.setRemark_("");
                            item.setNewRate_(0.0);
                        });
                        CurrencyRate.del(this);
                    }
                }

                // The customer's currency is copied from the partner's book info, not from the
                // currency row handled above.
                headIn2.setValue("Currency_", bookInfo.getCurrency_());
                headIn2.setValue("GetLastUP_", false);

                // 新增客户资料
                boolean appended = app.Append();
                DataValidateException.stopRun(app.message(), !appended);
                // The customer code is assigned by TAppCusInfo on Append; it replaces the empty
                // request value before the center write-back.
                downCusCode = app.dataOut().head().getString("Code_");
                cusName = app.dataOut().head().getString("ShortName_");
            }

            ServiceSign svrUpLink = AdminServices.ApiLinkCard.updateDownCusCode.callRemote(
                    new CenterToken(this),
                    new DataRow().setValue("CardNo_", cardNo)
                            .setValue("DownCusCode_", downCusCode)
                            .setValue("Final_", true));
            DataValidateException.stopRun(svrUpLink.dataOut().message(), svrUpLink.isFail());
            tx.commit();

            //返回简称
            dataOut.head().setValue("ShortName_", cusName);
        }
        return success();
    }

    /**
     * Completes both sides immediately after a supplier's application; it runs only inside
     * createApply's transaction. It creates a supplier record in the customer's book remotely,
     * writes that code back to the card, and links the local customer named by the card's
     * DownCusCode_. It then saves that supplier as an option for the customer's main user. The
     * card's Final_ is not changed here.
     */
    private void connecteSyn(String cardNo) throws DataValidateException, WorkingException {
        // 互联申请后直接完成双方对接
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("互联卡号不允许为空！", Utils.isEmpty(cardNo));

        // The customer corp comes from the original request's CorpNo_, and the supplier is this
        // corp.
        String cusCorpNo = headIn.getString("CorpNo_");
        String supCorpNo = this.getCorpNo();

        //查询互联申请
        ServiceSign svr1 = AdminServices.ApiLinkCard.getLinkCardByCardNo.callRemote(
                new CenterToken(this), new DataRow().setValue("CardNo_", cardNo));
        DataValidateException.stopRun(svr1.dataOut().message(), svr1.isFail());
        DataSet cdsLink = svr1.dataOut();
        DataValidateException.stopRun(String.format("卡号【%s】不存在，无法同意互联！", cardNo), cdsLink.eof());

        //在客户账套中建立供应商资料
        ServiceSign svrSup = ScmServices.ApiSupInfo.cusAppendSup.callRemote(new RemoteToken(this, cusCorpNo),
                new DataRow().setValue("SupCorpNo_", supCorpNo));
        DataValidateException.stopRun(svrSup.dataOut().message(), svrSup.isFail());
        DataSet dataOut = svrSup.dataOut();
        //回写互联卡的供应商代码
        String supCode = dataOut.head().getString("SupCode_");
        ServiceSign svr2 = AdminServices.ApiLinkCard.updateUpSupCode.callRemote(
                new CenterToken(this),
                new DataRow().setValue("CardNo_", cardNo).setValue("UpSupCode_", supCode));
        DataValidateException.stopRun(svr2.dataOut().message(), svr2.isFail());

        //更新本账套客户的互联企业
        ServiceSign svr3 = CrmServices.ApiCusInfo.updateByCusCode.callLocal(this, new DataRow()
                .setValue("DownCusCode_", cdsLink.getString("DownCusCode_"))
                .setValue("CusCorpNo_", cusCorpNo)
        );
        DataValidateException.stopRun(svr3.message(), svr3.isFail());
        DataValidateException.stopRun(svr3.dataOut().message(), svr3.isFail());

        //设置客户主账号的默认供应商
        DataSet dataIn2 = new DataSet();
        // The main user code is the corp number followed by 01; for example, corp C100 gives
        // C10001.
        dataIn2.head().setValue("UserCode", cusCorpNo + "01");
        dataIn2.append();
        // The option code is the simple class name of EasyDefault, and its value is the new
        // supplier code.
        dataIn2.setValue("Code_", EasyDefault.class.getSimpleName());
        dataIn2.setValue("Value_", supCode);
        ServiceSign svr4 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), dataIn2);
        // A failure here raises WorkingException rather than a data-validate stop, so createApply
        // does not commit.
        if (svr4.isFail()) {
            throw new WorkingException(svr4.dataOut().message());
        }
    }

}
