/*
 * Covers the announcement pages in two tests. The first publishes one announcement and saves
 * another, and reads them through the display page. It then edits the saved one on its details
 * page and moves the published one through states until its details say it can no longer change.
 * The second uploads an editor image as multipart data, fetches it back byte for byte from the
 * returned URL, and checks that a .txt file name gets an empty JSON object.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmAnnouncementManageTest extends WebTestBase {

    /**
     * Posts the form with the given opera and expects a redirect, then finds the new code by
     * searching the list for the title and taking the first GG number in a details link. Titles
     * must be unique for that first match to be the right one.
     */
    private String publish(String opera, String title) throws Exception {
        // The content wraps the title in double asterisks, which the display page must later
        // render as strong text.
        assertEquals(302, postForm("TFrmAnnouncementManage.append", "opera", opera, "Platform_", "0", "Title_", title,
                "Value_", "**" + title + "** 的内容", "Remark_", "", "PublishDate_", "", "TopTime_", "3").statusCode());
        // The search result is the only place the generated code can be read from.
        String list = get("TFrmAnnouncementManage?submit=search&SearchText_=" + title).body();
        Matcher code = Pattern.compile("TFrmAnnouncementManage.details\\?code=(GG\\d+)").matcher(list);
        assertTrue(code.find(), list);
        return code.group(1);
    }

    @Test
    void publishChangeWithdrawAndShow() throws Exception {
        signIn("admin", "admin123");
        // The nanoTime tag keeps titles unique, so each search hits only this run's announcements.
        String tag = "公告" + System.nanoTime();
        assertTrue(postForm("TFrmAnnouncementManage.append", "opera", "publish", "Title_", "").body()
                .contains("公告标题不允许为空"));
        String first = publish("publish", tag + "甲");
        // The second announcement is stored with opera save instead of publish.
        String second = publish("save", tag + "乙");

        String shown = get("TFrmAnnouncementShow.modify?code=" + first).body();
        assertTrue(shown.contains("<strong>" + tag + "甲</strong>"), shown);
        assertTrue(get("TFrmAnnouncementShow?submit=search").body().contains(tag + "甲"));
        // Searching by the second title must not return the first, so the display search filters
        // by text.
        assertFalse(get("TFrmAnnouncementShow?submit=search&SearchText_=" + tag + "乙").body().contains(tag + "甲"));
        get("TFrmAnnouncementShow?submit=search&SearchText_=");

        get("TFrmAnnouncementManage.details?code=" + second);
        // Neither this post nor the GET after it carries a code, yet they reach the second
        // announcement, whose details page was opened just before.
        assertEquals(302, postForm("TFrmAnnouncementManage.details", "opera", "modify", "Title_", tag + "丙", "Value_", "新内容",
                "Remark_", "", "PublishDate_", "", "TopTime_", "0").statusCode());
        assertTrue(get("TFrmAnnouncementManage.details").body().contains(tag + "丙"));

        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=2");
        // State 2 takes the first announcement off the display list.
        assertFalse(get("TFrmAnnouncementShow?submit=search").body().contains(tag + "甲"));
        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=3");
        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=1");
        // After states 3 and 1, its details page reports that the announcement is void and cannot
        // change any more.
        assertTrue(get("TFrmAnnouncementManage.details?code=" + first).body().contains("公告已作废，不可再变更"));
    }

    /**
     * Builds the multipart body by hand: one part named upload carrying the given file name and
     * the raw bytes, then the closing boundary, with CRLF line ends.
     */
    private String upImage(String fileName, byte[] data) throws Exception {
        // The nanoTime suffix makes the boundary unlikely to occur inside the small payload.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"%s\"\r\n\r\n",
                boundary, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        // The response body is returned as text, and the caller parses it as JSON.
        return client.send(HttpRequest.newBuilder(uri("TFrmAnnouncementManage.upImage"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString())
                .body();
    }

    @Test
    void imageForTheEditorIsStoredAndServed() throws Exception {
        signIn("admin", "admin123");
        // Bytes unique to this run make the byte-for-byte comparison below specific to this
        // upload.
        byte[] image = ("PNG" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        String url = new DataRow().setJson(upImage("Notice.PNG", image)).getString("url");
        // The returned url is a path under /oss/notice/IMG/, so it is resolved against the base
        // address before fetching.
        assertTrue(url.startsWith("/oss/notice/IMG/"), url);
        assertArrayEquals(image, client.send(HttpRequest.newBuilder(uri("").resolve(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body());
        // The same bytes under a .txt name get an empty JSON object, while the upper-case .PNG
        // name above was accepted.
        assertEquals("{}", upImage("notice.txt", image));
    }
}
