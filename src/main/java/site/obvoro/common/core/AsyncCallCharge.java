/*
 * Recomputes corp balances in one UPDATE statement and then sends the operator of the handle a
 * message with the count of corps that were updated.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import site.obvoro.common.message.sender.MVDefaultSender;

/**
 * 帐套余额回算：余额为已生效缴费的兑换藤币减已生效消费，完成后以消息告知操作者
 */
public class AsyncCallCharge {
    private final IHandle handle;

    public AsyncCallCharge(IHandle handle) {
        this.handle = handle;
    }

    /** 回算帐套 corpNo 的余额，corpNo 为空时回算全部帐套 */
    public void callCharge(String corpNo) {
        // Example: effective payments of 100 and 30 tcoin and an effective expense of 50 give a
        // balance of 80. coalesce makes a corp with no records come out as 0 rather than null.
        ParamQuery query = new ParamQuery("update s_ourinfo o set Balance_="
                + "(select coalesce(sum(p.PayTcoin_),0) from s_pay_record p where p.CorpNo_=o.CorpNo_ and p.Status_=1)"
                + "-(select coalesce(sum(e.ExpenseTcoin_),0) from s_expense_record e where e.CorpNo_=o.CorpNo_ and e.Status_=1)");
        // Without this clause every row of s_ourinfo is recomputed.
        if (!Utils.isEmpty(corpNo))
            query.add("where o.CorpNo_=?", corpNo);
        int count = query.execute();
        // Sender and receiver are both the handle's user, and count is whatever executeUpdate
        // reported.
        new MVDefaultSender(handle.getUserCode(), "帐套余额回算完成",
                String.format("帐套 %s 的余额已回算，共 %d 个帐套", Utils.isEmpty(corpNo) ? "（全部）" : corpNo, count))
                .send(handle, handle.getUserCode());
    }
}
