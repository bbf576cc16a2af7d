/*
 * Seeds a module menu with two priced child menus, and orders for both by corp MO1101. It checks
 * that the order list shows that corp with an order count of 2, and that the detail lists each
 * ordered menu under its module with its price. A detail request without a corp gives the
 * corp-code-required message.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMenuOrderTest extends WebTestBase {

    @Test
    void countsEachCorpsOrderedMenusAndListsThem() throws Exception {
        MysqlQuery.execute("delete from s_menus where Code_ like 'MO11%'", List.of());
        MysqlQuery.execute("delete from s_menu_order where CorpNo_='MO1101'", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Status_,Level_,Module_,OrderType_,Price_) values "
                + "('MO11Mod','订购模组',1,1,'MO11Mod',0,0)", List.of());
        MysqlQuery.execute("insert into s_menus (Code_,Name_,Status_,Parent_,Module_,OrderType_,Price_) values "
                + "('MO11A','报价单',1,'MO11Mod','MO11Mod',1,12.5),('MO11B','合同',1,'MO11Mod','MO11Mod',1,20)", List.of());
        MysqlQuery.execute("insert into s_menu_order (CorpNo_,MenuCode_,AppUser_,AppDate_) values "
                + "('MO1101','MO11A','t',now()),('MO1101','MO11B','t',now())", List.of());
        createUser("mo11", "pass123", "SysAdmin", false);
        signIn("mo11", "pass123");

        String list = get("FrmMenuOrder?submit=search&SearchText_=MO1101").body();
        assertTrue(list.contains("MO1101") && list.contains("FrmMenuOrder.detail?corpNo=MO1101"), list);
        // (?s) lets .* cross line breaks, so this looks anywhere in the page for the number 2
        // standing alone between tags, which is the corp's count of ordered menus.
        assertTrue(list.matches("(?s).*>\\s*2\\s*<.*"), list);
        String detail = get("FrmMenuOrder.detail?corpNo=MO1101").body();
        // The price 12.5 from s_menus is shown right-aligned next to the child menu and its
        // module's code and name.
        assertTrue(detail.contains("<td>MO11Mod</td><td>订购模组</td><td>报价单</td><td style=\"text-align:right\">12.5</td>"), detail);
        assertTrue(get("FrmMenuOrder.detail").body().contains("帐套代码不允许为空"));
    }
}
