/*
 * Reads and writes link cards in the TAppLinkCard table by card number. The two update methods
 * share update, which always stamps the current user and time and throws when the card number
 * matches no row. One side records its supplier code and always sets Final_ true, while the other
 * records its customer code and sets Final_ to the value sent.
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
import site.obvoro.common.crm.services.TAppLinkCard;

/**
 * 互联申请所用的互联卡读写：上游帐套 SupCode_ 中下游的客户代码 DownCusCode_，下游帐套 CusCode_ 中上游的供应商代码 UpSupCode_
 */
@Component
public class ApiLinkCard implements IService {

    /** 互联卡 CardNo_，无则无记录 */
    @DataValidate(value = "CardNo_", name = "互联卡号")
    public DataSet getLinkCardByCardNo(IHandle handle, DataRow headIn) {
        // Selects every column; an unknown card number gives an empty set rather than an error.
        return new ParamQuery(String.format("select * from %s where CardNo_=?", TAppLinkCard.TABLE),
                headIn.getString("CardNo_")).open().setOk();
    }

    /** 回写互联卡 CardNo_ 在下游帐套中的供应商代码 UpSupCode_，互联随之生效（下游同意上游的申请） */
    @DataValidate(value = "CardNo_", name = "互联卡号")
    @DataValidate(value = "UpSupCode_", name = "供应商代码")
    public DataSet updateUpSupCode(IHandle handle, DataRow headIn) throws WorkingException {
        // Final_ is always true here.
        update(handle, headIn.getString("CardNo_"), "UpSupCode_=?,Final_=?", headIn.getString("UpSupCode_"), true);
        return new DataSet().setOk();
    }

    /** 回写互联卡 CardNo_ 在上游帐套中的客户代码 DownCusCode_，并按 Final_ 生效或停用 */
    @DataValidate(value = "CardNo_", name = "互联卡号")
    @DataValidate(value = "DownCusCode_", name = "客户代码")
    public DataSet updateDownCusCode(IHandle handle, DataRow headIn) throws WorkingException {
        // Final_ comes from the caller, so this call can both enable and disable the link.
        update(handle, headIn.getString("CardNo_"), "DownCusCode_=?,Final_=?", headIn.getString("DownCusCode_"),
                headIn.getBoolean("Final_"));
        return new DataSet().setOk();
    }

    private static void update(IHandle handle, String cardNo, String sets, Object... values) throws WorkingException {
        // The prefix ends with a comma so the caller's assignments continue the set list; sets
        // must therefore be non-empty and match values in order.
        ParamQuery query = new ParamQuery(String.format("update %s set UpdateUser_=?,UpdateDate_=?,", TAppLinkCard.TABLE),
                handle.getUserCode(), new Datetime());
        // Parameters bind in order: user, time, the caller's values, then the card number.
        query.add(sets, values).add("where CardNo_=?", cardNo);
        // Zero changed rows means no card with this number, so the caller gets an error instead of
        // a silent success.
        if (query.execute() == 0)
            throw new WorkingException(String.format("互联卡 %s 不存在", cardNo));
    }
}
