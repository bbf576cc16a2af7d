/*
 * Drives the area forms over HTTP as a signed-in admin. One test builds a province and a city
 * under it, lists, renames and deletes the city, and reads the record uid from the append
 * redirect. The other saves a scale factor and a population, then checks that the population page
 * shows the scaled figure. Both tests depend on the server keeping the current record between
 * requests, since some later pages are opened without a uid.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmAreaInfoTest extends WebTestBase {

    @Test
    void addsChangesAndDeletesAreas() throws Exception {
        // A base-36 nanoTime suffix gives each run a new province, so earlier rows never clash
        // with this one.
        String province = "省" + Long.toString(System.nanoTime(), 36);
        createUser("area01", "pass123", "SysAdmin", false);
        signIn("area01", "pass123");
        // An empty Area1_ is refused with the province-required message and no redirect.
        assertTrue(postForm("FrmAreaInfo.append", "opera", "save", "Area1_", "").body().contains("省份 不允许为空"));
        assertEquals(302, postForm("FrmAreaInfo.append", "opera", "save", "Area1_", province).statusCode());
        HttpResponse<String> city = postForm("FrmAreaInfo.append", "opera", "save", "Area1_", province, "Area2_", "甲市");
        // The uid is taken from the redirect after "uid=", as the city page link carries it.
        String uid = city.headers().firstValue("Location").orElse("").replaceAll(".*uid=", "");
        assertTrue(get("FrmAreaInfo.modify?uid=" + uid).body().contains("新增成功！"));

        String list = get("FrmAreaInfo?submit=1&Area1_=" + URLEncoder.encode(province, StandardCharsets.UTF_8)).body();
        assertTrue(list.contains("<option") && list.contains("甲市"), list);

        // The reply is ignored; the next GET, sent without a uid, shows the record just saved
        // along with the save message.
        postForm("FrmAreaInfo.modify?uid=" + uid, "opera", "save", "Area2_", "乙市");
        String modified = get("FrmAreaInfo.modify").body();
        assertTrue(modified.contains("保存成功！") && modified.contains("乙市"), modified);

        // Delete answers with a redirect, and the list reached afterwards carries the delete
        // message.
        assertEquals(302, get("FrmAreaInfo.delete?uid=" + uid).statusCode());
        list = get("FrmAreaInfo?submit=1&Area1_=" + URLEncoder.encode(province, StandardCharsets.UTF_8)).body();
        assertTrue(list.contains("删除成功！"));
        assertFalse(list.contains("乙市"));
    }

    @Test
    void savesPopulationWithTheFishingScale() throws Exception {
        createUser("area02", "pass123", "SysAdmin", false);
        signIn("area02", "pass123");
        // A scale of 0.5 is stored before the population is saved, so it applies to the saved
        // figure.
        assertTrue(postForm("FrmAreaInfo.setFishingScale", "opera", "save", "FishPopulationScale", "0.5").body()
                .contains("保存成功！"));
        String query = "?area1=" + URLEncoder.encode("丙省", StandardCharsets.UTF_8) + "&area2="
                + URLEncoder.encode("丁市", StandardCharsets.UTF_8) + "&area3=" + URLEncoder.encode("戊县", StandardCharsets.UTF_8);
        assertTrue(postForm("FrmAreaInfo.setPopulation" + query, "opera", "save", "PrePopulation_", "1000").body()
                .contains("保存成功！"));
        String page = get("FrmAreaInfo.setPopulation" + query).body();
        // Worked number: 1000 entered times the 0.5 scale gives the value 500 shown in the field.
        assertTrue(page.contains("value=\"500\""), page);
    }
}
