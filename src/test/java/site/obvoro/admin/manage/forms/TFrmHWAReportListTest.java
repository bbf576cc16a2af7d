/*
 * Seeds two report definitions, one public and one not, plus two usage rows for the public one. It
 * then checks the report list filters, the usage-count link, the per-report usage detail and the
 * edit form. A second test captures standard output around SvrReportListManage.main and expects it
 * to print a ServiceSign declaration. RPT11 rows are deleted first, so every run starts from the
 * same two reports.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.manage.services.SvrReportListManage;
import site.obvoro.start.WebTestBase;

class TFrmHWAReportListTest extends WebTestBase {

    @Test
    void listsReportsWithTheirUseAndEditsOne() throws Exception {
        MysqlQuery.execute("delete from ReportList where Code_ like 'RPT11%'", List.of());
        MysqlQuery.execute("delete from ReportUsed where RptCode_ like 'RPT11%'", List.of());
        MysqlQuery.execute("insert into ReportList (CorpNo_,Code_,Class_,FileName_,FileType_,ReportName_,PageName_,Public_) "
                + "values ('000000','RPT11A','TRptSale11','sale11.rpt',1,'销售单','A4',1),"
                + "('000000','RPT11B','TRptBuy11','buy11.rpt',1,'进货单','A4',0)", List.of());
        // RPT11A gets two usage rows, one for corp 000000 and one for R11X, which yields the usage
        // count of 2 that the list links to the detail page.
        MysqlQuery.execute("insert into ReportUsed (CorpNo_,RptCode_) values ('000000','RPT11A'),('R11X','RPT11A')", List.of());
        createUser("rpt11", "pass123", "SysAdmin", false);
        signIn("rpt11", "pass123");

        assertTrue(get("Admin").body().contains("TFrmHWAReportList"));
        // Searching Code_ with RPT11 finds RPT11A, and Public_=true keeps the non-public RPT11B
        // out of the result.
        String list = get("TFrmHWAReportList?Code_=RPT11&Public_=true&submit=search").body();
        assertTrue(list.contains("<td>平台</td><td>RPT11A</td><td><a href=\"TFrmHWAReportList.detail?code=RPT11A\">2</a></td>"), list);
        assertTrue(list.contains("<td>本地PDF</td>") && !list.contains("RPT11B"));
        // 取消勾选「只查询公开报表」后不再按公开与否筛选
        list = postForm("TFrmHWAReportList", browserForm(get("TFrmHWAReportList").body(), "TFrmHWAReportList", "Public_", "",
                "submit", "submit")).body();
        assertTrue(list.contains("RPT11A") && list.contains("RPT11B"), list);
        String detail = get("TFrmHWAReportList.detail?code=RPT11A").body();
        assertTrue(detail.contains("<td style=\"text-align:center\">R11X</td><td>R11X</td>"), detail);

        // The edit page is keyed by class, file name and file type, not by the report code.
        assertTrue(get("TFrmHWAReportList.modify?class=TRptSale11&fileName=sale11.rpt&fileType=1").body().contains("value=\"A4\""));
        assertEquals(302, postForm("TFrmHWAReportList.modify", "opera", "modify", "Class_", "TRptSale11", "FileName_", "sale11.rpt",
                "FileType_", "1", "PageName_", "A5", "Public_", "", "Remark_", "改小纸张").statusCode());
        // After the redirect, the bare modify page still shows the saved record: the new page name
        // A5 and rpt11, the signed-in user.
        String modified = get("TFrmHWAReportList.modify").body();
        assertTrue(modified.contains("修改成功！") && modified.contains("value=\"A5\"") && modified.contains("value=\"rpt11\""), modified);
        // The same class with an unknown file name gives the report-not-found message.
        assertTrue(get("TFrmHWAReportList.modify?class=TRptSale11&fileName=none.rpt&fileType=1").body().contains("报表不存在"));
    }

    @Test
    void mainPrintsTheServiceSigns() {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            SvrReportListManage.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains(
                "public static final ServiceSign detail = new ServiceSign(\"SvrReportListManage.detail\");"), buffer.toString());
    }
}
