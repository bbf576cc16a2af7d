/*
 * Walks the custom-menu binding pages. It searches for a custom menu, binds it to corp 000000,
 * tries the same binding again, views the binding detail, then unbinds it. The menu and its
 * bindings are deleted first, so reruns start from the same state.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmBindMenuTest extends WebTestBase {

    @Test
    void bindsACustomMenuToACorpThenRemovesIt() throws Exception {
        MysqlQuery.execute("delete from s_menus where Code_='BM11Menu'", List.of());
        MysqlQuery.execute("delete from s_menu_special where MenuCode_='BM11Menu'", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Status_,Custom_,Remark_) values ('BM11Menu','定制报表',1,1,'i11')", List.of());
        createUser("bm11", "pass123", "SysAdmin", false);
        signIn("bm11", "pass123");

        String list = get("FrmBindMenu?submit=search&SearchText_=BM11").body();
        assertTrue(list.contains("<td>定制报表</td>") && list.contains("FrmBindMenu.detail?menuCode=BM11Menu"), list);

        // Append is a GET that redirects, and its result message appears on the select page
        // fetched next.
        assertEquals(302, get("FrmBindMenu.append?menuCode=BM11Menu&corpNo=000000").statusCode());
        assertTrue(get("FrmBindMenu.select?menuCode=BM11Menu").body().contains("添加成功"));
        get("FrmBindMenu.append?menuCode=BM11Menu&corpNo=000000");
        assertTrue(get("FrmBindMenu.select?menuCode=BM11Menu").body().contains("帐套 000000 已绑定此菜单"));
        String detail = get("FrmBindMenu.detail?menuCode=BM11Menu").body();
        // The detail row shows the menu name, the corp code and the corp's name.
        assertTrue(detail.contains("<td>定制报表</td><td>000000</td><td>平台</td>"), detail);

        assertEquals(302, get("FrmBindMenu.delete?menuCode=BM11Menu&corpNo=000000").statusCode());
        detail = get("FrmBindMenu.detail?menuCode=BM11Menu").body();
        assertTrue(detail.contains("删除成功") && !detail.contains("<td>000000</td>"), detail);
    }
}
