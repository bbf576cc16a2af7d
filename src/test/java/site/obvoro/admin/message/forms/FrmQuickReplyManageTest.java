/*
 * Runs the quick-reply manager through a full cycle as a fresh user. It appends a reply with
 * unique text, finds its delete link in the list, checks that blank content is refused, deletes
 * the reply, and checks that deleting it again reports it missing.
 */
package site.obvoro.admin.message.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmQuickReplyManageTest extends WebTestBase {

    @Test
    void appendListAndDeleteAReply() throws Exception {
        signIn(createUser("qrtest01", "pass123", "SysAdmin", false), "pass123");
        // The nanoTime suffix makes the text unique, so the list can be searched for this run's
        // reply alone.
        String reply = "稍后回复您" + System.nanoTime();
        assertEquals(302, postForm("FrmQuickReplyManage.append", "opera", "append", "Content_", reply).statusCode());
        String list = get("FrmQuickReplyManage").body();
        assertTrue(list.contains("新增快速回复成功！"));
        // DOTALL with a lazy match finds the first delete link after the reply text, even across
        // lines, and captures its uid.
        Matcher uid = Pattern.compile(reply + ".*?FrmQuickReplyManage.delete\\?uid=(\\d+)", Pattern.DOTALL).matcher(list);
        assertTrue(uid.find(), list);

        // Content made of a single space is expected to be refused as empty.
        assertTrue(postForm("FrmQuickReplyManage.append", "opera", "append", "Content_", " ").body()
                .contains("快速回复内容不允许为空"));

        get("FrmQuickReplyManage.delete?uid=" + uid.group(1));
        list = get("FrmQuickReplyManage").body();
        assertTrue(list.contains("删除成功！"));
        assertFalse(list.contains(reply));
        get("FrmQuickReplyManage.delete?uid=" + uid.group(1));
        assertTrue(get("FrmQuickReplyManage").body().contains("快速回复不存在"));
    }
}
