/*
 * Checks the user log search. Two parameter saves by a new user must appear in today's log list
 * and can be exported. A different level filter hides them, and they also show in the menu log and
 * phone views. A change log row is written straight into the database and found through the tag.
 * The tag, built from the current time in base 36, keeps this run's rows apart from earlier runs.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TSchViewUserLogsTest extends WebTestBase {

    @Test
    void showsTheLoggedActionsOfTheUser() throws Exception {
        String today = new FastDate().toString();
        String tag = Long.toString(System.nanoTime(), 36);
        createUser("logs01", "pass123", "SysAdmin", false);
        signIn("logs01", "pass123");
        // Each value ends with the tag length; with an 11-character tag the two saves post 0.111
        // and then 0.211.
        postForm("FrmAreaInfo.setFishingScale", "opera", "save", "FishPopulationScale", "0.1" + tag.length());
        postForm("FrmAreaInfo.setFishingScale", "opera", "save", "FishPopulationScale", "0.2" + tag.length());

        String logs = postForm("TSchViewUserLogs", "submit", "search", "DateFrom_", today, "DateTo_", today).body();
        // The log must show the second value as the new one, after the escaped arrow.
        assertTrue(logs.contains("修改帐套参数 FishPopulationScale") && logs.contains("=&gt; 0.2" + tag.length()), logs);
        java.util.regex.Matcher export = java.util.regex.Pattern.compile("href=\"(TSchViewUserLogs\\.export[^\"]+)\"").matcher(logs);
        assertTrue(export.find());
        assertTrue(get(export.group(1).replace("&amp;", "&")).body().contains("导出任务已提交"));
        // Level_ 12 filters these parameter entries out.
        String other = postForm("TSchViewUserLogs", "submit", "search", "DateFrom_", today, "DateTo_", today, "Level_", "12").body();
        assertFalse(other.contains("修改帐套参数 FishPopulationScale"), other);

        // The menu log lists the action that was called, FrmAreaInfo.setFishingScale.
        String menus = get("TSchViewUserLogs.searchMenuLogs?userCode=logs01").body();
        assertTrue(menus.contains("FrmAreaInfo.setFishingScale"), menus);

        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into t_tbchangelog (CorpNo_,TBNo_,It_,FieldName_,Log_,OldValue_,NewValue_,AppUser_,AppDate_)"
                        + " values ('000000',?,1,'Num_','数量变更','1','2','logs01',now())")) {
            // BC plus the tag gives a bill number no other run shares, which the change log search
            // then finds by the tag alone.
            ps.setString(1, "BC" + tag);
            ps.executeUpdate();
        }
        String changes = postForm("TSchViewUserLogs.searchTBChangeLog", "submit", "search", "SearchText_", tag).body();
        assertTrue(changes.contains("BC" + tag) && changes.contains("数量变更"), changes);

        String phone = get("TSchViewUserLogs?device=phone&submit=1").body();
        assertTrue(phone.contains("修改帐套参数"), phone);
        // A search text that matches nothing empties the phone list.
        assertFalse(get("TSchViewUserLogs?device=phone&submit=1&SearchText_=nomatch" + tag).body().contains("修改帐套参数"));
    }
}
