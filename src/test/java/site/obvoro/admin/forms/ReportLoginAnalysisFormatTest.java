/*
 * Renders the login analysis block directly from a hand-built DataSet, without any HTTP request.
 * It checks the share bar and the names of the accounts not signed in.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class ReportLoginAnalysisFormatTest extends WebTestBase {

    @Test
    void showsTheLoginShareAndTheAccountsNotSignedIn() {
        DataSet dataSet = new DataSet();
        // Sum 8 with LoginNum 1 gives 1/8 = 12.5%, shown as width 12%; the seven rows are the
        // seven accounts counted as not signed in.
        dataSet.head().setValue("Title", "本周登录").setValue("Sum", 8).setValue("LoginNum", 1);
        for (int i = 1; i <= 7; i++)
            dataSet.append().setValue("Name_", "u" + i);
        HtmlWriter html = new HtmlWriter();
        // The format bean comes from the application context and writes straight into the
        // HtmlWriter.
        Application.getBean(ReportLoginAnalysisFormat.class).setDataSet(dataSet).output(html);
        String text = html.toString();
        assertTrue(text.contains("width: 12%") && text.contains("已登录：1") && text.contains("未登录：7"), text);
        // Each name gets a trailing 、 and the names wrap after six per span, so u1 to u6 share one
        // span and u7 starts the next.
        assertTrue(text.contains("<span>u1、u2、u3、u4、u5、u6、</span><br/>") && text.contains("<span>u7、</span>"), text);
    }
}
