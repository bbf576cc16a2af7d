package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmAnnouncementManageTest extends WebTestBase {

    private String publish(String opera, String title) throws Exception {
        assertEquals(302, postForm("TFrmAnnouncementManage.append", "opera", opera, "Platform_", "0", "Title_", title,
                "Value_", "**" + title + "** 的内容", "Remark_", "", "PublishDate_", "", "TopTime_", "3").statusCode());
        String list = get("TFrmAnnouncementManage?submit=search&SearchText_=" + title).body();
        Matcher code = Pattern.compile("TFrmAnnouncementManage.details\\?code=(GG\\d+)").matcher(list);
        assertTrue(code.find(), list);
        return code.group(1);
    }

    @Test
    void publishChangeWithdrawAndShow() throws Exception {
        signIn("admin", "admin123");
        String tag = "公告" + System.nanoTime();
        assertTrue(postForm("TFrmAnnouncementManage.append", "opera", "publish", "Title_", "").body()
                .contains("公告标题不允许为空"));
        String first = publish("publish", tag + "甲");
        String second = publish("save", tag + "乙");

        String shown = get("TFrmAnnouncementShow.modify?code=" + first).body();
        assertTrue(shown.contains("<strong>" + tag + "甲</strong>"), shown);
        assertTrue(get("TFrmAnnouncementShow?submit=search").body().contains(tag + "甲"));

        get("TFrmAnnouncementManage.details?code=" + second);
        assertEquals(302, postForm("TFrmAnnouncementManage.details", "opera", "modify", "Title_", tag + "丙", "Value_", "新内容",
                "Remark_", "", "PublishDate_", "", "TopTime_", "0").statusCode());
        assertTrue(get("TFrmAnnouncementManage.details").body().contains(tag + "丙"));

        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=2");
        assertFalse(get("TFrmAnnouncementShow?submit=search").body().contains(tag + "甲"));
        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=3");
        get("TFrmAnnouncementManage.modifyState?code=" + first + "&state=1");
        assertTrue(get("TFrmAnnouncementManage.details?code=" + first).body().contains("公告已作废，不可再变更"));
    }
}
