/*
 * Keeps the third-party payment log in s_paylog across the life of a payment. append stores a
 * prepayment row with status 0 for the caller's account and user. modify later moves that row to a
 * final status, only while it is still 0. search lists rows in a date range and adds readable
 * platform and status names through the name helper.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 第三方支付流水（表 s_paylog）
 */
@Component
public class TAppPayLog implements IService {
    /**
     * The index matches the stored Platform_ number: 0, 1 and 2 map to these names in order.
     */
    private static final List<String> PLATFORMS = List.of("公众号", "微信", "支付宝");
    /**
     * The index matches Status_: 0 is the prepayment state that append writes and modify requires.
     */
    private static final List<String> STATUS = List.of("预付款", "成功", "失败");

    /**
     * 日期 PayStartDate_ 至 PayEndDate_ 的支付流水，可选条件：CorpNo_（帐套或用户帐号）、Platform_、Status_、TransactionId_；
     * 各笔另有平台名称 platform 与状态名称 status
     */
    @DataValidate(value = "PayStartDate_", name = "起始日期")
    @DataValidate(value = "PayEndDate_", name = "截止日期")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Each date is cut to its first 10 characters, the date part. The end date gets 23:59:59
        // appended, so between covers the whole last day.
        ParamQuery query = new ParamQuery("select * from s_paylog where AppDate_ between ? and ?",
                headIn.getString("PayStartDate_").substring(0, 10), headIn.getString("PayEndDate_").substring(0, 10) + " 23:59:59");
        if (headIn.hasValue("CorpNo_"))
            query.add("and (CorpNo_=? or UserCode_=?)", headIn.getString("CorpNo_"), headIn.getString("CorpNo_"));
        if (headIn.hasValue("Platform_"))
            query.add("and Platform_=?", headIn.getInt("Platform_"));
        if (headIn.hasValue("Status_"))
            query.add("and Status_=?", headIn.getInt("Status_"));
        if (headIn.hasValue("TransactionId_"))
            query.add("and TransactionId_=?", headIn.getString("TransactionId_"));
        DataSet dataOut = query.add("order by AppDate_ desc").open();
        // Adds the names as extra fields. For example, Platform_ 1 becomes the second name in
        // PLATFORMS, while a value outside the list, such as 5, is shown as "5".
        for (DataRow row : dataOut)
            row.setValue("platform", name(PLATFORMS, row.getInt("Platform_")))
                    .setValue("status", name(STATUS, row.getInt("Status_")));
        // Returns the cursor to the first record after the loop.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 登记本帐套当前用户的预付款流水：订单号 TradeNo_、金额 Fee_、内容 Body_、平台 Platform_、OpenId_ */
    @DataValidate(value = "TradeNo_", name = "订单号")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // Zero and negative fees are rejected before anything is written.
        if (headIn.getDouble("Fee_") <= 0)
            throw new WorkingException("金额必须大于0");
        // The account and user come from the caller's handle, not from headIn. Status_ starts at
        // 0, and AppDate_ is set by the database clock.
        new ParamQuery("insert into s_paylog (CorpNo_,UserCode_,TradeNo_,Fee_,Body_,OpenId_,Platform_,Status_,AppDate_)"
                + " values (?,?,?,?,?,?,?,0,now())", handle.getCorpNo(), handle.getUserCode(), headIn.getString("TradeNo_"),
                headIn.getDouble("Fee_"), headIn.getString("Body_"), headIn.getString("OpenId_"), headIn.getInt("Platform_")).execute();
        return new DataSet().setOk();
    }

    /** 预付款流水 TradeNo_ 改为支付结果 Status_，记下交易号 TransactionId_、附加 Attach_、商户 MchId_；返回其 UserCode_ */
    @DataValidate(value = "TradeNo_", name = "订单号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String tradeNo = headIn.getString("TradeNo_");
        // The Status_=0 condition means only a pending row can change. A second call for the same
        // trade number updates zero rows and throws, so the result is applied once.
        if (new ParamQuery("update s_paylog set Status_=?,TransactionId_=?,Attach_=?,MchId_=? where TradeNo_=? and Status_=0",
                headIn.getInt("Status_"), headIn.getString("TransactionId_"), headIn.getString("Attach_"), headIn.getString("MchId_"),
                tradeNo).execute() == 0)
            throw new WorkingException(String.format("支付流水 %s 不存在或已处理", tradeNo));
        DataSet dataOut = new DataSet();
        // The user code is read back after the update so the caller can find whose payment this
        // was.
        dataOut.head().setValue("UserCode_", new ParamQuery("select UserCode_ from s_paylog where TradeNo_=?", tradeNo).open()
                .getString("UserCode_"));
        return dataOut.setOk();
    }

    /**
     * Turns a stored number into its label, falling back to the number as text when it is out of
     * the list's range.
     */
    private static String name(List<String> names, int index) {
        return index >= 0 && index < names.size() ? names.get(index) : String.valueOf(index);
    }
}
