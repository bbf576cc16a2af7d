/*
 * Reports which account sets have ordered optional menus. search aggregates s_menu_order per
 * account set, and detail lists one account set's ordered menus with their module, parent and
 * price.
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
 * 菜单订购统计：各帐套开通的选购菜单（表 s_menu_order）
 */
@Component
public class SvrMenuOrder implements IService {

    /** 有订购的各帐套 CorpNo_、ShortName_、Contact_、Tel_ 与订购数 Count_，可选查询条件 SearchText_（帐套代码或简称） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The book columns are wrapped in max() because rows are grouped only by o.CorpNo_. The
        // left join keeps orders whose account set has no book info, with null names. "1=1" lets
        // each optional filter start with "and".
        ParamQuery query = new ParamQuery(String.format("select o.CorpNo_,max(b.ShortName_) as ShortName_,max(b.Contact_) as Contact_,"
                + "max(b.Tel_) as Tel_,count(*) as Count_ from s_menu_order o left join %s b on b.CorpNo_=o.CorpNo_ where 1=1",
                SystemTable.BOOK_INFO));
        if (headIn.hasValue("SearchText_")) {
            // The search text is trimmed and matched anywhere in either the code or the short
            // name.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or b.ShortName_ like ?)", text, text);
        }
        query.add("group by o.CorpNo_ order by o.CorpNo_");
        return query.open().setOk();
    }

    /** 帐套 CorpNo_ 订购的菜单：所属模组 Module_、父级菜单 ParentName_、菜单 Name_ 与价格 Price_ */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet detail(IHandle handle, DataRow headIn) {
        // The inner join drops orders whose menu code is missing from s_menus. The parent join is
        // left, so top-level menus get a null ParentName_.
        return new ParamQuery("select m.Module_,p.Name_ as ParentName_,m.Name_,m.Price_ from s_menu_order o"
                + " inner join s_menus m on m.Code_=o.MenuCode_ left join s_menus p on p.Code_=m.Parent_"
                + " where o.CorpNo_=? order by m.Module_,m.Code_", headIn.getString("CorpNo_")).open().setOk();
    }
}
