/*
 * Manages custom menus (s_menus.Custom_=1) and their bindings to account sets in s_menu_special.
 * search shows each custom menu with its number of bindings. append and delete each call find
 * first, to reject a duplicate binding or a missing one.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 定制菜单（s_menus.Custom_ 为 1）与其绑定的帐套
 */
@Component
public class SvrMenusSpecial implements IService {
    /** 定制菜单绑定帐套表 */
    private static final String TABLE = "s_menu_special";

    /** 定制菜单及其模组名称 ModuleName_、绑定帐套数 CorpCount_；可选查询条件 SearchText_（代码或名称）、状态 Status_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The correlated subquery counts the bindings per menu in the same statement, so menus
        // with no binding show 0.
        ParamQuery query = new ParamQuery(String.format("select m.*,(select count(*) from %s s where s.MenuCode_=m.Code_)"
                + " as CorpCount_ from s_menus m where m.Custom_=1", TABLE));
        if (headIn.hasValue("Status_"))
            query.add("and m.Status_=?", headIn.getInt("Status_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (m.Code_ like ? or m.Name_ like ?)", text, text);
        }
        query.add("order by m.Module_,m.It_");
        DataSet dataOut = query.open();
        // Module names come from the MenuList cache. The loop leaves the cursor at the end, so
        // first() resets it before returning.
        for (DataRow row : dataOut)
            row.setValue("ModuleName_", MenuList.getName(row.getString("Module_")));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 菜单 MenuCode_ 绑定的帐套 CorpNo_、帐套名称 BookName_ 与菜单名称 MenuName_ */
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet list(IHandle handle, DataRow headIn) {
        return new ParamQuery(String.format("select s.CorpNo_,o.ShortName_ as BookName_,m.Name_ as MenuName_ from %s s"
                + " left join %s o on o.CorpNo_=s.CorpNo_ left join s_menus m on m.Code_=s.MenuCode_ where s.MenuCode_=?"
                + " order by s.CorpNo_", TABLE, SystemTable.BOOK_INFO), headIn.getString("MenuCode_")).open().setOk();
    }

    /** 为帐套 CorpNo_ 绑定菜单 MenuCode_ */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // Binding an account set that is already bound raises an error instead of inserting a
        // second row.
        if (find(headIn).size() > 0)
            throw new WorkingException("帐套 %s 已绑定此菜单", headIn.getString("CorpNo_"));
        MysqlQuery.execute(String.format("insert into %s (CorpNo_,MenuCode_,AppUser_,AppDate_) values (?,?,?,?)", TABLE),
                Arrays.asList(headIn.getString("CorpNo_"), headIn.getString("MenuCode_"), handle.getUserCode(), new Datetime()));
        return new DataSet().setOk();
    }

    /** 解除帐套 CorpNo_ 与菜单 MenuCode_ 的绑定 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Removing a binding that does not exist raises an error.
        if (find(headIn).size() == 0)
            throw new WorkingException("帐套 %s 未绑定此菜单", headIn.getString("CorpNo_"));
        MysqlQuery.execute(String.format("delete from %s where CorpNo_=? and MenuCode_=?", TABLE),
                List.of(headIn.getString("CorpNo_"), headIn.getString("MenuCode_")));
        return new DataSet().setOk();
    }

    /**
     * Looks up the binding for the CorpNo_ and MenuCode_ pair in the input. The caller reads only
     * the size of the result.
     */
    private static DataSet find(DataRow headIn) {
        return new ParamQuery(String.format("select CorpNo_ from %s where CorpNo_=? and MenuCode_=?", TABLE),
                headIn.getString("CorpNo_"), headIn.getString("MenuCode_")).open();
    }
}
