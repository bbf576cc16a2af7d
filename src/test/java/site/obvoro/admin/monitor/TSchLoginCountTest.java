/*
 * Signs in a fresh user, then checks the login count summary for corp 000000 over a three-day
 * range ending today. It also submits the export found on that page and checks that the login
 * detail lists the user.
 */
package site.obvoro.admin.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TSchLoginCountTest extends WebTestBase {

    @Test
    void countsSignInsByDayAndListsThem() throws Exception {
        createUser("lc11", "pass123", "SysAdmin", false);
        // 明细表格只显示首页（100 笔）：先清去本日其他测试的登录，使本次登录在其中
        new ParamQuery("delete from s_currentuser where CorpNo_='000000' and LoginTime_>=curdate()").execute();
        signIn("lc11", "pass123");
        // The start date is two days before today and the end date is today, so the range spans
        // three days inclusive.
        String from = new FastDate().inc(Datetime.DateType.Day, -2).toString();
        String list = get("TSchLoginCount?submit=search&corpNo=000000&dateFrom=" + from + "&dateTo=" + new FastDate()).body();
        assertTrue(list.contains("<td>000000</td><td>平台</td>"), list);
        assertTrue(list.contains("TSchLoginCount.loginDetail?corpNo=000000&amp;day=2\">"), list);
        // The greedy leading (?s).* makes the capture take the last export href on the page. The
        // whole body is replaced by that href, and &amp; is turned back into &.
        String export = list.replaceAll("(?s).*href=\"(TSchLoginCount.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get(export).body().contains("导出任务已提交"), export);

        String detail = get("TSchLoginCount.loginDetail?corpNo=000000&day=2").body();
        assertTrue(detail.contains("<td>测试lc11</td><td>lc11</td>"), detail);
    }
}
