/*
 * Tests the slow-call monitor. The first test sets service.timeout to 0 around one page fetch so
 * every call counts as slow. It then finds the recorded SvrTimeoutManage.search call, the user who
 * made it, its deletion and the per-service counts. The second test inserts one call above and one
 * below three seconds and expects today's total to rise by one. The third checks that fixService
 * clears cached service keys and redirects through each site in turn, and that an unknown page
 * shows up in the bad-address search.
 */
package site.obvoro.admin.menus.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmTimeoutManageTest extends WebTestBase {

    @Test
    void slowCallsAreListedCountedAndDeleted() throws Exception {
        createUser("tmo17", "pass123", "SysAdmin", false);
        signIn("tmo17", "pass123");
        assertTrue(get("Admin").body().contains("FrmTimeoutManage"));
        // Old rows are deleted and the page is fetched once at the normal limit; the next fetch
        // must still show no slow search record.
        MysqlQuery.execute("delete from s_timeout_service where Name_ like 'SvrTimeoutManage.%'", List.of());
        get("FrmTimeoutManage");
        assertFalse(get("FrmTimeoutManage").body().contains("SvrTimeoutManage.search"));

        // 限时为 0 时每次调用都是慢服务
        System.setProperty("service.timeout", "0");
        try {
            get("FrmTimeoutManage");
        } finally {
            System.clearProperty("service.timeout");
        }
        // This fetch lists the search call that was recorded while the limit was 0.
        String page = get("FrmTimeoutManage").body();
        assertTrue(page.contains("FrmTimeoutManage.list?service=SvrTimeoutManage.search"), page);
        page = get("FrmTimeoutManage.list?service=SvrTimeoutManage.search").body();
        assertTrue(page.contains(">tmo17<"), page);

        assertEquals(302, get("FrmTimeoutManage.delete?service=SvrTimeoutManage.search").statusCode());
        page = get("FrmTimeoutManage").body();
        assertTrue(page.contains("已删除 SvrTimeoutManage.search") && !page.contains("service=SvrTimeoutManage.search"), page);
        // A delete with no service still redirects back to the list, which then shows the
        // service-code-required message.
        assertTrue(get("FrmTimeoutManage.delete").headers().firstValue("Location").orElse("").endsWith("FrmTimeoutManage"));
        assertTrue(get("FrmTimeoutManage").body().contains("服务代码不允许为空"));

        String today = new FastDate().toString();
        page = get("FrmTimeoutManage.serviceCount?service_=SvrTimeoutManage").body();
        assertTrue(page.contains("FrmTimeoutManage.countDetail?service_=SvrTimeoutManage"), page);
        page = get("FrmTimeoutManage.countDetail?service_=SvrTimeoutManage&date_from_=" + today + "&date_to_=" + today).body();
        assertTrue(page.contains("SvrTimeoutManage.search"), page);
    }

    @Test
    void summariesCountOnlyTheCallsOfThreeSecondsOrMore() throws Exception {
        createUser("tmo17", "pass123", "SysAdmin", false);
        signIn("tmo17", "pass123");
        int before = todayTotal(get("FrmTimeoutManage.monitoring").body());
        MysqlQuery.execute("insert into s_timeout_service (Type_,Name_,Timer_,CreateTime_) values (1,'TFrm17Slow',3500,now()),"
                + "(1,'TFrm17Slow',1500,now())", List.of());
        // Only the 3500 ms row counts and the 1500 ms row does not, so today's total rises by
        // exactly one.
        assertEquals(before + 1, todayTotal(get("FrmTimeoutManage.monitoring").body()));
        assertTrue(get("FrmTimeoutManage.summary").body().contains(new FastDate().toString()));
        MysqlQuery.execute("delete from s_timeout_service where Name_='TFrm17Slow'", List.of());
    }

    /**
     * Finds today's row by its date and weekday label, skips four cells and reads the fifth; an
     * empty cell counts as 0.
     */
    private int todayTotal(String page) {
        Matcher matcher = Pattern.compile(new FastDate() + " 星期.</td>(?:<td>[^<]*</td>){4}<td>(\\d*)</td>").matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1).isEmpty() ? 0 : Integer.parseInt(matcher.group(1));
    }

    @Test
    void servicesAreCarriedOverAndWrongAddressesListed() throws Exception {
        createUser("tmo17", "pass123", "SysAdmin", false);
        signIn("tmo17", "pass123");
        try (Jedis jedis = JedisFactory.getJedis()) {
            // A cache key for a made-up service is planted; the first fixService call must remove
            // it and redirect to the next site's path.
            jedis.set("Cache.SvrT17.search", "1");
            assertTrue(get("FrmTimeoutManage.fixService").headers().firstValue("Location").orElse("")
                    .endsWith("/000000-odm/FrmTimeoutManage.fixService"));
            assertFalse(jedis.exists("Cache.SvrT17.search"));
        }
        // 各站点依次结转，末站 csm 之后回到主页
        URI next = uri("FrmTimeoutManage.fixService");
        StringBuilder visited = new StringBuilder();
        // Each Location is resolved against the current address, and the loop follows it while it
        // still ends in .fixService, for at most ten hops; the first path segment names the site
        // visited.
        for (int i = 0; i < 10 && next.getPath().endsWith(".fixService"); i++) {
            next = next.resolve(client.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.discarding()).headers()
                    .firstValue("Location").orElseThrow());
            visited.append(next.getPath().split("/")[1]).append(' ');
        }
        // The last entry is the first address not ending in .fixService, which is where the chain
        // leaves the sites.
        assertEquals("000000-odm 000000-obm 000000-oem 000000-fpl 000000-csm 000000-csp ", visited.toString());
        // After the carry-over, SvrTimeoutManage is recorded in s_service with proc code users.
        assertEquals("users", new ParamQuery("select proc_code_ from s_service where service_='SvrTimeoutManage'")
                .open().getString("proc_code_"));

        // A missing form answers 404 and is then found by the bad-address search under its /forms/
        // path.
        assertEquals(404, get("NoSuchForm17").statusCode());
        String page = get("FrmTimeoutManage.searchIErrorPage?search_text_=NoSuchForm17").body();
        assertTrue(page.contains("/forms/NoSuchForm17"), page);
    }
}
