/*
 * Checks the menu-count endpoint, which refuses a wrong token and, for the right one, reports how
 * many menus are in use.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMenuCountTest extends WebTestBase {

    private int count() throws Exception {
        String answer = get("menu-count?token=YOUR_MENU_COUNT_TOKEN").body();
        // The pattern allows a backslash before the quote after menuCount, so it matches both
        // plain JSON and JSON escaped inside a string.
        Matcher matcher = Pattern.compile("menuCount\\\\?\":\\s*(\\d+)").matcher(answer);
        assertTrue(matcher.find(), answer);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void countsTheMenusInUseForTheRightTokenOnly() throws Exception {
        assertTrue(get("menu-count?token=bad").body().contains("token校验失败"));
        MysqlQuery.execute("delete from s_menus where Code_ like 'MC11%'", List.of());
        int before = count();
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Status_) values ('MC11A','使用中',1),('MC11B','开发中',0)", List.of());
        // Of the two rows inserted, only MC11A has Status_ 1, so the count grows by exactly one.
        assertEquals(before + 1, count());
    }
}
