/*
 * Answers questions about system menus by reading the menu table on each call, through entity
 * lookups or parameterised SQL. The permission checks build on get: isPermit is the negation of
 * isForbid, and an unknown code is forbidden but not hidden. getModules combines the menu stream
 * with the first-level rows to name and order modules.
 */
package site.obvoro.common.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.security.menu.MenuStatusEnum;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.admin.menus.entity.MenuOrderType;
import site.obvoro.common.core.ParamQuery;

/**
 * 系统菜单查询（表 s_menus）
 */
public class MenuList {
    public static MenuList create() {
        return new MenuList();
    }

    /** 全部系统菜单 */
    public Stream<MenuInfoEntity> stream() {
        // An empty where clause selects every menu, with no sorting applied.
        return EntityMany.open(null, MenuInfoEntity.class, where -> {
        }).stream();
    }

    public Optional<MenuInfoEntity> get(String menuCode) {
        return Optional.ofNullable(EntityOne.open(null, MenuInfoEntity.class, menuCode).get());
    }

    /** 清除菜单缓存：本类每次由数据库读取，没有要清除的副本 */
    public void flush() {
    }

    /** 未登记或已停用的菜单不可使用 */
    public boolean isForbid(String menuCode) {
        // An unknown code maps to forbidden; a known code is forbidden only when its status is
        // 已停用.
        return get(menuCode).map(menu -> menu.getStatus_() == MenuStatusEnum.已停用).orElse(true);
    }

    /** 已登记且未停用的菜单可使用 */
    public boolean isPermit(String menuCode) {
        return !isForbid(menuCode);
    }

    public boolean isHide(String menuCode) {
        // A missing menu, or a Hide_ value that is null or false, counts as shown.
        return get(menuCode).map(menu -> Boolean.TRUE.equals(menu.getHide_())).orElse(false);
    }

    /** 菜单简称，未登记或未设时为空字符串 */
    public static String getShortName(String menuCode) {
        // Reads only ShortName_, taking the table name from MenuInfoEntity.TABLE and binding the
        // code as a parameter.
        DataSet dataSet = new ParamQuery(String.format("select ShortName_ from %s where Code_=?", MenuInfoEntity.TABLE),
                menuCode).open();
        return dataSet.eof() ? "" : dataSet.getString("ShortName_");
    }

    /** 菜单名称，未登记时为菜单代码 */
    public static String getName(String menuCode) {
        // Falls back to the code itself, whereas getShortName falls back to an empty string.
        return create().get(menuCode).map(MenuInfoEntity::getName_).orElse(menuCode);
    }

    /** 选购菜单（须订购才能使用） */
    public boolean isOrderMenu(String menuCode) {
        // OrderType_ holds the ordinal of MenuOrderType, so reordering that enum changes which
        // menus match. A null value means the menu is not an order menu.
        return get(menuCode).map(menu -> menu.getOrderType_() != null && menu.getOrderType_() == MenuOrderType.选购菜单.ordinal())
                .orElse(false);
    }

    /** 定制菜单（s_menus.Custom_ 为 1，须为帐套开通才能使用） */
    public boolean isSpecialMenu(String menuCode) {
        // True when at least one row with this code has Custom_ equal to 1.
        return !new ParamQuery("select UID_ from s_menus where Code_=? and Custom_=1", menuCode).open().eof();
    }

    /** 各菜单 menuCodes 所属的模组：模组代码到名称（一级菜单的名称，无则为代码），按模组的次序 */
    public Map<String, String> getModules(Set<String> menuCodes) {
        // The set is case-insensitive, so module codes that differ only in case collapse into one
        // entry.
        Set<String> modules = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        stream().filter(menu -> menuCodes.contains(menu.getCode_()) && menu.getModule_() != null)
                .forEach(menu -> modules.add(menu.getModule_()));
        Map<String, String> map = new LinkedHashMap<>();
        // Walks the first-level menus in It_ then FormNo_ order, and names each module after the
        // first row that removes it. Example: modules ac, FI and MM with first-level rows MM then
        // AC give MM, then AC in the row's spelling, and finally FI mapped to itself.
        DataSet dataSet = new ParamQuery("select Module_,Name_ from s_menus where Level_=? order by It_,FormNo_", MenuLevelEnum.一级).open();
        while (dataSet.fetch()) {
            if (modules.remove(dataSet.getString("Module_")))
                map.put(dataSet.getString("Module_"), dataSet.getString("Name_"));
        }
        // Modules with no first-level row come last, in case-insensitive order, each named by its
        // own code.
        modules.forEach(module -> map.put(module, module));
        return map;
    }
}
