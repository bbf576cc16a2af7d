/*
 * Checks that the contact and hardware help pages render differently for PC and phone. The PC
 * pages carry a footer, and the hardware page has a table. The phone versions use spans, and the
 * contact number becomes a call link.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class HelpPagesTest extends WebTestBase {

    @Test
    void contactListsTheConfiguredWaysToReachUs() throws Exception {
        // Without a device parameter the PC layout is expected, with an image, the service number
        // and a footer.
        HttpResponse<String> response = get("TFrmContact");
        assertEquals(200, response.statusCode());
        String pc = response.body();
        assertTrue(pc.contains("/oss/common/images/contact/phone.png"), pc);
        assertTrue(pc.contains("<span>客服电话</span><span>4000000000"));
        assertTrue(pc.contains("<footer"));

        // With device=phone and CLIENTID, the QQ numbers are listed in adjacent spans and the
        // number is wrapped in a callPhoneNumber link.
        String phone = get("TFrmContact?device=phone&CLIENTID=webclient").body();
        assertTrue(phone.contains("<span>客服QQ:</span>"), phone);
        assertTrue(phone.contains("<span>800000001</span><span>800000002</span>"));
        assertTrue(phone.contains("callPhoneNumber('4000000000')"));
    }

    @Test
    void hardwareShowsTheDeviceTable() throws Exception {
        String pc = get("TFrmHardware").body();
        assertTrue(pc.contains("<td rowspan=\"4\">打印机</td>"), pc);
        assertTrue(pc.contains("<footer"));

        // The phone layout lists devices in spans without any table.
        String phone = get("TFrmHardware?device=phone&CLIENTID=webclient").body();
        assertTrue(phone.contains("<span>扫描枪</span>"), phone);
        assertFalse(phone.contains("<table"));
    }
}
