/*
 * Stores report data as JSON under a fixed report id for corp 000000, then checks that the preview
 * page returns that data for the id and rejects a request that gives no rptId.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmPrintPreviewTest extends WebTestBase {

    @Test
    void theReportDataOfTheIdIsWritten() throws Exception {
        // Using replace into lets the same report id be written again on every run.
        MysqlQuery.execute("replace into s_remote_print (CorpNo_,RptId_,Data_) values ('000000','rpt-i16',?)",
                List.of("{\"head\":{\"TBNo_\":\"AB001\"},\"body\":[{\"Code_\":\"P01\",\"Num_\":3}]}"));
        signIn("admin", "admin123");
        String data = get("FrmPrintPreview?rptId=rpt-i16").body();
        assertTrue(data.contains("AB001") && data.contains("P01"), data);
        assertTrue(get("FrmPrintPreview").body().contains("rptId 不允许为空"));
    }
}
