/*
 * Lists interlink cards from SCMNetAccredit, each joined twice to the book-info table to name its
 * supplier and customer corps. The method either fetches one exact card or returns a filtered
 * list. Ordering and the MaxRecord_ limit apply in both cases.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 平台的互联卡查询
 */
@Component
public class TAdminLinkCard implements IService {

    /**
     * 互联卡及其上游简称 SupName、下游简称 CusName。条件：CardNo_（为空或 * 时不限，否则只取此卡，不存在时出错）、
     * SearchText_（卡号、上下游帐套）、AppDate_From、AppDate_To、SupCode_、CusCode_、Final_（true/false）、MaxRecord_
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Both joins are left joins, so a card whose corps have no book-info row still appears,
        // with null names.
        ParamQuery query = new ParamQuery(String.format("select c.*,s.ShortName_ as SupName,u.ShortName_ as CusName"
                + " from SCMNetAccredit c left join %s s on s.CorpNo_=c.SupCode_ left join %s u on u.CorpNo_=c.CusCode_"
                + " where 1=1", SystemTable.BOOK_INFO, SystemTable.BOOK_INFO));
        String cardNo = headIn.getString("CardNo_").trim();
        // A blank or * card number means list mode. Any other value selects that single card and
        // ignores every other filter.
        boolean one = !cardNo.isEmpty() && !"*".equals(cardNo);
        if (one)
            query.add("and c.CardNo_=?", cardNo);
        else {
            if (headIn.hasValue("SearchText_")) {
                String text = "%" + headIn.getString("SearchText_").trim() + "%";
                query.add("and (c.CardNo_ like ? or c.SupCode_ like ? or c.CusCode_ like ?)", text, text, text);
            }
            if (headIn.hasValue("AppDate_From"))
                query.add("and c.AppDate_>=?", headIn.getString("AppDate_From"));
            // The end date becomes an exclusive bound at the next day, so records from the whole
            // AppDate_To day are included.
            if (headIn.hasValue("AppDate_To"))
                query.add("and c.AppDate_<date_add(?, interval 1 day)", headIn.getString("AppDate_To"));
            for (String field : new String[] { "SupCode_", "CusCode_" }) {
                if (headIn.hasValue(field))
                    query.add(String.format("and c.%s=?", field), headIn.getString(field));
            }
            if (headIn.hasValue("Final_"))
                query.add("and c.Final_=?", headIn.getBoolean("Final_"));
        }
        query.add("order by c.CardNo_");
        // A MaxRecord_ of zero or less adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        // An empty result raises an error only in single-card mode; an empty list is a normal
        // answer.
        if (one && dataOut.eof())
            throw new WorkingException(String.format("互联卡 %s 不存在", cardNo));
        return dataOut.setOk();
    }
}
