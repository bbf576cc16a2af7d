/*
 * Checks the industry pages: create, edit, menu grants, system and user options, comparison,
 * renumbering, deletion, advertisement images and grants from a seeded module. Each test first
 * deletes its own industry codes and seeds the menus and options it needs, so reruns start from
 * the same data. Many requests omit the industry code and rely on the one used by the previous
 * request in the session.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIndustryTest extends WebTestBase {

    @Test
    void industryMenusAndOptions() throws Exception {
        // Each entry joins a table with its key column, so one delete statement per table clears
        // the three test codes from all four tables.
        for (String table : new String[] { "s_industry where Code_", "s_menu_industry where IndustryCode_",
                "s_option_industry where industry_code_", "s_industry_user_option where IndustryCode_" })
            new ParamQuery("delete from " + table + " in ('IT11A','IT11B','IT11C')").execute();
        // replace into lets reruns seed the same rows without a duplicate-key error. The level-2
        // menu names IT11MOD as its module.
        new ParamQuery("replace into s_menus (Code_,Name_,Level_,Status_,Module_,Group_,ProcCode_) values"
                + " ('IT11MOD','行业测试模组',1,1,null,null,null),('FrmIt11Menu','行业测试菜单',2,1,'IT11MOD','测试','users')")
                .execute();
        new ParamQuery("replace into s_system_option (no_,code_,name_,group_) values ('IT11','It11Option','行业测试参数','测试组')")
                .execute();
        signIn("admin", "admin123");

        // A blank industry code is refused.
        assertTrue(postForm("FrmIndustry.append", "opera", "save", "Code_", "", "Name_", "无代码").body()
                .contains("行业代码不允许为空"));
        postForm("FrmIndustry.append", "opera", "save", "Code_", "IT11A", "Name_", "测试行业甲", "It_", "5");
        postForm("FrmIndustry.append", "opera", "save", "Code_", "IT11B", "Name_", "测试行业乙", "It_", "6");
        String list = postForm("FrmIndustry", "submit", "search", "SearchText_", "IT11").body();
        assertTrue(list.contains("测试行业甲") && list.contains("测试行业乙"));

        postForm("FrmIndustry.modify?industryCode=IT11A", "opera", "modify", "Code_", "IT11A", "Name_", "测试行业丙",
                "It_", "7", "Used_", "1");
        assertTrue(get("FrmIndustry.modify?industryCode=IT11A").body().contains("测试行业丙"));
        // The It_ value is changed through a GET that carries it in the query string.
        assertTrue(get("FrmIndustry.modifyIt?code=IT11B&it=30").body().contains("保存成功"));

        postForm("FrmIndustry.industryMenu?industryCode=IT11A&moduleCode=IT11MOD", "opera", "append", "Module_",
                "IT11MOD", "item", "FrmIt11Menu");
        // This request names only the module. It sees the grant because the industry code from the
        // previous request is kept.
        assertTrue(get("FrmIndustry.industryMenu?moduleCode=IT11MOD").body().contains("(1/1)"));
        assertEquals(1, new ParamQuery("select * from s_menu_industry where IndustryCode_='IT11A'").open().size());

        // For this handler opera carries the industry code, and checkBoxName carries the option to
        // attach.
        postForm("FrmIndustry.modifySystemOption", "opera", "IT11A", "checkBoxName", "It11Option");
        assertTrue(get("FrmIndustry.setIndustrySystemOption?industryCode=IT11A").body().contains("该行业参数数量: 1"));
        postForm("FrmIndustry.modifyIndustrySystemOption?industryCode=IT11A&code=It11Option", "opera", "save",
                "common", "甲值", "Visible_", "true");
        // The value posted as common is stored in s_option_industry for IT11A.
        assertEquals("甲值", new ParamQuery("select value_ from s_option_industry where industry_code_='IT11A'").open()
                .getString("value_"));

        assertTrue(postForm("FrmIndustry.modifyIndustryUserOption?industryCode=IT11A&code=ShowInUP", "opera", "save",
                "common", "2", "Visible_", "false", "It_", "3").body().contains("修改参数成功！"));
        assertTrue(get("FrmIndustry.setIndustryUserOption?industryCode=IT11A").body().contains("ShowInUP"));

        assertTrue(get("FrmIndustry.industryRole?industryCode=IT11A").body().contains("测试行业丙"));
        assertTrue(get("FrmIndustry.industryMenuView?industryCode=IT11A").body().contains("行业测试菜单"));
        assertTrue(get("FrmIndustry.selectContrastIndustry?industryCode=IT11A").body().contains("测试行业乙"));
        assertTrue(get("FrmIndustry.industryMenuContrast?industryCode1=IT11A&industryCode2=IT11B").body()
                .contains("行业测试菜单"));
        // A third industry is added before renumbering. After the renumbering it is expected to
        // have It_ 10.
        postForm("FrmIndustry.append", "opera", "save", "Code_", "IT11C", "Name_", "物流行业", "It_", "8");
        get("FrmIndustry.resetItByXsd");
        assertTrue(get("FrmIndustry").body().contains("重排完成"));
        assertEquals(10, new ParamQuery("select It_ from s_industry where Code_='IT11C'").open().getInt("It_"));

        get("FrmIndustry.delete?industryCode=IT11B");
        // eof on an empty result confirms that the row is gone.
        assertTrue(new ParamQuery("select * from s_industry where Code_='IT11B'").open().eof());
    }

    /**
     * Uploads an image as a multipart field, then downloads it through the img src on the edit
     * page. The bytes must match exactly. System.nanoTime makes the content unique on each run.
     */
    @Test
    void showsTheAdvertisementImageFromTheFileStore() throws Exception {
        new ParamQuery("delete from s_industry where Code_='IT24A'").execute();
        signIn("admin", "admin123");
        byte[] image = ("PNG" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        postMultipart("FrmIndustry.append", "ADUrl_", image, "Code_", "IT24A", "Name_", "广告行业", "Original_", "0", "opera", "save");
        String page = get("FrmIndustry.modify?industryCode=IT24A").body();
        Matcher src = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
        assertTrue(src.find(), page);
        assertArrayEquals(image, download(src.group(1)));
    }

    /**
     * Inserts a bare industry, then grants it a menu from the module It. The grant is confirmed by
     * reading s_menu_industry.
     */
    @Test
    void grantsTheMenusOfASeededModule() throws Exception {
        new ParamQuery("delete from s_industry where Code_='IT25A'").execute();
        new ParamQuery("delete from s_menu_industry where IndustryCode_='IT25A'").execute();
        new ParamQuery("insert into s_industry (Code_,Name_) values ('IT25A','授权测试行业')").execute();
        signIn("admin", "admin123");
        // The menu page for module It offers TFrmSCMAccount as a selectable item.
        assertTrue(get("FrmIndustry.industryMenu?industryCode=IT25A&moduleCode=It").body()
                .contains("name=\"item\" value=\"TFrmSCMAccount\""));
        postForm("FrmIndustry.industryMenu?moduleCode=It", "opera", "append", "Module_", "It", "item", "TFrmSCMAccount");
        assertEquals("TFrmSCMAccount", new ParamQuery("select MenuCode_ from s_menu_industry where IndustryCode_='IT25A'")
                .open().getString("MenuCode_"));
    }
}
