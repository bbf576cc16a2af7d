/*
 * Drives the module manual pages over HTTP as admin: it opens the detail form for a new module,
 * saves a title and body, finds the module through search, and reads both back on the show page.
 * It then inserts a second row with DataType 1 straight into s_module_manual, to check that the
 * show page picks rows by type.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmModuleManualTest extends WebTestBase {

    @Test
    void writeAModulesFirstManualAndShowIt() throws Exception {
        // Nanosecond time modulo 10^8 keeps the id to "MM" plus at most eight digits, and unlikely
        // to repeat between runs.
        String module = "MM" + System.nanoTime() % 100000000L;
        signIn("admin", "admin123");
        assertEquals(200, get("TFrmModuleManual.details?moduleId=" + module + "&DataType=0").statusCode());
        // The post carries no moduleId, so it relies on the module chosen by the GET just before
        // it. A 302 means the save answered with a redirect.
        assertEquals(302, postForm("TFrmModuleManual.details", "opera", "modify", "Title_", "入库操作说明",
                "Value_", "先建单，再审核", "Remark_", "").statusCode());
        assertTrue(get("TFrmModuleManual?submit=search&SearchText_=" + module).body()
                .contains("TFrmModuleManual.details?moduleId=" + module));
        String show = get("TFrmModuleManualShow?moduleId=" + module + "&DataType=0").body();
        assertTrue(show.contains("入库操作说明") && show.contains("先建单，再审核"), show);

        new ParamQuery("insert into s_module_manual (ModuleID_,DataType_,Title_) values (?,1,'入库流程')", module).execute();
        assertTrue(get("TFrmModuleManualShow?moduleId=" + module + "&DataType=1").body().contains("入库流程"));
        // An unknown module gives a server error (500), not an empty page.
        assertEquals(500, get("TFrmModuleManualShow?moduleId=none&DataType=0").statusCode());
    }
}
