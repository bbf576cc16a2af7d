/*
 * Links corp 000000 with corp LK0001 through the assistant pages, starting from a supplier whose
 * code is LKS001 and whose contact phone matches LK0001. Earlier link and customer rows are
 * deleted first so the test can run again. Looking up the phone leads to the unlinked view.
 * Creating an apply writes an active SCMNetAccredit row and sets VineCorp_ on both the customer
 * and supplier records. The link is then stopped with updateFinal and removed by cancelApply, each
 * step checked in the table and on the page.
 */
package site.obvoro.admin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmAssistantTest extends WebTestBase {

    @Test
    void applyAgreeStopAndCancelLink() throws Exception {
        // Clears any previous link and any customer created in LK0001, so the new link must create
        // its own customer code.
        new ParamQuery("delete from SCMNetAccredit where CusCode_='000000' and SupCode_='LK0001'").execute();
        new ParamQuery("delete from CusInfo where CorpNo_='LK0001'").execute();
        new ParamQuery("replace into s_ourinfo (CorpNo_,ShortName_,Name_,Status_,ManagerPhone_) values"
                + " ('LK0001','互联测试','互联测试公司',2,'13900000001')").execute();
        new ParamQuery("replace into SupInfo (CorpNo_,Code_,ShortName_,AppDate_) values ('000000','LKS001','互联测试',now())")
                .execute();
        signIn("admin", "admin123");

        // The mobile matches ManagerPhone_ of LK0001, and the lookup is expected to redirect to
        // the unlinked view.
        String location = get("FrmAssistant?mobile=13900000001&code=LKS001&shortName=x").headers()
                .firstValue("Location").orElse("");
        assertTrue(location.contains("FrmAssistant.showUnunited"), location);
        String page = get("FrmAssistant.showUnunited?code=LKS001&mobile=13900000001&ExistLink=false").body();
        assertTrue(page.contains("FrmAssistant.createApply?corpNo=LK0001"), page);

        get("FrmAssistant.createApply?corpNo=LK0001&supCode=LKS001");
        DataSet card = new ParamQuery("select * from SCMNetAccredit where CusCode_='000000' and SupCode_='LK0001'").open();
        assertTrue(card.getBoolean("Final_"));
        assertEquals("LKS001", card.getString("UpSupCode_"));
        // DownCusCode_ is the customer created in LK0001 for corp 000000; its VineCorp_ must point
        // back at 000000.
        String cusCode = card.getString("DownCusCode_");
        assertEquals("000000", new ParamQuery("select VineCorp_ from CusInfo where CorpNo_='LK0001' and Code_=?", cusCode)
                .open().getString("VineCorp_"));
        assertEquals("LK0001", new ParamQuery("select VineCorp_ from SupInfo where CorpNo_='000000' and Code_='LKS001'")
                .open().getString("VineCorp_"));

        String cardNo = card.getString("CardNo_");
        // With the link in place, the bare page is expected to redirect to showConnect.
        assertTrue(get("FrmAssistant").headers().firstValue("Location").orElse("").contains("showConnect"));
        assertTrue(get("FrmAssistant.showConnect?cardNo=" + cardNo).body().contains("已互联"));

        get("FrmAssistant.updateFinal?cardNo=" + cardNo + "&final=false");
        assertFalse(new ParamQuery("select Final_ from SCMNetAccredit where CardNo_=?", cardNo).open().getBoolean("Final_"));
        assertTrue(get("FrmAssistant.showConnect?cardNo=" + cardNo).body().contains("互联已停用"));

        get("FrmAssistant.cancelApply?cardNo=" + cardNo);
        assertTrue(new ParamQuery("select * from SCMNetAccredit where CardNo_=?", cardNo).open().eof());
    }
}
