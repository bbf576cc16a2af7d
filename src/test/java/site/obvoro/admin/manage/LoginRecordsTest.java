package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class LoginRecordsTest extends WebTestBase {

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void twoSignInsShowInTheLoginSummaryAndDetail() throws Exception {
        createUser("login_t1", "secret1", null, false);
        assertEquals(302, signIn("login_t1", "secret1").statusCode());
        assertEquals(302, signIn("login_t1", "secret1").statusCode());
        signIn("admin", "admin123");

        String summary = postForm("FrmUserLoginSearch", "submit", "search", "SearchText_", "login_t1").body();
        assertTrue(summary.contains("测试login_t1"));
        assertTrue(summary.contains("FrmUserLoginSearch.detail?userCode=login_t1&amp;device_=pc"), summary);
        String detail = get("FrmUserLoginSearch.detail?userCode=login_t1&device_=pc").body();
        assertEquals(2, count(detail, "测试login_t1"));
        assertTrue(get("FrmUserLoginSearch.detail?userCode=login_t1&device_=").body().contains("设备类型不允许为空"));
    }
}
