/*
 * Checks the shortcut menus of a role. The test seeds one module with five menus, replaces the
 * role's shortcuts with a set of exactly four, then edits one of them. The checkbox values are
 * menu UIDs taken from the selection page. The batch save and the list are both tied to the role
 * code RM11Role.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmRoleMenuTest extends WebTestBase {

    @Test
    void replacesTheFourShortcutsOfARoleAndEditsOne() throws Exception {
        // Clears earlier runs, then seeds a module and five menus. The menus get FormNo_ 1101 to
        // 1105 and It_ 1 to 5, so menu i has form number 1100 + i.
        MysqlQuery.execute("delete from s_menus where Code_ like 'RM11%'", List.of());
        MysqlQuery.execute("delete from s_role_menu where RoleCode_='RM11Role'", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Level_,Status_,It_) values ('RM11Mod','快捷模块',1,1,1)", List.of());
        for (int i = 1; i <= 5; i++)
            MysqlQuery.execute("insert into s_menus (Code_,Name_,Level_,Status_,Parent_,FormNo_,It_) values (?,?,2,1,'RM11Mod',?,?)",
                    List.of("RM11Frm" + i, "快捷菜单" + i, 1100 + i, i));
        createUser("rm11", "pass123", "SysAdmin", false);
        signIn("rm11", "pass123");

        String select = get("FrmRoleMenu.selectMenu?RoleCode_=RM11Role&Parent_=RM11Mod").body();
        assertTrue(select.contains("<option value=\"RM11Mod\" selected>快捷模块</option>"), select);
        List<String> uids = new java.util.ArrayList<>();
        // Each checkbox value is a menu UID. Five checkboxes are expected, one for each seeded
        // menu.
        Matcher matcher = Pattern.compile("name='checkBoxName' value='(\\d+)'").matcher(select);
        while (matcher.find())
            uids.add(matcher.group(1));
        assertEquals(5, uids.size());
        assertTrue(get("FrmRoleMenu.selectMenu?Parent_=It").body().contains("<td>用户帐号管理</td>"));

        // Posting only one menu is refused, because exactly four must be checked.
        postForm("FrmRoleMenu.batchSelect", "opera", "RM11Role", "checkBoxName", uids.get(0));
        assertTrue(get("FrmRoleMenu.selectMenu").body().contains("勾选的菜单必须是4个！"));

        // Menus 5, 2, 3 and 4 are posted, with menu 5 first. The row for menu 5 ends in 1, not its
        // own It_ of 5, which shows that the position follows the order of the posted values. Menu
        // 1 was not posted and so is absent.
        assertEquals(302, postForm("FrmRoleMenu.batchSelect", "opera", "RM11Role", "checkBoxName", uids.get(4),
                "checkBoxName", uids.get(1), "checkBoxName", uids.get(2), "checkBoxName", uids.get(3)).statusCode());
        String list = get("FrmRoleMenu?roleCode=RM11Role").body();
        assertTrue(list.contains("<td>RM11Role</td><td>快捷菜单5</td><td>RM11Frm5</td><td>1105</td><td>1</td>"), list);
        assertFalse(list.contains("快捷菜单1<"));

        // Takes the UID from the first edit link on the list, which is menu 5's row.
        Matcher uid = Pattern.compile("FrmRoleMenu.modify\\?UID_=(\\d+)'>").matcher(list);
        assertTrue(uid.find());
        // The edit renames the shortcut and sets its position to 9. The new name then appears on
        // the list.
        assertEquals(302, postForm("FrmRoleMenu.modify", "UID_", uid.group(1), "opera", "modify", "Name_", "改过的菜单",
                "MenuCode_", "RM11Frm5", "FormNo_", "1105", "It_", "9").statusCode());
        assertTrue(get("FrmRoleMenu.modify").body().contains("修改成功"));
        assertTrue(get("FrmRoleMenu").body().contains("<td>改过的菜单</td>"));
    }
}
