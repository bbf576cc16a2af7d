/*
 * Requests the entity table tool while System.out is redirected into a buffer, then checks that
 * one line is printed per CustomEntity bean, as a name and a table separated by a tab. The
 * original stream is restored in a finally block, so a failed request does not leave output
 * captured for other tests.
 */
package site.obvoro.admin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.Application;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmToolsTest extends WebTestBase {

    @Test
    void getEntityTablePrintsEachEntity() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 ensure the bytes are in the buffer and can be decoded the same way
        // below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            assertEquals(200, get("FrmTools.getEntityTable").statusCode());
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        int entities = Application.getContext().getBeansOfType(CustomEntity.class).size();
        // split drops trailing empty strings, so a final newline does not add to the line count.
        assertEquals(entities, printed.split("\n").length);
        assertTrue(printed.contains("WhiteListEntity.TABLE\ts_white_list\n"));
        assertTrue(printed.contains("UserInfoEntity.\ts_userinfo\n"));
    }
}
