/*
 * Seeds a QR code row whose JSON Data_ names a corp and an order. It then requests
 * FrmIssueQRAnalysis and checks that the redirect Location leads to FrmIssueApply with both values
 * as parameters.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueQRAnalysisTest extends WebTestBase {

    @Test
    void orderQrTextLeadsToItsOrder() throws Exception {
        signIn("admin", "admin123");
        String code = "QR" + System.nanoTime();
        new ParamQuery("insert into s_qrcode (Code_,CorpNo_,Name_,Data_,AppDate_) values (?,'000000','任务管理二维码',?,now())",
                code, "{\"create_corp_no_\":\"000000\",\"issue_\":\"GD001\"}").execute();
        var response = get("FrmIssueQRAnalysis?code=" + code);
        // With no Location header the value becomes an empty string, so the assertion fails and
        // shows an empty message instead of throwing.
        String location = response.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("FrmIssueApply") && location.contains("issue_=GD001")
                && location.contains("corp_no_=000000"), location);
        // The process management page must still answer 200 for the same session.
        assertEquals(200, get("FrmIssueProcessManage").statusCode());
    }
}
