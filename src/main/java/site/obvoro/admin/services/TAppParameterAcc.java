/*
 * Counts, across all accounts, which option codes in s_vineoptions hold an enabled value. search
 * groups the enabled rows by Code_ to give each option's number of accounts. getParamDetail lists
 * the accounts behind one code, with a short name from the account info table.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.SystemTable;

/**
 * 帐套参数统计：各参数已开启（值非空且不为 off）的帐套
 */
@Component
public class TAppParameterAcc implements IService {
    private static final String TABLE = "s_vineoptions";
    /**
     * An empty value and the literal off both count as disabled, so rows holding either are left
     * out of the counts.
     */
    private static final String ENABLED = "Value_<>'' and Value_<>'off'";

    /** 各参数 Code_、Name_ 与开启的帐套数 Total_，可选查询条件 SearchText_（参数代码或名称） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Name_ is not in the group by, so max picks one name for each code.
        ParamQuery query = new ParamQuery(String.format("select Code_,max(Name_) as Name_,count(*) as Total_ from %s where %s",
                TABLE, ENABLED));
        if (headIn.hasValue("SearchText_")) {
            // The search text is trimmed and wrapped in %, so it matches anywhere in the code or
            // the name; the same pattern is bound to both placeholders.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (Code_ like ? or Name_ like ?)", text, text);
        }
        query.add("group by Code_ order by Code_");
        return query.open().setOk();
    }

    /** 开启参数 Code_ 的各帐套 CorpNo_、CorpName_ 与其值 Value_，可选帐套代码 CorpNo_（包含） */
    @DataValidate(value = "Code_", name = "参数代码")
    public DataSet getParamDetail(IHandle handle, DataRow headIn) {
        // The left join keeps accounts that have no row in the account info table; their CorpName_
        // comes back null.
        ParamQuery query = new ParamQuery(String.format("select v.CorpNo_,o.ShortName_ as CorpName_,v.Value_ from %s v"
                + " left join %s o on o.CorpNo_=v.CorpNo_ where v.Code_=? and v.Value_<>'' and v.Value_<>'off'", TABLE, SystemTable.BOOK_INFO),
                headIn.getString("Code_"));
        if (headIn.hasValue("CorpNo_"))
            query.add("and v.CorpNo_ like ?", "%" + headIn.getString("CorpNo_").trim() + "%");
        query.add("order by v.CorpNo_");
        return query.open().setOk();
    }
}
