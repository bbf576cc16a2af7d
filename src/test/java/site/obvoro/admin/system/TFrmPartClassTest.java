/*
 * Two tests on product classes. The first empties s_part_class1 and checks that the empty list
 * still offers append and that a first class is saved. The second works inside a unique industry:
 * it uploads a class logo and compares the downloaded bytes, renames the class, replaces the logo,
 * and checks a duplicate code is refused. It then adds, rejects a duplicate of, modifies and
 * deletes a class attribute through TFrmClassAttr, and copies an attribute to a class of another
 * industry.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmPartClassTest extends WebTestBase {

    @Test
    void firstClassIsAddedFromTheEmptyList() throws Exception {
        // Clears every class so the page really starts from the empty list.
        new ParamQuery("delete from s_part_class1").execute();
        createUser("pcls01", "pass123", "SysAdmin", false);
        signIn("pcls01", "pass123");
        assertTrue(get("TFrmPartClass").body().contains("TFrmPartClass.append"));
        postForm("TFrmPartClass.append", "opera", "save", "Industry_", "首个行业", "Name_", "首个大类", "Code_", "F1");
        assertTrue(get("TFrmPartClass").body().contains("首个大类"));
    }

    @Test
    void addsTwoClassesAndAnAttribute() throws Exception {
        // The base-36 tag makes the industry and the class codes A, B and C unique to this run.
        String tag = Long.toString(System.nanoTime(), 36);
        String industry = "行业" + tag;
        createUser("pcls01", "pass123", "SysAdmin", false);
        signIn("pcls01", "pass123");
        assertTrue(get("Admin").body().contains("href=\"TFrmPartClass\""));
        // The logo is only marker bytes, not a real image; they are compared byte for byte after
        // download.
        byte[] logo = ("PNG" + tag).getBytes(StandardCharsets.UTF_8);
        assertTrue(postMultipart("TFrmPartClass.append", "Class1Logo_", logo, "opera", "save", "Industry_", industry, "Name_", "五金",
                "Code_", "A" + tag).body().contains("商品大类【五金】保存成功！"));
        postForm("TFrmPartClass.append", "opera", "save", "Industry_", industry, "Name_", "电器", "Code_", "B" + tag);
        // Reusing code B+tag must be refused with the existing-code message.
        assertTrue(postForm("TFrmPartClass.append", "opera", "save", "Industry_", industry, "Name_", "重复", "Code_", "B" + tag)
                .body().contains("已有大类代码"));
        // The modify page's img src points at the stored logo, which download fetches back.
        Matcher src = Pattern.compile("<img src='([^']+)'").matcher(get("TFrmPartClass.modify?code=A" + tag).body());
        assertTrue(src.find());
        assertArrayEquals(logo, download(src.group(1)));
        // A save without a file still redirects; the name changes to 工具, so the list no longer
        // shows 五金.
        assertEquals(302, postForm("TFrmPartClass.modify", "opera", "save", "Industry_", industry, "Name_", "工具",
                "Code_", "A" + tag).statusCode());
        byte[] newLogo = ("PNG2" + tag).getBytes(StandardCharsets.UTF_8);
        assertEquals(302, postMultipart("TFrmPartClass.modify", "Class1Logo_", newLogo, "opera", "save", "Industry_", industry,
                "Name_", "工具", "Code_", "A" + tag).statusCode());
        src = Pattern.compile("<img src='([^']+)'").matcher(get("TFrmPartClass.modify?code=A" + tag).body());
        assertTrue(src.find());
        assertArrayEquals(newLogo, download(src.group(1)));
        String list = get("TFrmPartClass?submit=1&Industry_=" + URLEncoder.encode(industry, StandardCharsets.UTF_8)).body();
        assertTrue(list.contains("工具") && list.contains("电器") && !list.contains("五金"), list);

        get("TFrmClassAttr?code=A" + tag);
        assertTrue(postForm("TFrmClassAttr.append", "opera", "append", "classCode", "A" + tag, "name", "颜色")
                .body().contains("新增成功"));
        assertTrue(postForm("TFrmClassAttr.append", "opera", "append", "classCode", "A" + tag, "name", "颜色")
                .body().contains("属性 颜色 已存在"));
        // The first attribute of a class gets the class code plus "-001".
        String attr = "A" + tag + "-001";
        get("TFrmClassAttr.modify?code=" + attr);
        assertTrue(postForm("TFrmClassAttr.modify", "opera", "modify", "name", "尺码", "remark", "厘米").body()
                .contains("保存成功！"));
        assertTrue(get("TFrmClassAttr?submit=true").body().contains("尺码"));
        assertEquals(302, get("TFrmClassAttr.delete?propertyCode=" + attr).statusCode());
        list = get("TFrmClassAttr?submit=true").body();
        assertTrue(list.contains("删除成功!") && !list.contains("尺码"), list);

        // Class C has the same name in a different industry, so it is a target for copying
        // attributes.
        postForm("TFrmPartClass.append", "opera", "save", "Industry_", "另" + industry, "Name_", "电器", "Code_", "C" + tag);
        get("TFrmClassAttr?code=B" + tag);
        postForm("TFrmClassAttr.append", "opera", "append", "classCode", "B" + tag, "name", "功率");
        assertTrue(get("TFrmClassAttr").body().contains("<option value=\"C" + tag + "\">另" + industry));
        // opera carries the target class code C, and checkBoxName names the attribute to copy; C's
        // list then shows it.
        postForm("TFrmClassAttr.setOtherIndustry", "checkBoxName", "功率", "opera", "C" + tag);
        assertTrue(get("TFrmClassAttr?code=C" + tag).body().contains("功率"));
    }
}
