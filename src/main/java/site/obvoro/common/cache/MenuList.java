package site.obvoro.common.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.security.menu.MenuStatusEnum;

import java.util.Optional;
import java.util.stream.Stream;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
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
        return get(menuCode).map(menu -> menu.getStatus_() == MenuStatusEnum.已停用).orElse(true);
    }

    /** 已登记且未停用的菜单可使用 */
    public boolean isPermit(String menuCode) {
        return !isForbid(menuCode);
    }

    public boolean isHide(String menuCode) {
        return get(menuCode).map(menu -> Boolean.TRUE.equals(menu.getHide_())).orElse(false);
    }

    /** 菜单简称，未登记或未设时为空字符串 */
    public static String getShortName(String menuCode) {
        DataSet dataSet = new ParamQuery(String.format("select ShortName_ from %s where Code_=?", MenuInfoEntity.TABLE),
                menuCode).open();
        return dataSet.eof() ? "" : dataSet.getString("ShortName_");
    }

    /** 菜单名称，未登记时为菜单代码 */
    public static String getName(String menuCode) {
        return create().get(menuCode).map(MenuInfoEntity::getName_).orElse(menuCode);
    }
}
