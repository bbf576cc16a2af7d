/*
 * Links a menu to a module through the module-link pages, checks that a duplicate link is refused,
 * edits the link and deletes it. The module is inserted into s_menus at Level_ 1, and the append
 * page then offers it in its module list. Old module and link rows are cleared first.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmModuleLinkTest extends WebTestBase {

    @Test
    void linksAMenuToAModuleThenChangesAndRemovesIt() throws Exception {
        MysqlQuery.execute("delete from s_menus where Code_='MLK11Mod'", List.of());
        MysqlQuery.execute("delete from s_module_link where ModuleCode_='MLK11Mod'", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Level_,Status_,It_) values ('MLK11Mod','关连模组',1,1,1)", List.of());
        createUser("mlk11", "pass123", "SysAdmin", false);
        signIn("mlk11", "pass123");

        assertTrue(get("FrmModuleLink.append").body().contains("<option value=\"MLK11Mod\">关连模组</option>"));
        // A successful append redirects, and its message appears on the next GET of the append
        // page.
        assertEquals(302, postForm("FrmModuleLink.append", "opera", "append", "ModuleCode_", "MLK11Mod", "MenuName_", "报价单",
                "MenuCode_", "TFrmQuote11", "It_", "2").statusCode());
        assertTrue(get("FrmModuleLink.append").body().contains("添加成功"));
        // Posting the same module and menu code again stays on the form with the already-linked
        // message.
        assertTrue(postForm("FrmModuleLink.append", "opera", "append", "ModuleCode_", "MLK11Mod", "MenuName_", "报价单",
                "MenuCode_", "TFrmQuote11", "It_", "2").body().contains("此菜单已关连到该模组"));
        String list = get("FrmModuleLink?submit=search&ModuleCode_=MLK11Mod").body();
        assertTrue(list.contains("<td>关连模组</td><td>2</td><td>报价单</td><td>TFrmQuote11</td>"), list);

        assertTrue(get("FrmModuleLink.modify?moduleCode=MLK11Mod&menuCode=TFrmQuote11").body().contains("value=\"报价单\""));
        // The modify post names the link by module and menu code and changes only the menu name
        // and It_.
        assertEquals(302, postForm("FrmModuleLink.modify", "opera", "modify", "ModuleCode_", "MLK11Mod", "MenuName_", "报价单据",
                "MenuCode_", "TFrmQuote11", "It_", "3").statusCode());
        assertTrue(get("FrmModuleLink.modify").body().contains("修改成功"));

        // Delete is a GET keyed by moduleCode and menuCode that redirects back to the list.
        assertEquals(302, get("FrmModuleLink.delete?moduleCode=MLK11Mod&menuCode=TFrmQuote11").statusCode());
        list = get("FrmModuleLink?submit=search&ModuleCode_=MLK11Mod").body();
        assertTrue(list.contains("删除成功") && !list.contains("TFrmQuote11"), list);
    }
}
