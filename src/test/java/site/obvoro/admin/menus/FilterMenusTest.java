/*
 * Checks the menu comparison tool and the option lists that the manage pages read. The first test
 * plants one menu that exists only in the database and one that exists on both sides. It then runs
 * FilterMenus.main with standard error captured and checks which menus the log reports as present
 * only in MySQL or only in the XML. The second test builds a VuiEnvironment for each of two page
 * paths and reads their named option lists.
 */
package site.obvoro.admin.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FilterMenusTest extends WebTestBase {

    @Test
    void logsTheMenusFoundOnOneSideOnly() {
        // FrmMenuRepair is removed from s_menus so it exists only on the XML side, while
        // FrmMenuOrder is inserted so it exists on both sides and must not be reported.
        MysqlQuery.execute("delete from s_menus where Code_ in ('FLT17Extra','FrmMenuOrder','FrmMenuRepair')", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Edition_) values ('FLT17Extra','多余菜单','web'),"
                + "('FrmMenuOrder','菜单订购统计','web')", List.of());
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The capture stream writes UTF-8 and is read back as UTF-8, so the Chinese log text
        // compares correctly.
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            FilterMenus.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String log = buffer.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("mysql 有菜单 FLT17Extra"), log);
        assertTrue(log.contains("xml 有菜单 FrmMenuRepair"), log);
        assertFalse(log.contains("有菜单 FrmMenuOrder"), log);
        // 程序启动时为每个表单（以其代码，如 install）登记了菜单
        assertFalse(log.replace("xml 有菜单 FrmMenuRepair", "").contains("xml 有菜单"), log);
    }

    @Test
    void managePagesGetTheirLists() {
        VuiEnvironment service = new VuiEnvironment(null, "FrmServiceManager.execute");
        // The list items are keyed by strings such as "1", and the data-card status list has
        // exactly three entries.
        assertEquals("使用中", service.getData(VuiListSupplier.class, "使用状态").items().get("1"));
        VuiEnvironment dataCard = new VuiEnvironment(null, "FrmDataCardManager.modify");
        assertEquals("默认隐藏", dataCard.getData(VuiListSupplier.class, "显示选项").items().get("2"));
        assertEquals(3, dataCard.getData(VuiListSupplier.class, "使用状态").items().size());
    }
}
