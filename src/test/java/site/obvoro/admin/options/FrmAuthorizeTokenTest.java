/*
 * Creates, edits and deletes an authorization token for admin on a machine code unique to the run.
 * An empty permission list must be refused. The new token is taken from the redirect that follows
 * a successful append and is used by every later step.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmAuthorizeTokenTest extends WebTestBase {

    @Test
    void createChangeAndRevokeAToken() throws Exception {
        signIn("admin", "admin123");
        String machine = "M" + System.nanoTime();
        assertTrue(postForm("FrmAuthorizeToken.append", "opera", "append", "UserCode_", "admin", "Computer_", "PC-1",
                "MachineCode_", machine, "Permissions_", "").body().contains("权限设置不允许为空！"));
        HttpResponse<String> created = postForm("FrmAuthorizeToken.append", "opera", "append", "UserCode_", "admin",
                "Computer_", "PC-1", "MachineCode_", machine, "Permissions_", "erp.sync");
        assertEquals(302, created.statusCode());
        // The token is whatever follows the last token= in the Location header. Without that
        // header, the empty string fails the 32-character check on the next line.
        String token = created.headers().firstValue("Location").orElse("").replaceAll(".*token=", "");
        assertEquals(32, token.length());
        assertTrue(get("FrmAuthorizeToken").body().contains(machine));

        // The modify form is posted with opera set to append, and the saved permissions must come
        // back as the same comma-joined list.
        assertTrue(postForm("FrmAuthorizeToken.modify?token=" + token, "opera", "append", "Computer_", "PC-2",
                "Permissions_", "erp.sync,printer.out").body().contains("保存成功！"));
        assertTrue(get("FrmAuthorizeToken.modify?token=" + token).body().contains("erp.sync,printer.out"));

        get("FrmAuthorizeToken.delete?token=" + token);
        String list = get("FrmAuthorizeToken").body();
        assertTrue(list.contains("token " + token + " 已删除！"));
        // After deletion the list shows the deletion message and no longer contains the machine
        // code.
        assertFalse(list.contains(machine));
    }
}
