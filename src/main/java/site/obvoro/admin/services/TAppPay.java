/*
 * Records a finished online top-up for an account. It checks that the account exists in s_ourinfo
 * and validates the amount with TAppCharge.checkNumber. It then inserts an effective payment row
 * (Status_ 1) into TAppCharge.PAY and adds the same amount to the account balance through
 * TAppCharge.changeBalance.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 在线充值（第三方支付成功后）：记为已生效的缴费（表 s_pay_record），每元兑换 1 藤币并计入帐套余额
 */
@Component
public class TAppPay implements IService {

    /** 帐套 CorpNo_ 的用户 UserCode_ 以 PayType_ 支付 PayMoney_ 元（订单号 TradeNo_）的充值 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "TradeNo_", name = "订单号")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        // The existence check runs first, so an unknown account gets neither a payment row nor a
        // balance change.
        if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", corpNo).open().eof())
            throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
        double money = TAppCharge.checkNumber(headIn.getString("PayMoney_"), "缴费金额");
        // PayMoney_ and PayTcoin_ both receive money, which gives one coin per unit paid. The
        // trade number is appended to Remark_ after a space, and UserCode_ fills both the creating
        // and the updating user.
        new ParamQuery("insert into " + TAppCharge.PAY + " (CorpNo_,PayDate_,PayProject_,PayType_,PayMoney_,PayTcoin_,Status_,Remark_,"
                + "AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,1,?,?,?,?,?)", corpNo, new Datetime().toFastDate(),
                headIn.getInt("PayProject_"), headIn.getInt("PayType_"), money, money,
                headIn.getString("Remark_") + " " + headIn.getString("TradeNo_"), headIn.getString("UserCode_"), new Datetime(),
                headIn.getString("UserCode_"), new Datetime()).execute();
        // This runs only after the insert has executed without throwing, and it adds the same
        // amount that was stored as the payment.
        TAppCharge.changeBalance(corpNo, money);
        return new DataSet().setOk();
    }
}
