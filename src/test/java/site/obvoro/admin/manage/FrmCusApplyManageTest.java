/*
 * Seeds two pending customer applications straight into CusInfo and s_cus_apply. One is approved
 * through the details page and its redirect into TFrmOurInfo.modifyCorp, which creates a corp
 * whose user can sign in. The other is refused through updateApplyStatus, and a later approval of
 * it must be rejected.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmCusApplyManageTest extends WebTestBase {

    /**
     * Inserts a customer row and an application row with apply_status_ 0 under corp 000000, and
     * returns the customer code.
     */
    private static String apply(String cusCode, String name) {
        new ParamQuery("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_,Area1_,Area2_,Area5_,AppDate_)"
                + " values ('000000',?,?,?,'王五','13700001234','陕西省','西安市','长安路 2 号',now())", cusCode, name,
                name + "有限公司").execute();
        new ParamQuery("insert into s_cus_apply (apply_corp_,apply_cus_code_,cus_id_file_,apply_status_,create_time_)"
                + " values ('000000',?,'license.png',0,now())", cusCode).execute();
        return cusCode;
    }

    /**
     * Reads the application's status and the corp_no_ recorded for it.
     */
    private static DataSet status(String cusCode) {
        return new ParamQuery("select apply_status_,corp_no_ from s_cus_apply where apply_cus_code_=?", cusCode).open();
    }

    @Test
    void approveOneApplicationAndRefuseAnother() throws Exception {
        // The value modulo 100000000 gives a shared suffix; the A and R prefixes keep the two
        // customer codes apart.
        String stamp = String.valueOf(System.currentTimeMillis() % 100000000);
        String approved = apply("A" + stamp, "申请甲" + stamp);
        String refused = apply("R" + stamp, "申请乙" + stamp);
        signIn("admin", "admin123");
        String list = get("FrmCusApplyManage").body();
        // The list must show the first application by name and the second by its customer code.
        assertTrue(list.contains("申请甲" + stamp) && list.contains(refused), list);

        assertTrue(get("FrmCusApplyManage.details?corpNo=000000&cusCode=" + approved).body().contains("审核通过"));
        // This POST carries only opera=1 and is sent right after the details GET for the approved
        // code in the same session.
        HttpResponse<String> submit = postForm("FrmCusApplyManage.details", "opera", "1");
        // The part of Location after "/forms/" (7 characters) is requested next, continuing the
        // redirect.
        String location = submit.headers().firstValue("Location").orElse("");
        get(location.substring(location.indexOf("/forms/") + 7));
        assertTrue(get("TFrmOurInfo.modifyCorp").body().contains("操作成功"));
        DataSet row = status(approved);
        assertEquals(1, row.getInt("apply_status_"));
        // The approved application records a corp_no_, and that corp's user, corp_no_ plus 01,
        // must sign in with 123456 and get a 302.
        assertEquals(302, signIn(row.getString("corp_no_") + "01", "123456").statusCode());

        signIn("admin", "admin123");
        get("FrmCusApplyManage.updateApplyStatus?corpNo=000000&cusCode=" + refused + "&status=2");
        // After status=2 the application is stored as refused (2).
        assertEquals(2, status(refused).getInt("apply_status_"));
        get("FrmCusApplyManage.updateApplyStatus?corpNo=000000&cusCode=" + refused + "&status=1");
        // Asking to approve it afterwards must produce the already-audited message on the
        // modifyCorp page.
        assertTrue(get("TFrmOurInfo.modifyCorp").body().contains("该申请已审核，不能再次审核"));
    }
}
