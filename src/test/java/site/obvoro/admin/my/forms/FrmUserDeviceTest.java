/*
 * Seeds a verified device row for a new user and checks that the user's device page lists it with
 * a link to change its state. It then requests that change with used=2 and reads Used_ back over
 * JDBC to confirm the stored value.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmUserDeviceTest extends WebTestBase {

    @Test
    void listsTheUsersDevicesAndStopsOne() throws Exception {
        String user = createUser("dev01", "pass123", "SysAdmin", false);
        // Using replace into lets reruns overwrite an existing row with the same key instead of
        // failing. Used_ starts at 1, so reading 2 later shows the change.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "replace into s_device_verify (CorpNo_,UserCode_,MachineCode_,MachineName_,VerifyCode_,Used_,FirstTime_,LastTime_)"
                        + " values ('000000',?,'M-dev01','办公电脑','123456',1,now(),now())")) {
            ps.setString(1, user);
            ps.executeUpdate();
        }
        signIn(user, "pass123");
        String page = get("FrmUserDevice").body();
        assertTrue(page.contains("办公电脑") && page.contains("FrmUserDevice.modifyUsed"), page);
        get("FrmUserDevice.modifyUsed?machineCode=M-dev01&used=2");
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select Used_ from s_device_verify where UserCode_=? and MachineCode_='M-dev01'")) {
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            // The row is expected to exist; without it, getInt throws an SQLException instead of
            // the assertion reporting a wrong value.
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}
