/*
 * Seeds a warehouse and a process for corp 000000, saves a set of personal preferences through the
 * input-mode form, and checks that reopening the form marks each saved value as selected, checked
 * or filled in.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmMyInputModeTest extends WebTestBase {

    @Test
    void savesTheInputModeAndShowsItAgain() throws Exception {
        String user = createUser("mode01", "pass123", "SysAdmin", false);
        // These rows give the saved warehouse and process codes something to match, so the page
        // can show the warehouse as a selected option and the process by its name.
        new ParamQuery("replace into StockNum (CorpNo_,CWCode_,PartCode_) values ('000000','仓mode01','P-mode01')").execute();
        new ParamQuery("replace into BOMProcess (CorpNo_,Code_,Name_) values ('000000','PMODE01','裁剪工序')").execute();
        signIn(user, "pass123");
        String saved = postForm("TFrmMyInputMode", "opera", "save", "LocalDefaultWHIn", "仓mode01", "TranAutoSave", "10",
                "UserEmailAddress", "mode01@example.com", "BAOPDefaultProcCode", "PMODE01", "MenuAutoNewWindow", "1",
                "EnableWorkFlowNext", "0").body();
        assertTrue(saved.contains("我的喜好设置成功！"), saved);
        String page = get("TFrmMyInputMode").body();
        // The process shows as 裁剪工序, the name stored with code PMODE01, rather than as the code
        // that was posted.
        assertTrue(page.contains("<option value=\"仓mode01\" selected>") && page.contains("<option value=\"10\" selected>")
                && page.contains("value=\"mode01@example.com\"") && page.contains("<span class=\"name\">裁剪工序</span>")
                && page.contains("name=\"MenuAutoNewWindow\" value=\"1\" checked")
                && page.contains("<option value=\"0\" selected>关闭</option>"), page);
    }
}
