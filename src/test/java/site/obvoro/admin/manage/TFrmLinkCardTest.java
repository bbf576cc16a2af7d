/*
 * Issues a batch of two link cards, edits one and deletes it through the admin pages. New card
 * numbers are found by comparing the edit links on the list before and after the batch. The edit
 * and delete requests that follow omit cardNo, so they act on the card last opened in the edit
 * page.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmLinkCardTest extends WebTestBase {

    @Test
    void issueChangeAndDeleteLinkCards() throws Exception {
        signIn("admin", "admin123");
        String before = get("TFrmLinkCard").body();
        postForm("TFrmLinkCard.append", "opera", "save", "Num_", "2", "Type_", "1", "SupCode_", "000000");
        String list = get("TFrmLinkCard").body();
        assertTrue(list.contains("批次创建2张互联卡成功"));
        List<String> cards = new ArrayList<>();
        // Each match captures the digits of one card number. Numbers already on the page before
        // the batch are skipped, which leaves only the cards just issued.
        Matcher matcher = Pattern.compile("TFrmLinkCard.modify\\?cardNo=(\\d+)").matcher(list);
        while (matcher.find())
            if (!before.contains(matcher.group(1)))
                cards.add(matcher.group(1));
        // Exactly two new numbers are expected. The first one becomes the card used for every
        // later step.
        assertEquals(2, cards.size());
        String card = cards.get(0);

        assertTrue(get("TFrmLinkCard.modify?cardNo=" + card).body().contains("绿卡（对等）"));
        // An end date earlier than the start date is refused, and the card stays unchanged.
        assertTrue(postForm("TFrmLinkCard.modify", "opera", "modify", "CardType_", "2", "AccStartDate_", "2026-01-01",
                "AccEndDate_", "2025-01-01").body().contains("结束日期不能早于开始日期"));
        assertTrue(postForm("TFrmLinkCard.modify", "opera", "modify", "CardType_", "2", "AccStartDate_", "2026-01-01",
                "AccEndDate_", "2027-01-01", "Remark_", "测试卡").body().contains("互联卡 " + card + " 的相关信息已修改完成"));
        get("TFrmLinkCard.updateFinal?fnl=false");
        // A card that has never been used may not change its final state. The refusal appears on
        // the edit page after the updateFinal request.
        assertTrue(get("TFrmLinkCard.modify").body().contains("未使用的互联卡不允许变更状态"));

        get("TFrmLinkCard.deleteCard");
        String after = get("TFrmLinkCard").body();
        assertTrue(after.contains("互联卡 " + card + " 已删除"));
        // After deletion, no edit link for that card number remains on the list.
        assertFalse(after.contains("cardNo=" + card));
    }
}
