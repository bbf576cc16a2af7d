/*
 * Builds one month's automatic platform fee document for an account. It picks the fee standard in
 * effect for the month and refuses standards marked free or months that already have a non-voided
 * automatic document. It then writes an effective header and one consumed body line under a new
 * number from SvrExpenseNew.newTBNo and marks the standard as charged (Final_ 1). The document
 * number is returned in the head.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * 平台费用的自动扣费：按收费标准生成帐套每月的平台费用单
 */
@Component
public class TAppTaskChargeNew implements IService {

    /**
     * 帐套 cus_corp_no_ 在年月 ym_ 适用的收费标准（起始年月不晚于 ym_ 的最近一笔，未免除）生成已生效的平台费用单（自动生成）：
     * 一笔当月已消费的平台使用费明细，金额为应缴标准、积分为应扣积分，收费标准记为已扣费；同月已有未作废的自动单据者不再生成
     */
    @DataValidate(value = "cus_corp_no_", name = "帐套代码")
    @DataValidate(value = "ym_", name = "年月")
    public DataSet autoMakeCharging(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("cus_corp_no_");
        // The month is checked and normalised by TAppCharge.checkYearMonth before any query uses
        // it.
        String ym = TAppCharge.checkYearMonth(headIn.getString("ym_"));
        // The standard in effect is the latest whose StartYM_ is not after ym. Example: with
        // standards starting in the third and sixth months, a request for the eighth month uses
        // the sixth month's row.
        DataSet standard = new ParamQuery("select UID_,StartYM_,PayStandard_,Tcoin_,Free_ from " + TAppCharge.STANDARD
                + " where CorpNo_=? and StartYM_<=? order by StartYM_ desc limit 1", corpNo, ym).open();
        if (standard.eof())
            throw new WorkingException(String.format("帐套 %s 没有 %s 适用的收费标准", corpNo, ym));
        // A free standard stops the run before any document is created, and its start month is
        // named in the message.
        if (standard.getBoolean("Free_"))
            throw new WorkingException(String.format("帐套 %s 自 %s 起的收费标准已免除", corpNo, standard.getString("StartYM_")));
        // This day and the same day one month later are the window for the duplicate check. The
        // day is also the date of the new document.
        FastDate day = new Datetime(ym).toFastDate();
        // Only automatic documents that are not voided count, so a month whose earlier document
        // was voided can be generated again.
        DataSet done = new ParamQuery("select tb_no_ from " + ExpenserecordHEntity.TABLE + " where cus_corp_no_=? and record_type_=?"
                + " and status_<>? and tb_date_>=? and tb_date_<?", corpNo, ExpenserecordHEntity.RecordTypeEnum.自动生成.ordinal(),
                TBStatusEnum.已作废.ordinal(), day, day.inc(Datetime.DateType.Month, 1)).open();
        if (!done.eof())
            throw new WorkingException(String.format("帐套 %s 已生成 %s 的平台费用单 %s", corpNo, ym, done.getString("tb_no_")));
        // A number is taken only after every check has passed.
        String tbNo = SvrExpenseNew.newTBNo();
        // The subject is the month followed by the platform fee project name; it is used as both
        // the header remark and the line subject.
        String subject = ym + ExpenserecordHEntity.ExpenseProjectEnum.平台使用费.name();
        // The header stores the standard's amount and coins, and keeps StartYM_ so the document
        // points back to the standard it came from.
        new ParamQuery("insert into " + ExpenserecordHEntity.TABLE + " (tb_no_,tb_date_,cus_corp_no_,expense_project_,amount_,"
                + "integral_,status_,record_type_,expense_standard_ym_,remark_,create_user_,create_time_,update_user_,update_time_)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", tbNo, day, corpNo,
                ExpenserecordHEntity.ExpenseProjectEnum.平台使用费.ordinal(), standard.getDouble("PayStandard_"),
                standard.getDouble("Tcoin_"), TBStatusEnum.已生效.ordinal(), ExpenserecordHEntity.RecordTypeEnum.自动生成.ordinal(),
                standard.getString("StartYM_"), subject, handle.getUserCode(), new Datetime(), handle.getUserCode(),
                new Datetime()).execute();
        // A single line, it_ 1, repeats the header amount and coins, with finish_ set to 1.
        new ParamQuery("insert into " + ExpenserecordHEntity.BODY + " (tb_no_,it_,bill_date_,subject_,amount_,integral_,finish_)"
                + " values (?,1,?,?,?,?,1)", tbNo, day, subject, standard.getDouble("PayStandard_"), standard.getDouble("Tcoin_"))
                .execute();
        // The standard is marked charged only after both inserts have executed.
        new ParamQuery("update " + TAppCharge.STANDARD + " set Final_=1 where UID_=?", standard.getInt("UID_")).execute();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }
}
