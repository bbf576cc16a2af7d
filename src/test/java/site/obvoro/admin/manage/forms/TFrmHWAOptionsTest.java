/*
 * Exercises the industry class options pages. It adds a class code under an industry, checks the
 * list row and the industry dropdown, refuses a duplicate code, then renames the class. The
 * opening delete clears rows left by earlier runs, so the first append is not taken as a
 * duplicate.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmHWAOptionsTest extends WebTestBase {

    @Test
    void addsAndChangesAnIndustryClass() throws Exception {
        MysqlQuery.execute("delete from s_part_class1 where Industry_='I11渔具'", List.of());
        createUser("hwa11", "pass123", "SysAdmin", false);
        signIn("hwa11", "pass123");

        assertEquals(302, postForm("TFrmHWAOptions.addIndustry", "opera", "append", "Industry_", "I11渔具", "Code_", "11A",
                "Name_", "鱼竿").statusCode());
        String list = get("TFrmHWAOptions?Industry_=I11渔具&submit=search").body();
        assertTrue(list.contains("添加成功!") && list.contains("<td>I11渔具</td><td>11A</td><td>鱼竿</td><td>测试hwa11</td>"), list);
        assertTrue(list.contains("<option value=\"I11渔具\""), list);
        // A second append with the same industry and code stays on the form and names the code
        // that already exists, instead of redirecting.
        assertTrue(postForm("TFrmHWAOptions.addIndustry", "opera", "append", "Industry_", "I11渔具", "Code_", "11A",
                "Name_", "重复").body().contains("行业 I11渔具 已有大类代码 11A"));

        // The edit page is opened with its key fields in the query string and comes back prefilled
        // with the current name.
        assertTrue(get("TFrmHWAOptions.upIndustry?Industry_=I11渔具&Code_=11A&Name_=鱼竿").body().contains("value=\"鱼竿\""));
        assertEquals(302, postForm("TFrmHWAOptions.upIndustry", "opera", "modify", "Industry_", "I11渔具", "Code_", "11A",
                "Name_", "海竿").statusCode());
        list = get("TFrmHWAOptions?Industry_=I11渔具&submit=search").body();
        assertTrue(list.contains("修改成功!") && list.contains("<td>11A</td><td>海竿</td>"), list);
    }
}
