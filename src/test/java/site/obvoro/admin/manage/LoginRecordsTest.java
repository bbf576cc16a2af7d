/*
 * Checks that sign-ins are recorded and shown by two login reports: a search by user with a detail
 * view per device, and a search by date with detail, phone detail and export. It creates a new
 * user and signs in twice as that user. It then signs in as admin, and every later request runs
 * under that admin session. Each assertion counts how often the user's display name appears on a
 * page.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class LoginRecordsTest extends WebTestBase {

    /**
     * Split with limit -1 keeps trailing empty pieces, so "a,b," split on "," gives 3 pieces and a
     * count of 2. Quoting the part makes characters such as '.' match literally.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void twoSignInsShowInTheLoginSummaryAndDetail() throws Exception {
        // The millisecond clock modulo 100000000 gives a suffix of at most eight digits, so
        // repeated runs do not reuse a user code.
        String user = createUser("lg" + System.currentTimeMillis() % 100000000, "secret1", null, false);
        // A successful sign-in answers with a 302 redirect. These two sign-ins make the two
        // records counted below.
        assertEquals(302, signIn(user, "secret1").statusCode());
        assertEquals(302, signIn(user, "secret1").statusCode());
        signIn("admin", "admin123");

        String summary = postForm("FrmUserLoginSearch", "submit", "search", "SearchText_", user).body();
        assertTrue(summary.contains("测试" + user));
        // Inside the HTML the link's ampersand is escaped as &amp;, while the request on the next
        // line sends a raw &.
        assertTrue(summary.contains("FrmUserLoginSearch.detail?userCode=" + user + "&amp;device_=pc"), summary);
        String detail = get("FrmUserLoginSearch.detail?userCode=" + user + "&device_=pc").body();
        assertEquals(2, count(detail, "测试" + user));
        // An empty device_ parameter is rejected with a validation message instead of listing
        // records.
        assertTrue(get("FrmUserLoginSearch.detail?userCode=" + user + "&device_=").body().contains("设备类型不允许为空"));

        String today = new FastDate().toString();
        String byDate = postForm("TSchLoginUser", "submit", "search", "LoginTime_From", today, "LoginTime_To", today,
                "UserCode_", user).body();
        assertTrue(byDate.contains("TSchLoginUser.detail?date=" + today + "&amp;userCode=" + user), byDate);
        assertEquals(2, count(get("TSchLoginUser.detail?date=" + today + "&userCode=" + user).body(), "测试" + user));
        // This request carries no parameters, yet it still finds the same two rows. It depends on
        // the filter of the preceding detail request staying in this session.
        assertEquals(2, count(get("TSchLoginUser.detail_phone").body(), "测试" + user));
        // The export link carries a service name and an export key. Both are copied from the
        // search page into the request, which only confirms that the export task was submitted.
        Matcher export = Pattern.compile("TSchLoginUser.export\\?service=([^&\"]+)&amp;exportKey=(\\w+)").matcher(byDate);
        assertTrue(export.find(), byDate);
        assertTrue(get("TSchLoginUser.export?service=" + export.group(1) + "&exportKey=" + export.group(2)).body()
                .contains("导出任务已提交"));
    }
}
