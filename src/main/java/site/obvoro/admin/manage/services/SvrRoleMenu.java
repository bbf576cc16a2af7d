/*
 * Serves a role's home-page shortcut menus, stored as RoleMenuEntity rows copied from system menu
 * entries. Active first-level menus act as modules: modules loads them in It_ order, getModules
 * lists them, and selectMenu uses them to label the non-module menus a user may pick. batchSelect
 * replaces a role's shortcuts with the picked menus and then answers with search for that role.
 * download and modify address one shortcut by UID_.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.security.menu.MenuStatusEnum;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.RoleMenuEntity;
import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.core.WorkingException;

/**
 * 角色的首页快捷菜单
 */
@Component
@Description("首页快捷菜单")
public class SvrRoleMenu implements IService {

    @Description("角色 RoleCode_ 的快捷菜单，按序排列")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Without RoleCode_ the shortcuts of every role come back together, ordered only by It_.
        return toDataSet(EntityMany.open(handle, RoleMenuEntity.class, where -> {
            if (headIn.hasValue("RoleCode_"))
                where.eq("RoleCode_", headIn.getString("RoleCode_"));
        }).stream().sorted(Comparator.comparing(RoleMenuEntity::getIt_)));
    }

    @Description("读取一笔快捷菜单")
    @DataValidate(value = "UID_", name = "主键")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return EntityOne.open(handle, RoleMenuEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new WorkingException("快捷菜单不存在"))
                .dataSet()
                .setOk();
    }

    @Description("修改一笔快捷菜单")
    @DataValidate(value = "UID_", name = "主键")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    @DataValidate(value = "Name_", name = "菜单名称")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Only the four listed columns change; RoleCode_ stays as stored.
        return EntityOne.open(handle, RoleMenuEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new WorkingException("快捷菜单不存在"))
                .update(item -> {
                    item.setMenuCode_(headIn.getString("MenuCode_"));
                    item.setName_(headIn.getString("Name_"));
                    item.setFormNo_(headIn.getInt("FormNo_"));
                    item.setIt_(headIn.getInt("It_"));
                })
                .dataSet()
                .setOk();
    }

    @Description("使用中的模块（一级菜单）代码 Code_ 与名称 Name_")
    public DataSet getModules(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Rows keep the It_ order produced by modules.
        modules(handle).forEach(item -> dataOut.append().setValue("Code_", item.getCode_()).setValue("Name_", item.getName_()));
        return dataOut.setOk();
    }

    @Description("可选的菜单：Parent_ 为所属模块，SearchText_ 为以逗号分隔的菜单代码，或菜单代码、名称所含的文字")
    public DataSet selectMenu(IHandle handle, DataRow headIn) {
        // If two modules share a code, the first one in It_ order keeps its name.
        Map<String, String> moduleNames = modules(handle)
                .collect(Collectors.toMap(MenuInfoEntity::getCode_, MenuInfoEntity::getName_, (a, b) -> a));
        String searchText = headIn.getString("SearchText_").trim();
        EntityMany<MenuInfoEntity> menus = EntityMany.open(handle, MenuInfoEntity.class, where -> {
            where.neq("Level_", MenuLevelEnum.一级.ordinal()).eq("Status_", MenuStatusEnum.使用中.ordinal());
            if (headIn.hasValue("Parent_"))
                where.eq("Parent_", headIn.getString("Parent_"));
            // A comma switches to exact code matching: "A01, B02" becomes the list A01, B02 after
            // trimming. Without a comma the text is a partial match on code or name.
            if (searchText.contains(","))
                where.in("Code_", Arrays.stream(searchText.split(",")).map(String::trim).collect(Collectors.toList()));
            else if (!searchText.isEmpty())
                where.AND().like("Code_", searchText).or().like("Name_", searchText);
        });
        DataSet dataOut = new DataSet();
        // Menus are grouped by module code, then ordered by It_ within it. ParentName_ falls back
        // to the bare code when the module is not an active first-level menu.
        menus.stream().sorted(Comparator.comparing(MenuInfoEntity::getParent_).thenComparing(MenuInfoEntity::getIt_))
                .forEach(item -> dataOut.append().current().loadFromEntity(item)
                        .setValue("ParentName_", moduleNames.getOrDefault(item.getParent_(), item.getParent_())));
        dataOut.first();
        return dataOut.setOk();
    }

    @Description("以所选的 4 个菜单（UID_ 以逗号分隔，依次为序 1 至 4）替换角色 RoleCode_ 的快捷菜单")
    @DataValidate(value = "RoleCode_", name = "角色代码")
    @DataValidate(value = "UID_", name = "菜单")
    public DataSet batchSelect(IHandle handle, DataRow headIn) throws WorkingException {
        String roleCode = headIn.getString("RoleCode_");
        List<String> uids = Arrays.asList(headIn.getString("UID_").split(","));
        Map<String, MenuInfoEntity> menus = EntityMany.open(handle, MenuInfoEntity.class, where -> where.in("UID_", uids))
                .stream().collect(Collectors.toMap(item -> String.valueOf(item.getUID_()), item -> item));
        // Every UID must resolve to a menu. A repeated UID also fails here, since the map then
        // holds fewer entries than the list.
        if (menus.size() != uids.size())
            throw new WorkingException("所选的菜单不存在");
        EntityMany<RoleMenuEntity> roleMenus = EntityMany.open(handle, RoleMenuEntity.class,
                where -> where.eq("RoleCode_", roleCode));
        // The role's existing shortcuts are removed before the new ones are inserted, so the
        // picked list replaces them rather than extending them.
        roleMenus.deleteAll();
        for (int i = 0; i < uids.size(); i++) {
            MenuInfoEntity menu = menus.get(uids.get(i));
            // Position in the UID list becomes It_: the third UID gets It_ 3.
            int it = i + 1;
            roleMenus.insert(item -> {
                item.setRoleCode_(roleCode);
                item.setName_(menu.getName_());
                item.setMenuCode_(menu.getCode_());
                item.setFormNo_(menu.getFormNo_());
                item.setIt_(it);
            });
        }
        // The answer is the role's rows re-read and sorted, the same as a search call.
        return search(handle, DataRow.of("RoleCode_", roleCode));
    }

    /**
     * Loads the active first-level menus, the modules, in It_ order; getModules and selectMenu
     * both use it.
     */
    private static Stream<MenuInfoEntity> modules(IHandle handle) {
        return EntityMany.open(handle, MenuInfoEntity.class, where -> where.eq("Level_", MenuLevelEnum.一级.ordinal())
                .eq("Status_", MenuStatusEnum.使用中.ordinal())).stream().sorted(Comparator.comparing(MenuInfoEntity::getIt_));
    }

    /**
     * Copies each entity into a new row in stream order and positions the set on its first row.
     */
    private static <T> DataSet toDataSet(Stream<T> items) {
        DataSet dataOut = new DataSet();
        items.forEach(item -> dataOut.append().current().loadFromEntity(item));
        dataOut.first();
        return dataOut.setOk();
    }
}
