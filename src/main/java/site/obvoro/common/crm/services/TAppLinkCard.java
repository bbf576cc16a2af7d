/*
 * Manages link cards in table SCMNetAccredit, where each row ties an upstream account set SupCode_
 * to a downstream CusCode_ by a 10-digit card number. batchAppend and Append insert rows. Both
 * take card numbers from newCardNo and two 6-digit codes from password(), which share one
 * SecureRandom. batchAppend stores Final_ as 0, while Append takes Final_ from the request. The
 * handle-style methods report errors by throwing WorkingException, whereas the no-argument Append
 * and Modify read dataIn() and report errors through a dataOut() message and a false return.
 * Delete refuses a card with Final_ set, so Modify has to clear Final_ before that card can be
 * deleted.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 互联卡：上游帐套发出，下游帐套以激活码接入；生效（Final_）后上下游的互联授权成立
 */
@Component
@Scope("prototype")
public class TAppLinkCard extends CustomService implements IService {
    /**
     * Table name used by every statement in this class.
     */
    public static final String TABLE = "SCMNetAccredit";
    /**
     * Static, so all prototype instances draw card numbers and codes from this one generator.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * 为上游帐套 SupCode_ 批次建立 Num_（1 至 100）张类型为 CardType_（0 至 3）的互联卡，授权期为今天起一年；
     * 各卡的上游、下游激活码为 6 位数字
     */
    @DataValidate(value = "SupCode_", name = "上游代码")
    public DataSet batchAppend(IHandle handle, DataRow headIn) throws WorkingException {
        String supCode = headIn.getString("SupCode_");
        int num = headIn.getInt("Num_");
        int cardType = headIn.getInt("CardType_");
        // The range is checked before any database work, so a bad count such as 0 or 101 writes
        // nothing.
        if (num < 1 || num > 100)
            throw new WorkingException("互联卡数量须在 1 至 100 之间");
        if (cardType < 0 || cardType > 3)
            throw new WorkingException("互联卡类型错误");
        // The upstream set must have a BOOK_INFO row; an unknown code stops here, before any card
        // is inserted.
        if (new ParamQuery(String.format("select CorpNo_ from %s where CorpNo_=?", SystemTable.BOOK_INFO), supCode).open()
                .eof())
            throw new WorkingException(String.format("上游帐套 %s 不存在", supCode));
        DataSet dataOut = new DataSet();
        // Each card is inserted by its own statement, one per loop pass.
        for (int i = 0; i < num; i++) {
            String cardNo = newCardNo();
            // The start date is today and the end date is today plus one year. CusCode_ is not
            // written, so the new card counts as unused until a downstream set is filled in.
            new ParamQuery(String.format("insert into %s (CardNo_,CardType_,SupCode_,AccStartDate_,AccEndDate_,"
                    + "SupPassword_,CusPassword_,Final_,AppUser_,AppDate_,UpdateUser_,UpdateDate_)"
                    + " values (?,?,?,?,?,?,?,0,?,?,?,?)", TABLE), cardNo, cardType, supCode, new FastDate().toString(),
                    new FastDate().inc(Datetime.DateType.Year, 1).toString(), password(), password(),
                    handle.getUserCode(), new Datetime(), handle.getUserCode(), new Datetime()).execute();
            // Only the new card numbers are returned, one row each, in creation order.
            dataOut.append().setValue("CardNo_", cardNo);
        }
        // Moves the cursor back to the first row, so callers read from the start.
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 修改互联卡 CardNo_：只改传入的 CardType_、AccStartDate_、AccEndDate_、Remark_、Final_；
     * 未接入下游帐套的卡不能生效，结束日期不能早于开始日期
     */
    @DataValidate(value = "CardNo_", name = "互联卡号")
    public DataSet Modify(IHandle handle, DataRow headIn) throws WorkingException {
        String cardNo = headIn.getString("CardNo_");
        DataSet card = new ParamQuery(String.format("select * from %s where CardNo_=?", TABLE), cardNo).open();
        if (card.eof())
            throw new WorkingException(String.format("互联卡 %s 不存在", cardNo));
        // Setting Final_ to true is refused while the stored CusCode_ is empty; sending false, or
        // not sending Final_, passes this check.
        if (headIn.has("Final_") && headIn.getBoolean("Final_") && card.getString("CusCode_").isEmpty())
            throw new WorkingException("未使用的互联卡不允许变更状态");
        // A date that is not sent falls back to the stored one, so changing only one end is still
        // checked against the other; for example, a new start later than the stored end is
        // refused.
        String start = headIn.has("AccStartDate_") ? headIn.getString("AccStartDate_") : card.getString("AccStartDate_");
        String end = headIn.has("AccEndDate_") ? headIn.getString("AccEndDate_") : card.getString("AccEndDate_");
        // This is a string comparison, so it follows date order only when both values share one
        // zero-padded format. An empty date on either side skips the check.
        if (!start.isEmpty() && !end.isEmpty() && end.compareTo(start) < 0)
            throw new WorkingException("结束日期不能早于开始日期");
        // The audit columns are always set, so the SET list is never empty. sets and values grow
        // in step, so each ? lines up with its value.
        List<String> sets = new ArrayList<>(List.of("UpdateUser_=?", "UpdateDate_=?"));
        List<Object> values = new ArrayList<>(List.of(handle.getUserCode(), new Datetime()));
        if (headIn.has("CardType_")) {
            sets.add("CardType_=?");
            values.add(headIn.getInt("CardType_"));
        }
        for (String field : new String[] { "AccStartDate_", "AccEndDate_", "Remark_" }) {
            if (headIn.has(field)) {
                sets.add(field + "=?");
                // An empty date is stored as null, while an empty Remark_ is stored as empty text.
                values.add(headIn.getString(field).isEmpty() && !"Remark_".equals(field) ? null : headIn.getString(field));
            }
        }
        if (headIn.has("Final_")) {
            sets.add("Final_=?");
            values.add(headIn.getBoolean("Final_"));
        }
        // The card number goes last to match the final ? in the WHERE clause.
        values.add(cardNo);
        new ParamQuery(String.format("update %s set %s where CardNo_=?", TABLE, String.join(",", sets)), values.toArray())
                .execute();
        return new DataSet().setOk();
    }

    /** 互联卡 CardNo_ 的资料，带上游帐套简称 UpSupName_ */
    @DataValidate(value = "CardNo_", name = "互联卡号")
    public DataSet Download(IHandle handle, DataRow headIn) {
        // The left join keeps a card whose SupCode_ has no BOOK_INFO row, leaving UpSupName_ null.
        // An unknown card number gives an empty set that is still marked OK.
        return new ParamQuery(String.format("select c.*,s.ShortName_ as UpSupName_ from %s c left join %s s"
                + " on s.CorpNo_=c.SupCode_ where c.CardNo_=?", TABLE, SystemTable.BOOK_INFO), headIn.getString("CardNo_"))
                .open().setOk();
    }

    /**
     * 互联申请建立互联卡：上游 SupCode_、下游 CusCode_，及 CardType_、Final_、AccEndDate_、CusUPLevel_、
     * UpSupCode_、DownCusCode_、Remark_；卡号返回于 dataOut 表头 CardNo_
     */
    public boolean Append() {
        DataRow headIn = dataIn().head();
        // hasValue treats a missing or empty SupCode_ alike; either returns false with a message
        // and inserts nothing.
        if (!headIn.hasValue("SupCode_")) {
            dataOut().setMessage("上游代码不允许为空！");
            return false;
        }
        String cardNo = newCardNo();
        // The start date is today. AccEndDate_ is stored as null when not sent, and the fields are
        // taken from the request as given.
        new ParamQuery(String.format("insert into %s (CardNo_,CardType_,SupCode_,CusCode_,UpSupCode_,DownCusCode_,"
                + "CusUPLevel_,AccStartDate_,AccEndDate_,Remark_,SupPassword_,CusPassword_,Final_,AppUser_,AppDate_,"
                + "UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE), cardNo,
                headIn.getInt("CardType_"), headIn.getString("SupCode_"), headIn.getString("CusCode_"),
                headIn.getString("UpSupCode_"), headIn.getString("DownCusCode_"), headIn.getInt("CusUPLevel_"),
                new FastDate().toString(), headIn.hasValue("AccEndDate_") ? headIn.getString("AccEndDate_") : null,
                headIn.getString("Remark_"), password(), password(), headIn.getBoolean("Final_"), getUserCode(),
                new Datetime(), getUserCode(), new Datetime()).execute();
        // Callers read the new card number from the output head.
        dataOut().head().setValue("CardNo_", cardNo);
        return true;
    }

    /** 互联申请改写互联卡 CardNo_ 的上下游：只改传入的 SupCode_、CusCode_、UpSupCode_、DownCusCode_ */
    public boolean Modify() {
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        // Only the card's existence is checked before updating.
        if (new ParamQuery(String.format("select CardNo_ from %s where CardNo_=?", TABLE), cardNo).open().eof()) {
            dataOut().setMessage(String.format("互联卡 %s 不存在", cardNo));
            return false;
        }
        // The audit columns are always set, so a request carrying only CardNo_ still yields a
        // valid update that just touches UpdateUser_ and UpdateDate_.
        List<String> sets = new ArrayList<>(List.of("UpdateUser_=?", "UpdateDate_=?"));
        List<Object> values = new ArrayList<>(List.of(getUserCode(), new Datetime()));
        for (String field : new String[] { "SupCode_", "CusCode_", "UpSupCode_", "DownCusCode_" }) {
            if (headIn.has(field)) {
                sets.add(field + "=?");
                values.add(headIn.getString(field));
            }
        }
        values.add(cardNo);
        new ParamQuery(String.format("update %s set %s where CardNo_=?", TABLE, String.join(",", sets)), values.toArray())
                .execute();
        dataOut().head().setValue("CardNo_", cardNo);
        return true;
    }

    /** 删除互联卡 LinkCard_；已生效的卡须先撤销 */
    @DataValidate(value = "LinkCard_", name = "互联卡号")
    public DataSet Delete(IHandle handle, DataRow headIn) throws WorkingException {
        // The card number arrives in LinkCard_, not CardNo_.
        String cardNo = headIn.getString("LinkCard_");
        DataSet card = new ParamQuery(String.format("select Final_ from %s where CardNo_=?", TABLE), cardNo).open();
        if (card.eof())
            throw new WorkingException(String.format("互联卡 %s 不存在", cardNo));
        // A card with Final_ set stays in the table until its Final_ is cleared.
        if (card.getBoolean("Final_"))
            throw new WorkingException(String.format("互联卡 %s 已生效，请先撤销再删除", cardNo));
        new ParamQuery(String.format("delete from %s where CardNo_=?", TABLE), cardNo).execute();
        return new DataSet().setOk();
    }

    /** 未用过的 10 位卡号 */
    private static String newCardNo() {
        String cardNo;
        // Computes 1000000000 + (long)(r × 9000000000) with r in [0,1), which always gives 10
        // digits; for example, r = 0.5 gives 5500000000. It loops until no stored row has that
        // number.
        do {
            cardNo = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
        } while (!new ParamQuery(String.format("select CardNo_ from %s where CardNo_=?", TABLE), cardNo).open().eof());
        return cardNo;
    }

    /**
     * Draws 0 to 999999 and zero-pads it to six digits; for example, 4271 becomes 004271.
     */
    private static String password() {
        return String.format("%06d", random.nextInt(1000000));
    }
}
