/*
 * Checks the EnableSyncERP corp option through the remote option service, using a corp number made
 * fresh for each test instance. Reading the unset option returns its name and it reads as off.
 * Saving on and then off is reflected by EnableSyncERP.isOn, and the user log then holds two rows,
 * the current one describing the change from on to off.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.start.WebTestBase;

class CorpOptionsTest extends WebTestBase {
    /**
     * The corp number is C followed by at most eight digits of nanoTime, which makes it unlikely
     * to repeat between runs.
     */
    private final String corpNo = "C" + System.nanoTime() % 100000000L;
    /**
     * Field initializers run in declaration order, so corpNo is already set when handle() copies
     * it into the session.
     */
    private final IHandle handle = handle();

    /**
     * The handle is a lambda that returns one session whose user code is the corp number plus 01,
     * so C12345678 gives C1234567801.
     */
    private IHandle handle() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, corpNo);
        session.setProperty(ISession.USER_CODE, corpNo + "01");
        return () -> session;
    }

    /**
     * The test fails with the service's own message whenever the save call does not report ok.
     */
    private void save(String value) {
        ServiceSign svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(handle),
                DataRow.of("CorpNo_", corpNo, "Code_", "EnableSyncERP", "Value_", value));
        assertTrue(svr.isOk(), svr.dataOut().message());
    }

    @Test
    void savedOptionIsWhatTheReaderAnswersAndIsLogged() {
        // Before any save, the service already returns the option's display name, while isOn
        // reports off.
        DataSet unset = AdminServices.TAppVineOptions.getOptionValue
                .callRemote(new CenterToken(handle), DataRow.of("CorpNo_", corpNo, "Code_", "EnableSyncERP")).dataOut();
        assertEquals("启用ERP数据同步", unset.getString("Name_"));
        assertFalse(EnableSyncERP.isOn(handle));

        save("on");
        assertTrue(EnableSyncERP.isOn(handle));
        save("off");
        assertFalse(EnableSyncERP.isOn(handle));

        DataSet logs = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(handle), new DataRow()).dataOut();
        // Exactly two log rows after one read and two saves means one row per save and none for
        // the read.
        assertEquals(2, logs.size());
        // The getString call reads the current row of the log set, which must end with the change
        // that the second save made.
        assertTrue(logs.getString("Log_").endsWith("EnableSyncERP：on => off"), logs.getString("Log_"));
    }
}
