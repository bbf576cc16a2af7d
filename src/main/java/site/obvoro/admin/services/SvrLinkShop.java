/*
 * Reads and updates shop rows in s_link_shop. Search can target any account set, while download
 * and adminModify work only on shops of the caller's account set. A missing shop is reported as a
 * WorkingException by both download and adminModify.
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

/**
 * 商城店铺（表 s_link_shop）
 */
@Component
public class SvrLinkShop implements IService {

    /**
     * 帐套 CorpNo_（默认为本帐套）的店铺，可选平台 PlatForm_、店铺编号或名称含 SearchText_；
     * IsSortShow_ 为 true 时按显示次序（空者在后），最多 MaxRecord_ 笔
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // A CorpNo_ in the input overrides the caller's account set. Without it, the caller's own
        // shops are searched.
        ParamQuery query = new ParamQuery("select * from s_link_shop where corp_no_=?",
                headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo());
        if (headIn.hasValue("PlatForm_"))
            query.add("and platform_=?", headIn.getString("PlatForm_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            query.add("and (shop_code_ like ? or shop_name_ like ?)", text, text);
        }
        // "sort_ is null" evaluates to 0 or 1, so rows with a sort order come first and rows
        // without one come last, each group ordered by sort_ and then shop code.
        query.add(headIn.getBoolean("IsSortShow_") ? "order by sort_ is null,sort_,shop_code_" : "order by shop_code_");
        // A MaxRecord_ of zero, a negative value or no MaxRecord_ adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 本帐套店铺 shop_code_ 的资料，于表头 */
    @DataValidate(value = "shop_code_", name = "店铺编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String shopCode = headIn.getString("shop_code_");
        DataSet shop = new ParamQuery("select * from s_link_shop where corp_no_=? and shop_code_=?", handle.getCorpNo(),
                shopCode).open();
        if (shop.eof())
            throw new WorkingException(String.format("店铺 %s 不存在", shopCode));
        DataSet dataOut = new DataSet();
        // Every column of the shop row is copied into the head, so callers read the fields from
        // dataOut.head().
        dataOut.head().items().putAll(shop.current().items());
        return dataOut.setOk();
    }

    /** 平台修改本帐套店铺 shop_code_ 的保证金 margin_、提现手续费 withdrawal_fee_ 与显示次序 sort_（可空） */
    @DataValidate(value = "shop_code_", name = "店铺编号")
    public DataSet adminModify(IHandle handle, DataRow headIn) throws WorkingException {
        String shopCode = headIn.getString("shop_code_");
        // A count of zero affected rows is taken to mean the shop does not exist. A missing sort_
        // is written as null.
        if (new ParamQuery("update s_link_shop set margin_=?,withdrawal_fee_=?,sort_=? where corp_no_=? and shop_code_=?",
                headIn.getDouble("margin_"), headIn.getDouble("withdrawal_fee_"), headIn.getValue("sort_"),
                handle.getCorpNo(), shopCode).execute() == 0)
            throw new WorkingException(String.format("店铺 %s 不存在", shopCode));
        return new DataSet().setOk();
    }
}
