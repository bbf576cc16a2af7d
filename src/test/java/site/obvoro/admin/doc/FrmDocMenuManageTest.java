/*
 * Runs menu documents for code I11Menu through append, modify, void and list save as a freshly
 * created SysAdmin user. Old rows for the code are deleted first, so the first append gets item 1.
 * The list is searched with status -1, which hides voided documents, and with status all, which
 * shows them. A document may not be public unless it allows being public.
 */
package site.obvoro.admin.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmDocMenuManageTest extends WebTestBase {

    /**
     * Appends a document under I11Menu with sort 5 that is active, allowed to be public and not
     * public. A successful save answers with a 302 redirect.
     */
    private HttpResponse<String> append(String title) throws Exception {
        return postForm("FrmDocMenuManage.append", "opera", "append", "code_", "I11Menu", "title_", title, "content_",
                title + "的内容", "sort_", "5", "status_", "1", "allow_public_", "1", "public_", "0");
    }

    @Test
    void writesChangesVoidsAndReordersMenuDocuments() throws Exception {
        MysqlQuery.execute("delete from s_doc_menu where code_='I11Menu'", List.of());
        createUser("dm11", "pass123", "SysAdmin", false);
        signIn("dm11", "pass123");

        HttpResponse<String> first = append("入门");
        assertEquals(302, first.statusCode(), first.body());
        // The redirect after the first save names item 1, which holds only because the code's rows
        // were cleared.
        assertTrue(first.headers().firstValue("Location").orElse("").contains("it=1"));
        assertEquals(302, append("进阶").statusCode());
        String list = get("FrmDocMenuManage?code=I11Menu&code_=I11Menu&status_=-1&opera=search").body();
        assertTrue(list.contains("入门") && list.contains("进阶"), list);

        // Opens item 2 for editing; the modify posts below carry no item number and act on this
        // document.
        assertTrue(get("FrmDocMenuManage.modify?corpNo=000000&code=I11Menu&it=2").body().contains("value=\"进阶\""));
        assertTrue(postForm("FrmDocMenuManage.modify", "opera", "modify", "title_", "进阶", "status_", "1",
                "allow_public_", "0", "public_", "1").body().contains("不允许公开的文档不能设为公开文档"));
        // Status 2 voids the document while renaming it, so it drops out of the status -1 search.
        assertEquals(302, postForm("FrmDocMenuManage.modify", "opera", "modify", "title_", "进阶（作废）", "status_", "2",
                "sort_", "5", "allow_public_", "1", "public_", "0").statusCode());
        list = get("FrmDocMenuManage?code=I11Menu&code_=I11Menu&status_=-1&opera=search").body();
        assertTrue(list.contains("入门") && !list.contains("进阶"), list);

        // Posting the list form with the save button updates the one remaining listed row, which
        // then shows the new title alongside the voided document under status all.
        assertEquals(302, postForm("FrmDocMenuManage?code=I11Menu&code_=I11Menu&status_=-1", "form2", "保存",
                "sort_", "9", "title_", "入门指南").statusCode());
        list = get("FrmDocMenuManage?code=I11Menu&code_=I11Menu&status_=all&opera=search").body();
        assertTrue(list.contains("保存成功") && list.contains("入门指南") && list.contains("进阶（作废）"), list);
    }
}
