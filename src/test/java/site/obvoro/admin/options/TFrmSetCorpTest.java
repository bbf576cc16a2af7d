/*
 * Checks the company settings pages. It saves the readme text, uploads a logo through a hand-built
 * multipart request and fetches it back byte for byte, deletes it, and changes the certification
 * category. Every step uses the session that the shared client holds after signIn, so the upload
 * and delete only work after signing in.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmSetCorpTest extends WebTestBase {

    /**
     * Writes a one-part multipart/form-data body by hand and posts it to TFrmSetCorp.uploadsImg.
     * The response is not checked; the effect is read later from the images page.
     */
    private void upload(String field, String fileName, byte[] data) throws Exception {
        // A boundary taken from the clock keeps it apart from the payload bytes, which must not
        // contain the boundary line.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: image/png\r\n\r\n", boundary, field, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        client.send(HttpRequest.newBuilder(uri("TFrmSetCorp.uploadsImg"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void savesTheCorpsReadmeLogoAndCategory() throws Exception {
        signIn("admin", "admin123");
        String readme = "五金配件" + System.nanoTime();
        assertTrue(postForm("TFrmSetCorp", "save", "保存", "readme", readme).body().contains("保存成功！"));
        assertTrue(get("TFrmSetCorp").body().contains(readme));

        // The bytes only need to be unique so they can be compared after download; they are not a
        // real image.
        byte[] logo = ("PNG" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        upload("productFile", "Logo.PNG", logo);
        String images = get("TFrmSetCorp.ourImages").body();
        // The page serves the logo under /oss/000000/ with a .jpg name, whatever extension was
        // uploaded. Group 1 captures that path.
        Matcher src = Pattern.compile("<h3>企业logo</h3><div><img src=\"(/oss/000000/\\w+\\.jpg)\">").matcher(images);
        assertTrue(src.find(), images);
        HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(uri("").toString().replace("/forms/", "")
                + src.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(logo, file.body());

        get("TFrmSetCorp.delete?fileField=productImage_");
        images = get("TFrmSetCorp.ourImages").body();
        assertTrue(images.contains("该图片已删除！"));
        assertFalse(images.contains(src.group(1)));

        // Category value 2 is reported back as 店铺 (shop).
        assertTrue(postForm("TFrmSetCorp.changeCategory", "opera", "modify", "attestCategory", "2").body()
                .contains("您已将认证类别设置为：店铺"));
    }
}
