/*
 * Overwrites the FrmMenuRepair row in s_menus with a name that differs from its registration, then
 * checks that the repair page lists that menu among the differences.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMenuRepairTest extends WebTestBase {

    @Test
    void listsMenuWhoseRegistrationDiffers() throws Exception {
        // replace into swaps any existing FrmMenuRepair row for this one, with MenuIconType_ bound
        // as 0.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "replace into s_menus (Code_,Name_,Module_,ProcCode_,MenuIconType_) values ('FrmMenuRepair','菜单旧名称','McMenus','admin',?)")) {
            ps.setInt(1, 0);
            ps.executeUpdate();
        }
        signIn("admin", "admin123");
        String page = get("FrmMenuRepair").body();
        assertTrue(page.contains("菜单旧名称") && page.contains("菜单注册异常检测工具"), page);
        assertFalse(page.contains("frmAreaInfo"), "分组为基本设置且登记无误的菜单不在差异中");
    }
}
