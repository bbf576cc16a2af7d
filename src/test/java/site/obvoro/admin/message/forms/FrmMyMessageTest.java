/*
 * Tests FrmMyMessage and related pages as admin and as a fresh user. It opens a conversation,
 * sends voice and image files through a hand-built multipart request, shows a report the admin
 * filed, and has an FAQ answer sent. It then signs in as the other user to find the image message
 * in their inbox. The steps share the other user and the image message id, so the final block
 * depends on the image sent earlier.
 */
package site.obvoro.admin.message.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmMyMessageTest extends WebTestBase {

    /**
     * Builds the multipart body by hand: two text parts (Duration_ set to 3 and ToUser_), then a
     * file part holding the given name and raw bytes, then the closing boundary. The file part has
     * no Content-Type, and the JSON response body is parsed by the caller.
     */
    private HttpResponse<String> send(String funcId, String fileName, String toUser, byte[] data) throws Exception {
        // A nanoTime-based boundary differs on each call and is written the same way in the header
        // and in every delimiter.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] { { "Duration_", "3" }, { "ToUser_", toUser } })
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary, field[0],
                    field[1]).getBytes(StandardCharsets.UTF_8));
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n\r\n",
                boundary, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(uri("FrmMyMessage." + funcId))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void opensAConversationSendsAudioAndShowsOwnReports() throws Exception {
        String other = createUser("mmtest01", "pass123", "SysAdmin", false);
        signIn("admin", "admin123");
        // An existing user gets the React message page, while an unknown code gets an error naming
        // that code.
        assertTrue(get("FrmMyMessage?toUser=" + other).body().contains("data-react=\"FrmMessage\""));
        assertTrue(get("FrmMyMessage?toUser=nobody99").body().contains("用户不存在：nobody99"));

        // The bytes are not real audio. The test only checks that the stored file comes back byte
        // for byte.
        byte[] wav = "RIFF-test-audio".getBytes(StandardCharsets.UTF_8);
        DataSet sent = new DataSet().setJson(send("sendAudio", "Voice.WAV", other, wav).body());
        assertEquals("mmtest01", sent.getString("UserCode_"));
        assertEquals("【语音】", sent.getString("Subject_"));
        // Content_ of the sent row is itself JSON, and its url field points at the uploaded file.
        String url = new DataRow().setJson(sent.getString("Content_")).getString("url");
        HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(uri("").toString().replace("/forms/", "") + url))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(wav, file.body());

        String reportNo = "R" + System.nanoTime() % 1000000000L;
        // Here the other user sends to admin and admin files the report, so it appears under
        // admin's own reports.
        String msgId = FrmManageReportTest.reportedMessage(other, "admin", "admin", reportNo);
        assertTrue(get("FrmMyMessage.myReport?report_no_=" + reportNo).body().contains(msgId));
        assertTrue(get("FrmMyMessage.content?msgId=" + msgId).body().contains("不当言论" + reportNo));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 1500 by 1001 image is expected back at 600 by 400: scaling by 0.4 gives 600 and
        // 400.4, which becomes 400.
        ImageIO.write(new BufferedImage(1500, 1001, BufferedImage.TYPE_INT_RGB), "png", png);
        DataSet image = new DataSet().setJson(send("sendImg", "Photo.PNG", other, png.toByteArray()).body());
        DataRow content = new DataRow().setJson(image.getString("Content_"));
        assertEquals(600, content.getInt("width"));
        assertEquals(400, content.getInt("height"));
        // The original image link must not carry an OSS processing parameter, unlike a resized
        // view.
        assertFalse(content.getString("originalUrl").contains("x-oss-process"));

        String question = "怎么退货" + System.nanoTime();
        // This inserts an FAQ entry with it_ 1, which the details request names through faq=1. The
        // answer is then looked up as the newest <智能FAQ> message to the other user.
        new ParamQuery("insert into s_faq (corp_no_,it_,question_) values ('000000',1,?)", question).execute();
        assertEquals(200, get("FrmMyMessage.details?faq=1&fromUser=" + other + "&toUser=" + other + "&name=x").statusCode());
        assertTrue(new ParamQuery("select Content_ from s_usermessages where UserCode_=? and Subject_='<智能FAQ>'"
                + " order by UID_ desc", other).open().getString("Content_").contains(question));

        // As the recipient, the image message must appear in the unread list (Status_ 0) and show
        // as 【图片】.
        signIn(other, "pass123");
        String msgUid = image.getString("UID_");
        assertTrue(get("FrmMessages?submit=search&Status_=0&Content_=").body().contains("FrmMessages.show?msgId=" + msgUid));
        assertTrue(get("FrmMessages.show?msgId=" + msgUid).body().contains("【图片】"));
    }
}
