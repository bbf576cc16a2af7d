/*
 * Checks the account page of a new user and the lifecycle of the head picture. A tiny PNG uploaded
 * as a data URL is stored in MongoOSS and referenced from s_userinfo.ImageUrl_. A broken image is
 * rejected without removing the stored one. Switching to the default image empties the URL and
 * removes the stored file.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mongo.MongoOSS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmYGTMyAccountTest extends WebTestBase {

    /**
     * The ifnull call turns a null URL into an empty string, so the last check can compare against
     * an empty value.
     */
    static String imageUrl(String user) {
        return new ParamQuery("select ifnull(ImageUrl_,'') as ImageUrl_ from s_userinfo where Code_=?", user).open()
                .getString("ImageUrl_");
    }

    @Test
    void showsTheDetailsAndChangesThePicture() throws Exception {
        String user = createUser("ygt01", "pass123", "SysAdmin", false);
        signIn(user, "pass123");
        new ParamQuery("update s_userinfo set Name_='头像测试' where Code_=?", user).execute();
        String page = get("TFrmYGTMyAccount").body();
        assertTrue(page.contains("用户帐号：" + user) && page.contains("用户名称：头像测试") && page.contains("企业资料"), page);
        assertTrue(page.contains("<h3>个人帐号<a href='TMyUpdateNickName'>修改</a></h3>"), page);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2 by 2 RGB image gives a small but real PNG, whose bytes are sent base64-encoded
        // inside a data URL.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        assertTrue(postForm("TFrmYGTMyAccount.udpateHeadImage", "opera", "update", "userImage", image).body()
                .contains("头像更新成功！"));
        String url = imageUrl(user);
        // Calling substring(5) drops the leading /oss/, so /oss/000000/usercode/x is looked up in
        // MongoOSS as 000000/usercode/x.
        assertTrue(url.startsWith("/oss/000000/usercode/") && MongoOSS.findByName(url.substring(5)).isPresent(), url);
        assertTrue(get("TFrmYGTMyAccount?device=phone").body().contains("src=\"" + url + "\""));
        // Image data that is not a valid PNG makes the request answer with 500, and the earlier
        // file must still be present.
        assertEquals(500, postForm("TFrmYGTMyAccount.udpateHeadImage", "opera", "update", "userImage",
                "data:image/png;base64,AAAA").statusCode());
        assertTrue(MongoOSS.findByName(url.substring(5)).isPresent(), "坏图不删旧头像");

        get("TFrmYGTMyAccount.updateDefaultImage");
        // The result of the default-image request shows up on the next page that is opened.
        assertTrue(get("TFrmYGTMyAccount.udpateHeadImage?device=pc").body().contains("使用默认头像成功！"));
        assertEquals("", imageUrl(user));
        assertTrue(MongoOSS.findByName(url.substring(5)).isEmpty());
    }
}
