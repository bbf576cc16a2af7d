/*
 * Reviews shop withdrawal orders in s_link_shop_withdrawal. search lists them across all account
 * sets with optional filters. transfer moves one order from awaiting transfer to transferred.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.ui.BalanceStatus;

/**
 * 商城店铺的提现单（表 s_link_shop_withdrawal）审核
 */
@Component
public class SvrMoneyReview implements IService {

    /** 各帐套的提现单，可选单号含 SearchText_ 或备注含之、单号 order_sn_、状态 status_，最多 MaxRecord_ 笔，新者在前 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // "1=1" lets each optional filter be appended with "and". SearchText_ and order_sn_ can be
        // combined.
        ParamQuery query = new ParamQuery("select * from s_link_shop_withdrawal where 1=1");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            query.add("and (order_sn_ like ? or remark_ like ?)", text, text);
        }
        if (headIn.hasValue("order_sn_"))
            query.add("and order_sn_=?", headIn.getString("order_sn_"));
        if (headIn.hasValue("status_"))
            query.add("and status_=?", headIn.getInt("status_"));
        query.add("order by app_date_ desc");
        // The limit is appended after ordering, so it keeps the newest MaxRecord_ rows. Zero or no
        // value means no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 店铺 shop_code_ 待转账的提现单 order_sn_ 改为已转账 */
    @DataValidate(value = "shop_code_", name = "店铺代码")
    @DataValidate(value = "order_sn_", name = "提现单号")
    public DataSet transfer(IHandle handle, DataRow headIn) throws WorkingException {
        String orderSn = headIn.getString("order_sn_");
        // The status condition makes the change one-way and single-use. A second call on the same
        // order, or an order in any other status, updates 0 rows and raises the error.
        if (new ParamQuery("update s_link_shop_withdrawal set status_=? where shop_code_=? and order_sn_=? and status_=?",
                BalanceStatus.已转账.ordinal(), headIn.getString("shop_code_"), orderSn, BalanceStatus.待转账.ordinal())
                .execute() == 0)
            throw new WorkingException(String.format("提现单 %s 不存在或不是待转账状态", orderSn));
        return new DataSet().setOk();
    }
}
