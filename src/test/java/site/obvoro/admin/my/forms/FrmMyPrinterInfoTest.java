/*
 * Exercises the printer-token page for a new user. Two tokens are appended with different remarks,
 * one is deleted by its token value, and the remaining one gets a new remark. Finally a reported
 * printer is saved as the default and shown as selected when the page is opened again. Token
 * values are read straight from s_printer_token, so each step depends on rows that the earlier
 * requests wrote.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMyPrinterInfoTest extends WebTestBase {

    @Test
    void tokensAreAddedAndOneDeletedAndTheDefaultPrinterIsSet() throws Exception {
        String user = createUser("print01", "pass123", "SysAdmin", false);
        // Clearing this user's rows first makes the later count start from zero, even if rows for
        // the same code are left from an earlier run.
        MysqlQuery.execute("delete from s_printer_token where UserCode_=?", List.of(user));
        signIn(user, "pass123");
        postForm("FrmMyPrinterInfo.appendToken", "opera", "append", "Remark_", "前台");
        postForm("FrmMyPrinterInfo.appendToken", "opera", "append", "Remark_", "仓库");
        String token = value("select Token_ from s_printer_token where UserCode_=? and Remark_='仓库'", user);
        String page = get("FrmMyPrinterInfo").body();
        assertTrue(page.contains("前台") && page.contains(token) && page.contains("PRINT-PC-0001"), page);

        get("FrmMyPrinterInfo.deleteToken?token=" + token);
        assertEquals("1", value("select count(*) from s_printer_token where UserCode_=?", user));
        // Deleting one of the two appended tokens leaves exactly one row, so this query returns
        // the token that is kept.
        String left = value("select Token_ from s_printer_token where UserCode_=?", user);
        assertTrue(postForm("FrmMyPrinterInfo.modifyToken?token=" + left, "opera", "append", "Remark_", "前台二").body()
                .contains("保存成功！"));
        assertTrue(get("FrmMyPrinterInfo").body().contains("前台二"));

        // 打印客户端以 Token 连接后报告的打印机可设为默认，再打开时显示为已选
        page = postForm("FrmMyPrinterInfo.setDefaultMachinePrinter", "opera", "modify", "RemoteMacinePrinter",
                "PRINT-PC-0001`标签打印机").body();
        assertTrue(page.contains("设置该参数成功"), page);
        // The stored value joins machine and printer with a backquote, while the option text shows
        // them separated by a backslash.
        assertTrue(get("FrmMyPrinterInfo.setDefaultMachinePrinter").body()
                .contains("value=\"PRINT-PC-0001`标签打印机\" selected>PRINT-PC \\ 标签打印机"));
    }
}
