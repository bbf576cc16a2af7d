/*
 * Seeds one parameter for three corps with values on, 30 and off. The summary is expected to count
 * 2, covering on and 30 but not off. The detail is expected to list 000000 and R11A but not R11B.
 */
package site.obvoro.admin.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TWebParameterAccTest extends WebTestBase {

    @Test
    void countsTheCorpsThatTurnedAParameterOn() throws Exception {
        // The seed rows are deleted first so the count of 2 holds on reruns.
        MysqlQuery.execute("delete from s_vineoptions where Code_='I11Param'", List.of());
        MysqlQuery.execute("insert into s_vineoptions (CorpNo_,Code_,Name_,Value_) values ('000000','I11Param','测试参数','on'),"
                + "('R11A','I11Param','测试参数','30'),('R11B','I11Param','测试参数','off')", List.of());
        createUser("acc11", "pass123", "SysAdmin", false);
        signIn("acc11", "pass123");

        String list = get("TWebParameterAcc?submit=search&SearchText_=I11Param").body();
        assertTrue(list.contains("<td>I11Param</td><td>测试参数</td><td style=\"text-align:right\"><a href=\"TWebParameterAcc.detail?key=I11Param\">2</a></td>"), list);
        String detail = get("TWebParameterAcc.detail?key=I11Param").body();
        assertTrue(detail.contains("<td style=\"text-align:center\">000000</td><td>平台</td><td style=\"text-align:center\">on</td>")
                && detail.contains("R11A") && !detail.contains("R11B"), detail);
    }
}
