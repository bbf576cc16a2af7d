/*
 * Finds form beans carrying @Webform in the Spring context. getItems lists them by form code, and
 * register writes each one into the system menu table under the level-one menu that matches its
 * module. formId gives both methods the same code for a bean, so the two stay consistent.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.admin.menus.MenuMetadata;

/**
 * 程序提供的菜单：带 @Webform 的各表单，以表单代码为键
 */
public class FormXmlMenu {

    public static Map<String, MenuMetadata> getItems() {
        ApplicationContext context = Application.init();
        // TreeMap keeps the returned codes sorted.
        Map<String, MenuMetadata> items = new TreeMap<>();
        for (String name : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(name);
            if (clazz.getAnnotation(Webform.class) != null)
                items.put(formId(name, clazz), new MenuMetadata(formId(name, clazz)));
        }
        return items;
    }

    /**
     * 系统菜单表为每个带 @Webform 的表单登记一行（使用中，编号排在最后），已登记的不变；程序启动时执行。
     * 其模组 Module_ 与上级 Parent_ 为代码与 @Webform 的 module 相同（不分大小写）的一级菜单，分组另以序号记于 MenuIconType_
     */
    public static void register() {
        ApplicationContext context = Application.getContext();
        // The case-insensitive map keyed and valued by Code_ turns a module spelling into the
        // stored code: a module of "admin" matched against menu "Admin" yields "Admin".
        Map<String, String> modules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DataRow row : new ParamQuery("select Code_ from s_menus where Level_=?", MenuLevelEnum.一级).open())
            modules.put(row.getString("Code_"), row.getString("Code_"));
        for (String name : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(name);
            Webform webform = clazz.getAnnotation(Webform.class);
            Permission permission = clazz.getAnnotation(Permission.class);
            if (webform == null)
                continue;
            // A module with no level-one menu is kept as written.
            String module = modules.getOrDefault(webform.module(), webform.module());
            // FormNo_ is computed as the table's current maximum plus 1 in the same statement, and
            // a form with no @Permission gets a null ProcCode_.
            MysqlQuery.execute("insert ignore into s_menus (Code_,Name_,Module_,Parent_,ProcCode_,Group_,MenuIconType_,Status_,FormNo_)"
                    + " select ?,?,?,?,?,?,?,1,max(FormNo_)+1 from s_menus",
                    Arrays.asList(formId(name, clazz), webform.name(), module, module,
                            permission == null ? null : permission.value(), webform.group().name(), webform.group().ordinal()));
        }
    }

    /** 表单代码：@Component 所给的名称，未给时为类名 */
    private static String formId(String beanName, Class<?> clazz) {
        // Example: bean "frmUser" of class FrmUser is the default name, giving "FrmUser"; a bean
        // named "custom" keeps "custom".
        return beanName.equals(Introspector.decapitalize(clazz.getSimpleName())) ? clazz.getSimpleName() : beanName;
    }
}
