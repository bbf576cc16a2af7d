/*
 * Calls the white-list services remotely through ServiceSign, each call carrying a CenterToken
 * built from a hand-made session for company 000000. Tests append, search, download and modify,
 * the refusal messages for bad input, the source that SvrWhiteList.main prints, and the enum lists
 * a VuiEnvironment supplies to the manage page.
 */
package site.obvoro.admin.whiteList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.whiteList.service.SvrWhiteList;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.start.WebTestBase;

class WhiteListServicesTest extends WebTestBase {
    private static final String CORP = "000000";
    /**
     * nanoTime modulo 10^8 makes the prefix 'v' plus at most 8 digits, so values like prefix+"a"
     * stay well under the 21 characters refused in refusedInputs.
     */
    private final String prefix = "v" + System.nanoTime() % 100000000L;
    /**
     * Initialised per test instance, so each test uses a fresh session for company 000000.
     */
    private final IHandle handle = signIn(CORP);

    /**
     * The session only has company and user code set, the user being the company code plus "01",
     * e.g. 00000001; the lambda serves as the IHandle.
     */
    private static IHandle signIn(String corpNo) {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, corpNo);
        session.setProperty(ISession.USER_CODE, corpNo + "01");
        return () -> session;
    }

    /**
     * head is given to DataRow.of as name/value pairs, e.g. "type_", "0".
     */
    private ServiceSign call(String sign, Object... head) {
        return new ServiceSign(sign).callRemote(new CenterToken(handle), DataRow.of(head));
    }

    /**
     * Fails the test with the service's own message when the search is not ok.
     */
    private DataSet search(Object... head) {
        ServiceSign svr = call("SvrWhiteListSearch", head);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut();
    }

    @Test
    void appendSearchDownloadModify() {
        assertTrue(call("SvrWhiteListAppend", "type_", "0", "value_", prefix + "a", "status_", "1", "remark_", prefix + "甲").isOk());
        assertTrue(call("SvrWhiteListAppend", "type_", "1", "value_", prefix + "b", "status_", "1", "remark_", "乙").isOk());
        // The same type and value again must be refused with the already-exists message.
        ServiceSign again = call("SvrWhiteListAppend", "type_", "0", "value_", prefix + "a");
        assertTrue(again.isFail());
        assertEquals("该类型和值已存在这样的数据", again.message());

        // The prefix matches both appended rows; adding type_=1 leaves only value b.
        assertEquals(2, search("searchText", prefix).size());
        DataSet byType = search("type_", "1", "searchText", prefix);
        assertEquals(1, byType.size());
        assertEquals(prefix + "b", byType.getString("value_"));
        // Company 100001 finds none of these rows.
        assertEquals(0, signInSearch("100001"));

        String uid = byType.getString("UID_");
        ServiceSign download = call("SvrWhiteListDownload", "UID_", uid);
        assertTrue(download.isOk());
        assertEquals("乙", download.dataOut().getString("remark_"));

        assertTrue(call("SvrWhiteListModify", "UID_", uid, "remark_", "丙").isOk());
        DataSet changed = call("SvrWhiteListDownload", "UID_", uid).dataOut();
        assertEquals("丙", changed.getString("remark_"));
        assertEquals(prefix + "b", changed.getString("value_"));

        // SvrWhiteList.download looks up by type and value and returns the same UID.
        DataSet found = call("SvrWhiteList.download", "type_", "1", "value_", prefix + "b").dataOut();
        assertEquals(1, found.size());
        assertEquals(uid, found.getString("UID_"));
    }

    /**
     * Searches by prefix with a fresh session for the given company.
     */
    private int signInSearch(String corpNo) {
        return new ServiceSign("SvrWhiteListSearch").callRemote(new CenterToken(signIn(corpNo)),
                DataRow.of("searchText", prefix)).dataOut().size();
    }

    @Test
    void refusedInputs() {
        // A missing value is refused with a message mentioning 值.
        ServiceSign noValue = call("SvrWhiteList.download", "type_", "1");
        assertTrue(noValue.isFail());
        assertTrue(noValue.message().contains("值"), noValue.message());
        assertEquals("UID不能为空", call("SvrWhiteListDownload").message());
        assertEquals("UID不能为空", call("SvrWhiteListModify", "remark_", "x").message());
        assertEquals("该数据不存在", call("SvrWhiteListDownload", "UID_", "-1").message());
        assertEquals("该数据不存在", call("SvrWhiteListModify", "UID_", "-1", "remark_", "x").message());
        // 21 characters are refused.
        assertTrue(call("SvrWhiteListAppend", "type_", "0", "value_", "x".repeat(21)).isFail());
        // An unknown method on the service fails.
        assertTrue(call("SvrWhiteList.nothing").isFail());
    }

    @Test
    void mainPrintsSignSource() {
        // System.out is swapped for a buffer to capture the printed source and restored in
        // finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            SvrWhiteList.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String source = buffer.toString(StandardCharsets.UTF_8);
        assertTrue(source.contains("public static class SvrWhiteList {"));
        assertTrue(source.contains("public static final ServiceSign download = new ServiceSign(\"SvrWhiteList.download\");"));
        // The printed source must not mention main.
        assertFalse(source.contains("main"));
    }

    @Test
    void managePagesGetTheEnumLists() {
        // The environment for FrmWhiteListManage.execute maps status "1" to 启用 and offers 3 types,
        // while a page named FrmOther gets null for the status list.
        VuiEnvironment environment = new VuiEnvironment(null, "FrmWhiteListManage.execute");
        assertEquals("启用", environment.getData(VuiListSupplier.class, "状态枚举").items().get("1"));
        assertEquals(3, environment.getData(VuiListSupplier.class, "类型枚举").items().size());
        assertEquals(null, new VuiEnvironment(null, "FrmOther").getData(VuiListSupplier.class, "状态枚举"));
    }
}
