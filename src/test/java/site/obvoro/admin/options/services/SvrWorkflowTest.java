/*
 * Calls the workflow service in process through its ServiceSign entries, with a CenterToken over a
 * fixed corp 000000 admin session. It checks both successful results and exact error messages. One
 * test walks bill options, sign-off schemes and flow users for bill type DA, another covers user
 * department positions, and the last captures what the service's main prints.
 */
package site.obvoro.admin.options.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.start.WebTestBase;

class SvrWorkflowTest extends WebTestBase {
    private final IHandle handle = handle();

    private static IHandle handle() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        return () -> session;
    }

    /**
     * Wraps callLocal. The head arguments are name/value pairs turned into a DataRow; for example,
     * call(sign, "TB_", "DA") sends a head with TB_=DA.
     */
    private ServiceSign call(ServiceSign sign, Object... head) {
        return sign.callLocal(new CenterToken(handle), DataRow.of(head));
    }

    @Test
    void billOptionsSchemesAndFlowUsers() {
        call(AdminServices.SvrWorkflow.Search);
        assertTrue(call(AdminServices.SvrWorkflow.Search).dataOut().locate("TB_", "DA"));
        assertEquals("数据不存在！", call(AdminServices.SvrWorkflow.Download, "TB_", "ZZ").message());
        // OriUPPoint_ 7 is outside the allowed 0 to 4 decimal places and is refused; 3 passes
        // below.
        assertEquals("单价保留小数位只能在0-4之间",
                call(AdminServices.SvrWorkflow.Modify, "TB_", "DA", "Name_", "采购订单", "OriUPPoint_", "7").message());
        String name = "采购单" + System.nanoTime() % 1000;
        assertTrue(call(AdminServices.SvrWorkflow.Modify, "TB_", "DA", "Name_", name, "OriUPPoint_", "3").isOk());
        assertEquals(name, call(AdminServices.SvrWorkflow.Download, "TB_", "DA").dataOut().getString("Name_"));

        String scheme = "S" + System.nanoTime() % 100000000L;
        // The bill type is expected to have a 默认 scheme before any scheme is added.
        assertTrue(call(AdminServices.SvrWorkflow.downloadScheme, "tb_", "DA").dataOut().locate("scheme_", "默认"));
        assertTrue(call(AdminServices.SvrWorkflow.appendScheme, "tb_", "DA", "scheme_", scheme, "clazz_", "WorkflowSchemeAmount").isOk());
        // A second append with the same scheme name is refused.
        assertEquals("已经存在相同签核方案", call(AdminServices.SvrWorkflow.appendScheme, "tb_", "DA", "scheme_", scheme,
                "clazz_", "WorkflowSchemeAmount").message());

        // appendFlowUser takes a whole DataSet: the head names the bill, scheme and user type, and
        // each record is one user with a scale.
        DataSet users = new DataSet();
        users.head().setValue("TB_", "DA").setValue("Scheme_", scheme).setValue("UserType_", 1).setValue("Clazz_", "");
        users.append().setValue("Code_", "admin").setValue("Scale_", 1);
        assertTrue(AdminServices.SvrWorkflow.appendFlowUser.callLocal(new CenterToken(handle), users).isOk());
        // Rewinds the cursor to the first record before sending the same set again. The repeat is
        // refused because admin is already in the group.
        users.first();
        assertEquals("用户admin在该签核组已是签核人员",
                AdminServices.SvrWorkflow.appendFlowUser.callLocal(new CenterToken(handle), users).message());
        DataSet flow = call(AdminServices.SvrWorkflow.searchFlowUsers, "TB_", "DA", "Scheme_", scheme).dataOut();
        // FlowCount in the head is one after the single append. The cursor sits on that user's
        // row, and its UID_ is used below to delete it.
        assertEquals(1, flow.head().getInt("FlowCount"));
        // Setting admin as its own parent is refused.
        assertEquals("所属上级不能与当前签核用户一致", call(AdminServices.SvrWorkflow.modifyFlowUser, "TB_", "DA", "Scheme_", scheme,
                "UserType_", "1", "Code_", "admin", "ParentAccount_", "admin").message());
        assertTrue(call(AdminServices.SvrWorkflow.deleteFlowUser, "UID_", flow.getString("UID_"), "TB_", "DA", "Scheme_", scheme).isOk());
        // After the deletion the scheme has no flow users.
        assertEquals(0, call(AdminServices.SvrWorkflow.searchFlowUsers, "TB_", "DA", "Scheme_", scheme).dataOut().size());
    }

    @Test
    void userDeptPositions() {
        String user = "wf" + System.nanoTime() % 100000000L;
        // Created with status_ true; updateDeptPosiStatus, given only the user code, is then
        // expected to leave it false.
        assertTrue(call(AdminServices.SvrWorkflow.appendUserDeptPosition, "user_code_", user, "dept_code_", "D01",
                "position_", "主管", "status_", true).isOk());
        // The same user and department is refused even with another position.
        assertEquals("已经存在相同部门记录", call(AdminServices.SvrWorkflow.appendUserDeptPosition, "user_code_", user,
                "dept_code_", "D01", "position_", "员工").message());
        assertTrue(call(AdminServices.SvrWorkflow.updateDeptPosiStatus, "user_code_", user).isOk());
        DataSet positions = call(AdminServices.SvrWorkflow.searchUserDeptPosition, "user_code_", user).dataOut();
        assertEquals(1, positions.size());
        assertFalse(positions.records().get(0).getBoolean("status_"));
    }

    @Test
    void mainPrintsTheSignSource() {
        // System.out is swapped for a buffer and restored in finally, so a failure in main cannot
        // leave later output going to the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            SvrWorkflow.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed text is expected to contain Java source that declares the appendScheme sign.
        assertTrue(buffer.toString().contains("new ServiceSign(\"SvrWorkflow.appendScheme\")"));
    }
}
