/*
 * Takes customer-service accounts through validation, creation, search and deletion under the
 * admin session. The delete handler takes no parameters and acts on the record last saved or
 * opened in the edit page. That is why kf02 is deleted straight after its append, and kf01 is
 * first reopened by code and machine code.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmCusServiceTest extends WebTestBase {

    @Test
    void addListAndRemoveCustomerService() throws Exception {
        signIn("admin", "admin123");
        // A blank name is refused before anything is saved, so kf01 is created only by the next
        // post.
        assertTrue(postForm("TFrmCusService.append", "opera", "save", "Code_", "kf01", "Name_", "", "MachineCode_", "M1")
                .body().contains("请输入客服名称"));
        postForm("TFrmCusService.append", "opera", "save", "Code_", "kf01", "Name_", "客服小王", "Email_", "10001",
                "Tel_", "029-8", "MachineCode_", "M1");
        // The edit page opened without parameters shows the result message left by the preceding
        // append.
        assertTrue(get("TFrmCusService.modify").body().contains("新增客服【客服小王】成功！"));
        assertTrue(postForm("TFrmCusService", "submit", "search", "SearchText", "小王").body().contains("kf01"));

        // 新增后即删除：编辑页沿用新增的机器码
        postForm("TFrmCusService.append", "opera", "save", "Code_", "kf02", "Name_", "客服小李", "MachineCode_", "M2");
        get("TFrmCusService.delete");
        assertTrue(get("TFrmCusService").body().contains("客服帐号【kf02】删除成功！"));
        get("TFrmCusService.modify?code=kf01&machineCode=M1");
        get("TFrmCusService.delete");
        String list = get("TFrmCusService").body();
        assertTrue(list.contains("客服帐号【kf01】删除成功！"));
        // The same search that found kf01 earlier must now come back without it.
        assertFalse(postForm("TFrmCusService", "submit", "search", "SearchText", "小王").body().contains("kf01"));
    }
}
