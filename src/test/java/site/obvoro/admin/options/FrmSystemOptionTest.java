/*
 * Registers the EnableSyncERP option in the system option list and shows that a code with no
 * matching Java class is refused. It then changes the option's group, index, category and status,
 * and assigns it to a seeded industry. Each result is checked on the page that follows.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmSystemOptionTest extends WebTestBase {

    @Test
    void registerChangeAndAssignIndustries() throws Exception {
        // Removing the option row and writing the test industry first means the append starts with
        // no entry, and the industry exists to be ticked.
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("delete from s_system_option where code_='EnableSyncERP'");
            st.executeUpdate("replace into s_industry (Code_,Name_) values ('SOT1','五金测试行业')");
        }
        signIn("admin", "admin123");
        // NoSuchOption has no matching class, so the append is refused with the code named in the
        // message.
        assertTrue(postForm("FrmSystemOption.append", "opera", "append", "no_", "1", "code_", "NoSuchOption", "group_", "通用",
                "index_", "1", "category_", "0").body().contains("找不到对应的Java类：NoSuchOption"));
        assertTrue(postForm("FrmSystemOption.append", "opera", "append", "no_", "1", "code_", "EnableSyncERP", "group_", "通用",
                "index_", "1", "category_", "0").body().contains("保存成功！"));
        assertTrue(get("FrmSystemOption?submit=search&code_=EnableSyncERP&status_=0").body().contains("启用ERP数据同步"));

        assertTrue(postForm("FrmSystemOption.modify?code=EnableSyncERP", "opera", "append", "code_", "EnableSyncERP",
                "group_", "同步", "index_", "2", "category_", "1", "status_", "1", "remark_", "").body().contains("保存成功！"));
        // After status_ is set to 1, a search filtered on status 1 finds the option, showing that
        // the status was stored.
        assertTrue(get("FrmSystemOption?submit=search&code_=EnableSyncERP&status_=1").body().contains("启用ERP数据同步"));

        // The industry assignment is posted without opera, and checkBoxName holds the chosen
        // industry code.
        postForm("FrmSystemOption.modifyOptionIndustry", "code_", "EnableSyncERP", "checkBoxName", "SOT1");
        String industries = get("FrmSystemOption.setOptionIndustry?code=EnableSyncERP").body();
        assertTrue(industries.contains("value=\"SOT1\" checked"), industries);
    }
}
