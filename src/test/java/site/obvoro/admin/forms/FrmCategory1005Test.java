/*
 * Tests the energy-type category form by adding, searching, editing and reordering entries, with
 * names made unique by a base-36 time tag. The helpers read s_category directly, so checks are
 * made on stored codes and sort positions as well as on page text.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmCategory1005Test extends WebTestBase {

    @Test
    void addsChangesAndSortsEnergyTypes() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        createUser("cat01", "pass123", "SysAdmin", false);
        signIn("cat01", "pass123");
        // An empty name is refused before any row is written.
        assertTrue(postForm("FrmCategory1005.append", "opera", "append", "name_", "").body().contains("不允许为空"));
        assertTrue(postForm("FrmCategory1005.append", "opera", "append", "name_", "电" + tag).body().contains("新增成功"));
        assertTrue(postForm("FrmCategory1005.append", "opera", "append", "name_", "气" + tag, "remark_", "液化")
                .body().contains("新增成功"));
        // Posting the first name again gives the already-exists message.
        assertTrue(postForm("FrmCategory1005.append", "opera", "append", "name_", "电" + tag).body().contains("已存在"));

        String list = postForm("FrmCategory1005", "submit", "submit", "SearchText_", tag).body();
        assertTrue(list.contains("电" + tag) && list.contains("液化"), list);
        // Codes are looked up by name because the form assigns them itself.
        String first = code("电" + tag), second = code("气" + tag);

        // disable_ 1 goes in with the new name, and a successful modify answers with a redirect.
        assertEquals(302, postForm("FrmCategory1005.modify?code=" + first, "opera", "modify", "code_", first, "name_",
                "电力" + tag, "disable_", "1").statusCode());
        String modified = get("FrmCategory1005.modify?code=" + first).body();
        assertTrue(modified.contains("修改成功") && modified.contains("电力" + tag), modified);

        // Sorting second against first must lower second's it_ by exactly one, e.g. 7 becomes 6.
        int before = it(second);
        get("FrmCategory1005.sort?code=" + second + "&exchangeCode=" + first);
        assertEquals(before - 1, it(second));
    }

    /**
     * Reads code_ for a name through the base class's single-value query.
     */
    private static String code(String name) throws Exception {
        return value("select code_ from s_category where name_=?", name);
    }

    /**
     * Reads it_ for a code as an int; a non-numeric value throws NumberFormatException.
     */
    private static int it(String code) throws Exception {
        return Integer.parseInt(value("select it_ from s_category where code_=?", code));
    }
}
