package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * 平台费用汇总表：各帐套在年月 ym_ 的积分期初 init_amount_、本期增加 add_amount_（已生效平台费用单的积分）、本期减少
 * finish_amount_（其中已消费明细的积分）、期末 end_amount_，及目前的收费标准与下次收费年月
 */
@Component
public class SvrBillSNew implements IService {

    /** 条件：search_text_、帐套 obj_code_、客户 cus_code_、status_、payment_type_、期末 end_amount_（0 等于、1 大于、2 小于 0）、next_expense_ym_ */
    @DataValidate(value = "ym_", name = "查询年月")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        String ym = TAppCharge.checkYearMonth(headIn.getString("ym_"));
        String from = ym.substring(0, 4) + "-" + ym.substring(4) + "-01";
        String to = TAppCharge.nextMonth(ym).substring(0, 4) + "-" + TAppCharge.nextMonth(ym).substring(4) + "-01";
        ParamQuery query = new ParamQuery("select o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_ from s_ourinfo o where 1=1");
        if (headIn.hasValue("search_text_")) {
            String text = "%" + headIn.getString("search_text_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        if (headIn.hasValue("obj_code_"))
            query.add("and o.CorpNo_=?", headIn.getString("obj_code_"));
        if (headIn.hasValue("cus_code_"))
            query.add("and o.OwnerCusCode_=?", headIn.getString("cus_code_"));
        if (headIn.hasValue("status_"))
            query.add("and o.Status_=?", headIn.getInt("status_"));
        if (headIn.hasValue("payment_type_"))
            query.add("and o.PaymentType_=?", headIn.getInt("payment_type_"));
        DataSet dataOut = new DataSet();
        for (DataRow corp : query.add("order by o.CorpNo_").open()) {
            String corpNo = corp.getString("CorpNo_");
            double init = added(corpNo, "0000-01-01", from) - finished(corpNo, "0000-01-01", from);
            double add = added(corpNo, from, to);
            double finish = finished(corpNo, from, to);
            double end = init + add - finish;
            if (headIn.hasValue("end_amount_")) {
                int sign = headIn.getInt("end_amount_");
                if (sign == 0 ? end != 0 : sign == 1 ? end <= 0 : end >= 0)
                    continue;
            }
            DataSet standard = new ParamQuery("select StartYM_,PayStandard_ from " + TAppCharge.STANDARD
                    + " where CorpNo_=? and StartYM_<=? order by StartYM_ desc limit 1", corpNo, ym).open();
            String next = new ParamQuery("select coalesce(min(StartYM_),'') as ym_ from " + TAppCharge.STANDARD
                    + " where CorpNo_=? and StartYM_>?", corpNo, ym).open().getString("ym_");
            if (headIn.hasValue("next_expense_ym_") && !next.equals(headIn.getString("next_expense_ym_")))
                continue;
            dataOut.append().current().setValue("obj_code_", corpNo).setValue("obj_name_", corp.getString("ShortName_"))
                    .setValue("payment_type_", corp.getInt("PaymentType_")).setValue("init_date_", corp.getValue("AppDate_"))
                    .setValue("init_amount_", init).setValue("add_amount_", add).setValue("finish_amount_", finish)
                    .setValue("end_amount_", end).setValue("standard_ym_", standard.eof() ? "" : standard.getString("StartYM_"))
                    .setValue("standard_amount_", standard.eof() ? 0 : standard.getDouble("PayStandard_"))
                    .setValue("next_expense_ym_", next);
        }
        return dataOut.setOk();
    }

    /** 帐套在 [from, to) 生效的平台费用单的积分 */
    static double added(String corpNo, String from, String to) {
        return new ParamQuery("select coalesce(sum(integral_),0) as v_ from " + ExpenserecordHEntity.TABLE
                + " where cus_corp_no_=? and status_=? and tb_date_>=? and tb_date_<?", corpNo,
                TBStatusEnum.已生效.ordinal(), from, to).open().getDouble("v_");
    }

    /** 帐套在 [from, to) 已消费的明细积分（所属单据已生效） */
    static double finished(String corpNo, String from, String to) {
        return new ParamQuery("select coalesce(sum(b.integral_),0) as v_ from " + ExpenserecordHEntity.BODY + " b join "
                + ExpenserecordHEntity.TABLE + " h on h.tb_no_=b.tb_no_ where h.cus_corp_no_=? and h.status_=?"
                + " and b.finish_=1 and b.bill_date_>=? and b.bill_date_<?", corpNo, TBStatusEnum.已生效.ordinal(), from, to)
                .open().getDouble("v_");
    }
}
