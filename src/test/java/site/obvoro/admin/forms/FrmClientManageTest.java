/*
 * Covers the client-app admin form end to end: upload with a logo, list, download the stored logo,
 * edit, duplicate rejection and delete. Uploads are sent as hand-built multipart bodies because
 * the form takes a file part, and the uid needed for editing and deleting is scraped from the list
 * page's delete link. After delete, the test confirms the logo URL returns 404.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmClientManageTest extends WebTestBase {
    /**
     * Marks part edges in the multipart body; it must not occur inside any field value or the logo
     * bytes.
     */
    private static final String BOUNDARY = "i8boundary";

    /** 以 multipart/form-data 提交各栏位（成对的名称与值），末尾附上图标文件 logo.png */
    private HttpResponse<String> postMultipart(String path, byte[] logo, String... pairs) throws Exception {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", BOUNDARY,
                    pairs[i], pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        // With a null logo no file part is written, which is how the update below sends fields
        // only.
        if (logo != null) {
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"LogoUrl_\"; filename=\"logo.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n", BOUNDARY).getBytes(StandardCharsets.UTF_8));
            body.write(logo);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter has two trailing dashes; without it the server cannot tell the
        // body has ended.
        body.write(String.format("--%s--\r\n", BOUNDARY).getBytes(StandardCharsets.UTF_8));
        // client and uri come from the test base, so the request goes to the same server and
        // session as the other calls.
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void uploadsListsChangesAndDeletesAClientApp() throws Exception {
        // A leftover app with this code would make the first upload fail as a duplicate.
        MysqlQuery.execute("delete from s_client_app where AppCode_='i8-app'", List.of());
        signIn("admin", "admin123");
        // Arbitrary bytes; the test only needs them back unchanged from the download.
        byte[] logo = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        HttpResponse<String> added = postMultipart("FrmClientManage.upload", logo, "AppCode_", "i8-app", "Name_", "八号应用",
                "Remark_", "测试用", "SupportOS_", "1", "CustomCorpNo_", "");
        // A successful upload redirects to the list page.
        assertTrue(added.headers().firstValue("Location").orElse("").endsWith("/forms/FrmClientManage"));

        String list = get("FrmClientManage?submit=1&SearchText_=i8-app&Custom_=false").body();
        // SupportOS_ 1 is expected to show as iOS in the list.
        assertTrue(list.contains("新增【八号应用】成功！") && list.contains("测试用") && list.contains("iOS"), list);
        // Captures the stored logo path, which lives under the app code with a generated file
        // name.
        Matcher src = Pattern.compile("<img src='(/oss/client/i8-app/logn/\\w+\\.png)'").matcher(list);
        assertTrue(src.find(), list);
        assertArrayEquals(logo, download(src.group(1)));
        // With CustomCorpNo_ left empty, the custom filter must not list this app.
        assertFalse(get("FrmClientManage?submit=1&SearchText_=i8-app&Custom_=true").body().contains("八号应用"));

        // The uid comes from the delete link, since the page shows it nowhere else.
        Matcher uid = Pattern.compile("FrmClientManage\\.delete\\?uid=(\\d+)").matcher(list);
        assertTrue(uid.find());
        String edit = get("FrmClientManage.modify?uid=" + uid.group(1)).body();
        assertTrue(edit.contains("value=\"八号应用\""), edit);
        postMultipart("FrmClientManage.updateXinxi", null, "UID_", uid.group(1), "AppCode_", "i8-app", "Name_", "八号应用二",
                "Remark_", "改过", "SupportOS_", "0");
        // Opened without a uid, the modify page shows the record just updated and its message.
        assertTrue(get("FrmClientManage.modify").body().contains("修改成功！"));
        assertTrue(get("FrmClientManage?submit=1&SearchText_=i8-app").body().contains("八号应用二"));

        postMultipart("FrmClientManage.upload", null, "AppCode_", "i8-app", "Name_", "重复");
        // The duplicate message is read from the append page, not from the upload reply.
        assertTrue(get("FrmClientManage.append").body().contains("应用代码 i8-app 已存在"));

        assertEquals(302, get("FrmClientManage.delete?uid=" + uid.group(1)).statusCode());
        String after = get("FrmClientManage?submit=1&SearchText_=i8-app").body();
        assertTrue(after.contains("删除成功！") && !after.contains("八号应用二"), after);
        // The logo path is absolute, so resolving it against uri("x") keeps only host and port;
        // 404 shows deleting the app also removed its file.
        assertEquals(404, client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(src.group(1)))).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}
