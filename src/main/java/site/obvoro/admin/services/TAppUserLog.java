/*
 * Counts logins per corp and per day over a date range from the current-user table joined to corp
 * info, then pivots the grouped rows into one row per corp with a D field per day. The SQL does
 * the grouping and ordering; the Java loop only folds rows of the same corp together.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.SystemTable;

/**
 * 各帐套的用户登录统计
 */
@Component
public class TAppUserLog implements IService {

    /**
     * 日期 BeginDate_ 至 EndDate_ 各帐套每日的登录次数：CorpCode_、CorpName_、Contact_、CusService_，D1 为起始日、D2 为次日……
     * （无登录的日子不设值）。可选条件：SearchText_（帐套代码或简称）、CusService_（客服人员）、VineCorp_（帐套代码）
     */
    @DataValidate(value = "BeginDate_", name = "起始日期")
    @DataValidate(value = "EndDate_", name = "截止日期")
    public DataSet GetLoginCount(IHandle handle, DataRow headIn) {
        // Only the first ten characters of each date are kept, so any time part is dropped and
        // both bounds work on whole days.
        String begin = headIn.getString("BeginDate_").substring(0, 10);
        // Day_ is 1 for logins on the begin date, 2 on the next day and so on; the upper bound is
        // the day after EndDate_, exclusive, so the whole end date is included.
        ParamQuery query = new ParamQuery(String.format("select c.CorpNo_,o.ShortName_,o.Contact_,o.CusService_,"
                + "datediff(date(c.LoginTime_), ?) + 1 as Day_,count(*) as Total_ from %s c left join %s o on o.CorpNo_=c.CorpNo_"
                + " where c.LoginTime_>=? and c.LoginTime_<date_add(?, interval 1 day)", SystemTable.CURRENT_USER,
                SystemTable.BOOK_INFO), begin, begin, headIn.getString("EndDate_").substring(0, 10));
        if (headIn.hasValue("VineCorp_"))
            query.add("and c.CorpNo_=?", headIn.getString("VineCorp_"));
        if (headIn.hasValue("CusService_"))
            query.add("and o.CusService_ like ?", "%" + headIn.getString("CusService_").trim() + "%");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (c.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        query.add("group by c.CorpNo_,o.ShortName_,o.Contact_,o.CusService_,Day_ order by c.CorpNo_,Day_");
        // A LinkedHashMap keeps corps in the SQL order; the first row of a corp creates its output
        // row with the corp details, and every row then sets its D field, e.g. Day_ 3 with Total_
        // 5 sets D3 to 5.
        Map<String, DataRow> corps = new LinkedHashMap<>();
        for (DataRow item : query.open()) {
            DataRow row = corps.computeIfAbsent(item.getString("CorpNo_"), corpNo -> DataRow.of("CorpCode_", corpNo,
                    "CorpName_", item.getString("ShortName_"), "Contact_", item.getString("Contact_"), "CusService_",
                    item.getString("CusService_")));
            row.setValue("D" + item.getInt("Day_"), item.getInt("Total_"));
        }
        DataSet dataOut = new DataSet();
        corps.values().forEach(row -> dataOut.append().current().copyValues(row));
        // Moves the cursor back to the first record after the appends.
        dataOut.first();
        return dataOut.setOk();
    }
}
