/*
 * Runs the menu app store for an account set. Purchasable items are in-use second-level menus with
 * OrderType_ 1; an s_menu_order row for a corp and a menu code marks that menu as opened.
 * getModules counts these items per first-level module, and getMenuList lists them with an opened
 * flag. order reuses getMenuList to confirm the menu exists and is not yet opened, then inserts;
 * unorder deletes the row. Both order and unorder write a one-year history entry through
 * HistoryLevel.Year1.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.security.menu.MenuStatusEnum;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuIconTypeEnum;
import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 菜单应用商店：选购菜单（s_menus.OrderType_ 为 1）的列表，帐套的开通与关闭（表 s_menu_order）
 */
@Component
public class TAppOrderMenu implements IService {

    /** 各模组（一级菜单）：module_code_、module_name_、module_icon_，其选购菜单数 menu_total_ 与本帐套已开通数 order_menu_total_ */
    public DataSet getModules(IHandle handle, DataRow headIn) {
        // Two correlated subqueries run per module. Total_ counts the purchasable menus under
        // g.Module_, and Ordered_ counts those joined to an s_menu_order row of this corp. A
        // module with 5 purchasable menus, 2 of them opened, gives Total_ 5 and Ordered_ 2. Both
        // subqueries repeat the same level, status and OrderType_ filters.
        DataSet modules = new ParamQuery("select g.Module_,g.Name_,g.Icon_,")
                .add("(select count(*) from s_menus m where m.Module_=g.Module_ and m.Level_=? and m.Status_=? and m.OrderType_=1) as Total_,",
                        MenuLevelEnum.二级, MenuStatusEnum.使用中)
                .add("(select count(*) from s_menus m inner join s_menu_order o on o.MenuCode_=m.Code_ and o.CorpNo_=?", handle.getCorpNo())
                .add("where m.Module_=g.Module_ and m.Level_=? and m.Status_=? and m.OrderType_=1) as Ordered_",
                        MenuLevelEnum.二级, MenuStatusEnum.使用中)
                .add("from s_menus g where g.Level_=? and g.Status_=? order by g.It_,g.FormNo_", MenuLevelEnum.一级,
                        MenuStatusEnum.使用中)
                .open();
        // Copies the rows into a new DataSet under the field names the client reads, renaming
        // Module_, Name_, Icon_, Total_ and Ordered_.
        DataSet dataOut = new DataSet();
        for (DataRow row : modules)
            dataOut.append().setValue("module_code_", row.getString("Module_"))
                    .setValue("module_name_", row.getString("Name_"))
                    .setValue("module_icon_", row.getString("Icon_"))
                    .setValue("menu_total_", row.getInt("Total_"))
                    .setValue("order_menu_total_", row.getInt("Ordered_"));
        // Moves the cursor back to the first record, so the caller reads from the top after the
        // appends.
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 使用中的选购菜单，可限于模组 module_ 或菜单 code_（此时无该菜单即报错）。各笔为 menu_code_、menu_name_、menu_group_、
     * menu_icon_type_、menu_icon_、module_、menu_price_、menu_remark_ 与本帐套是否已开通 menu_is_order_
     */
    public DataSet getMenuList(IHandle handle, DataRow headIn) throws WorkingException {
        // The left join on this corp's order row brings in OrderUID_. It is non-null only when the
        // menu is opened, and it becomes menu_is_order_.
        ParamQuery query = new ParamQuery("select m.*,o.UID_ as OrderUID_ from s_menus m")
                .add("left join s_menu_order o on o.MenuCode_=m.Code_ and o.CorpNo_=?", handle.getCorpNo())
                .add("where m.Level_=? and m.Status_=? and m.OrderType_=1", MenuLevelEnum.二级, MenuStatusEnum.使用中);
        if (headIn.hasValue("module_"))
            query.add("and m.Module_=?", headIn.getString("module_"));
        if (headIn.hasValue("code_"))
            query.add("and m.Code_=?", headIn.getString("code_"));
        DataSet menus = query.add("order by m.FormNo_,m.Code_").open();
        // Only a lookup by code_ raises an error when nothing matches. A module_ filter with no
        // menus simply returns an empty set.
        if (headIn.hasValue("code_") && menus.eof())
            throw new WorkingException(String.format("菜单 %s 不在应用商店中", headIn.getString("code_")));
        DataSet dataOut = new DataSet();
        // menu_icon_type_ is the ordinal of the dedicated-icon type when Icon_ has a value,
        // otherwise of the generic-icon type.
        for (DataRow row : menus)
            dataOut.append().setValue("menu_code_", row.getString("Code_"))
                    .setValue("menu_name_", row.getString("Name_"))
                    .setValue("menu_group_", row.getString("Group_"))
                    .setValue("menu_icon_type_", (row.hasValue("Icon_") ? MenuIconTypeEnum.使用专用图标 : MenuIconTypeEnum.使用通用图标).ordinal())
                    .setValue("menu_icon_", row.getString("Icon_"))
                    .setValue("module_", row.getString("Module_"))
                    .setValue("menu_price_", row.getDouble("Price_"))
                    .setValue("menu_remark_", row.getString("Remark_"))
                    .setValue("menu_is_order_", row.hasValue("OrderUID_"));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 帐套 CorpNo_ 开通选购菜单 Code_，由 UserCode_ 办理 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "UserCode_", name = "用户帐号")
    @DataValidate(value = "Code_", name = "菜单代码")
    public boolean order(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        // getMenuList throws when the code is not an in-use purchasable menu. It returns with the
        // cursor on the first row, so the checks below read that menu.
        DataSet menu = getMenuList(handle, DataRow.of("code_", code));
        // The opened check relies on menu_is_order_, which getMenuList computes for the handle's
        // corp.
        if (menu.getBoolean("menu_is_order_"))
            throw new WorkingException(String.format("菜单【%s】已开通", menu.getString("menu_name_")));
        // Records who opened the menu and when. AppDate_ is the current time on the application
        // server.
        new ParamQuery("insert into s_menu_order (CorpNo_,MenuCode_,AppUser_,AppDate_) values (?,?,?,?)",
                headIn.getString("CorpNo_"), code, headIn.getString("UserCode_"), new Datetime()).execute();
        // Logs the opening at the one-year history level, naming both the menu and its code.
        HistoryLevel.Year1.append(handle, String.format("开通菜单【%s】%s", menu.getString("menu_name_"), code));
        return true;
    }

    /** 关闭本帐套已开通的选购菜单 Code_ */
    @DataValidate(value = "Code_", name = "菜单代码")
    public boolean unorder(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        // The delete's row count doubles as the existence check. Zero rows means this corp has no
        // opened row for the menu, so no separate select is needed.
        if (new ParamQuery("delete from s_menu_order where CorpNo_=? and MenuCode_=?", handle.getCorpNo(), code)
                .execute() == 0)
            throw new WorkingException(String.format("菜单 %s 未开通", code));
        // The history entry records only the code, because the menu name is not loaded here.
        HistoryLevel.Year1.append(handle, String.format("关闭菜单 %s", code));
        return true;
    }
}
