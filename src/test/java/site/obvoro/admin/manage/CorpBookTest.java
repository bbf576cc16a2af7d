/*
 * Covers corp administration in two ways: remote AdminServices calls through a handle built by
 * admin(), and signed-in HTTP requests to the TFrmOurInfo, hot map and use-check pages. Corp
 * numbers come back from the service result or from the page's success message, and are then
 * checked on the later pages.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.start.WebTestBase;

class CorpBookTest extends WebTestBase {

    /**
     * Builds a new WebSession for corp 000000 and user admin on each call; the lambda handle hands
     * that session to the remote calls.
     */
    private static IHandle admin() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        return () -> session;
    }

    @Test
    void serviceRefusesAnEmptyCorpName() {
        // An empty Name_ must fail the append, with a message that names the full corp name field.
        ServiceSign empty = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "乙", "Name_", ""));
        assertFalse(empty.isOk());
        assertTrue(empty.message().contains("企业全称"));
    }

    @Test
    void hotMapDrawsCorpsAtTheirGeocodedPositions() throws Exception {
        signIn("admin", "admin123");
        String[] corps = new String[2];
        String[][] addresses = { { "陕西省", "西安市", "雁塔区科技路 8 号" }, { "浙江省", "杭州市", "西湖区文三路 9 号" } };
        for (int i = 0; i < 2; i++) {
            String[] area = addresses[i];
            postForm("TFrmOurInfo.append", "opera", "save", "Status_", "2", "ShortName_", area[1], "Name_",
                    area[1] + "地图公司", "Contact_", "赵六", "Tel_", "0571-1", "Area1_", area[0], "Area2_", area[1],
                    "Address_", area[2], "paymentType", "0");
            // The new corp number is taken from the success message on the next TFrmOurInfo page,
            // as the run of digits in group 1.
            Matcher matcher = Pattern.compile("增加帐套 (\\d+) 成功！").matcher(get("TFrmOurInfo").body());
            assertTrue(matcher.find());
            corps[i] = matcher.group(1);
        }
        assertTrue(get("FrmOurInfoHotMap").body().contains("可用帐套数量"));
        String json = get("FrmOurInfoHotMap.getPositionList").body();
        assertTrue(json.startsWith("{\"list\":["), json);
        for (String corpNo : corps)
            assertTrue(json.contains("\"code\":\"" + corpNo + "\""), json);
        // The two corps must be placed at longitudes beginning 108. and 120., one for each city.
        assertTrue(json.contains("\"longitude\":\"108.") && json.contains("\"longitude\":\"120."), json);
    }

    @Test
    void useCheckFlagsCorpsWithoutSignInsAndStopsThem() throws Exception {
        // The corp is created through the service with Status_ 2, and its CorpNo_ is taken from
        // the returned dataOut.
        String corpNo = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "丁", "Name_",
                "丁未登录公司", "Status_", 2)).dataOut().getString("CorpNo_");
        signIn("admin", "admin123");
        String list = postForm("FrmOurInfoCheck", "submit", "search", "SearchText_", "丁未登录公司", "Status_", "2").body();
        // Searching by name with status 2 must list the corp with a corp_no_ checkbox whose value
        // is its number.
        assertTrue(list.contains("<input type='checkbox' name='corp_no_' value='" + corpNo + "' />"), list);
        // The detail for corp 000000 must include the admin user.
        assertTrue(get("FrmOurInfoCheck.detail?CorpNo=000000").body().contains("admin"));

        // After batchStop on the ticked corp, the next page shows success, and the service
        // download must report Status_ 4.
        postForm("FrmOurInfoCheck", "opera", "batchStop", "corp_no_", corpNo);
        assertTrue(get("FrmOurInfoCheck").body().contains("操作成功"));
        DataRow corp = AdminServices.TAppOurInfo.download.callRemote(admin(), DataRow.of("CorpNo_", corpNo)).dataOut()
                .current();
        assertEquals(4, corp.getInt("Status_"));
    }
}
