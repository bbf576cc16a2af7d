/*
 * Adds, edits and deletes an area record through TFrmBaseArea as a new SysAdmin, using the uid
 * from the append redirect. It also hides the city column through the custom grid settings and
 * checks that an empty province is not saved.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmBaseAreaTest extends WebTestBase {

    @Test
    void addsChangesAndDeletesAnArea() throws Exception {
        // Base-36 nanoTime gives a short province name unique to this run, so list filters by
        // Area1_ only see this record.
        String province = "省" + Long.toString(System.nanoTime(), 36);
        createUser("barea01", "pass123", "SysAdmin", false);
        signIn("barea01", "pass123");
        String location = postForm("TFrmBaseArea.append", "opera", "save", "Area1_", province, "Area2_", "子市")
                .headers().firstValue("Location").orElse("");
        // Keeps everything after the last "uid=" in the Location.
        String uid = location.replaceAll(".*uid=", "");
        assertTrue(get("TFrmBaseArea.modify?uid=" + uid).body().contains("新增成功！"));
        // Only Area2_ is posted; the list then shows the new city.
        postForm("TFrmBaseArea.modify?uid=" + uid, "opera", "save", "Area2_", "丑市");
        String list = get("TFrmBaseArea?submit=1&Area1_=" + URLEncoder.encode(province, StandardCharsets.UTF_8)).body();
        assertTrue(list.contains("<td>丑市</td>"), list);
        // 表格自定义存于 MongoDB：取消勾选城市栏后列表不再显示它
        String settings = get("TFrmBaseArea.setCustomGrid").body();
        assertTrue(settings.contains("function submitForm(") && settings.contains("submitForm('form1')"), settings);
        // Posts form1 with Area2_ empty and opera=submit, which leaves the city column unticked.
        assertTrue(postForm("TFrmBaseArea.setCustomGrid", browserForm(settings, "form1", "Area2_", "", "opera", "submit")).body()
                .contains("表格设置已保存"));
        assertFalse(get("TFrmBaseArea?submit=1&Area1_=" + URLEncoder.encode(province, StandardCharsets.UTF_8)).body()
                .contains("<td>丑市</td>"));
        assertEquals(302, get("TFrmBaseArea.delete?uid=" + uid).statusCode());
        list = get("TFrmBaseArea?submit=1&Area1_=" + URLEncoder.encode(province, StandardCharsets.UTF_8)).body();
        assertTrue(list.contains("删除成功！") && !list.contains("丑市"), list);
        // An append with an empty province must not report success.
        assertFalse(postForm("TFrmBaseArea.append", "opera", "save", "Area1_", "").body().contains("新增成功"));
    }
}
