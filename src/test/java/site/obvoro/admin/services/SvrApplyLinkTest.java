/*
 * Walks a supplier–customer link request through the remote SvrApplyLink service. Corp 000000
 * applies as supplier to corp LK0002, the customer lists and agrees to the request, both sides'
 * records are linked, and the supplier cancels. Both tokens wrap one admin session for corp
 * 000000: a CenterToken, and a RemoteToken built with LK0002.
 */
package site.obvoro.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class SvrApplyLinkTest extends WebTestBase {

    /**
     * Calls SvrApplyLink.<sign> remotely and fails the test with the service message unless the
     * call succeeds, so each call line is also an assertion.
     */
    private static DataSet call(String sign, IHandle token, Object... head) {
        ServiceSign svr = new ServiceSign("SvrApplyLink." + sign).callRemote(token, DataRow.of(head));
        assertTrue(svr.isOk(), svr.dataOut().message());
        return svr.dataOut();
    }

    @Test
    void supplierAppliesCustomerSeesAndAgreesThenCancel() {
        // Removes earlier links and the customer's supplier rows so reruns start without them.
        new ParamQuery("delete from SCMNetAccredit where SupCode_='000000' and CusCode_='LK0002'").execute();
        new ParamQuery("delete from SupInfo where CorpNo_='LK0002'").execute();
        // Ensures LK0002 exists as a corp and that 000000 knows it as customer LKC002.
        new ParamQuery("replace into s_ourinfo (CorpNo_,ShortName_,Name_,Status_,ManagerPhone_) values"
                + " ('LK0002','互联客户','互联客户公司',2,'13900000002')").execute();
        new ParamQuery("replace into CusInfo (CorpNo_,Code_,ShortName_,AppDate_) values ('000000','LKC002','互联客户',now())").execute();
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        IHandle supplier = new CenterToken(() -> session);
        IHandle customer = new RemoteToken(() -> session, "LK0002");

        call("createApply", supplier, "CorpNo_", "LK0002", "CusCode_", "LKC002");
        DataSet applies = call("getApplyList", customer);
        assertTrue(applies.locate("SupCode_", "000000"), applies.json());
        String cardNo = applies.getString("CardNo_");
        assertTrue(call("getApplyNum", customer).head().getInt("ApplyNum") > 0);
        // Before agreement, the supplier already sees LKC002 as DownCusCode_.
        assertEquals("LKC002", call("searchLinkCus", supplier, "CusCode_", "LKC002").getString("DownCusCode_"));

        // The card number read from the customer's list identifies the application.
        call("agreeApply", customer, "CardNo_", cardNo);
        DataRow status = call("getLinkStatus", supplier, "CusCode_", "LKC002").head();
        assertTrue(status.getBoolean("Final_"), status.json());
        String supCode = status.getString("UpSupCode_");
        // After agreement, the customer's supplier record points at 000000, and LKC002's VineCorp_
        // is LK0002.
        assertEquals("000000", new ParamQuery("select VineCorp_ from SupInfo where CorpNo_='LK0002' and Code_=?", supCode)
                .open().getString("VineCorp_"));
        assertEquals("LK0002", new ParamQuery("select VineCorp_ from CusInfo where CorpNo_='000000' and Code_='LKC002'")
                .open().getString("VineCorp_"));

        call("cancelApply", supplier, "CardNo_", cardNo);
        // After cancelling, CusCode_ for that card reads as empty.
        assertEquals("", new ParamQuery("select CusCode_ from SCMNetAccredit where CardNo_=?", cardNo).open()
                .getString("CusCode_"));
    }
}
