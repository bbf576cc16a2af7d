/*
 * Defines custom fields on table s_faq for corp 000000, starting from none. The append page offers
 * each column as a code~name~flag value, and two columns are imported with flags 1 and 0. Column
 * ids are then scraped from the first delete link on the custom-field list and the first modify
 * link on the FrmSalaryFuncColDefine list. The first id must be refused for renaming as required,
 * while the second can be renamed and then deleted.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmSystemCustomFieldTest extends WebTestBase {

    @Test
    void defineTwoFieldsRenameOneAndDeleteOne() throws Exception {
        // Deleting this corp's s_faq definitions first makes the import below start from an empty
        // set on every run.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "delete from s_custom_field where CorpNo_='000000' and TCode_='s_faq'")) {
            ps.executeUpdate();
        }
        signIn("admin", "admin123");
        String fields = get("FrmSystemCustomField.append?submit=search&TCode_=s_faq").body();
        assertTrue(fields.contains("value=\"question_~question_~1\"") && fields.contains("value=\"answer_~answer_~0\""), fields);
        // An unknown table code gets an error message instead of a column list.
        assertTrue(get("FrmSystemCustomField.append?submit=search&TCode_=no_such_table").body().contains("您输入的表代码错误或不存在！"));

        // Here opera carries the table code, and each checkBoxName value is one column in the
        // code~name~flag form that the append page offered.
        postForm("FrmSystemCustomField.selectImport", "opera", "s_faq", "checkBoxName", "question_~question_~1",
                "checkBoxName", "answer_~answer_~0");
        String list = get("FrmSystemCustomField?submit=search&TCode_=s_faq").body();
        // Only the first match of each pattern is used, and group(1) is the numeric col id.
        Matcher required = Pattern.compile("FrmSystemCustomField.delete\\?col=(\\d+)").matcher(list);
        assertTrue(required.find() && list.contains("answer_"), list);
        String listed = get("FrmSalaryFuncColDefine?submit=search&TCode_=s_faq").body();
        Matcher optional = Pattern.compile("FrmSalaryFuncColDefine.modify\\?col=(\\d+)").matcher(listed);
        assertTrue(optional.find(), listed);

        // Renaming through the optional id succeeds, while the same request with the required id
        // is refused.
        assertTrue(postForm("FrmSalaryFuncColDefine.modify?col=" + optional.group(1), "opera", "modify", "FName_", "答案")
                .body().contains("修改成功！"));
        assertTrue(postForm("FrmSalaryFuncColDefine.modify?col=" + required.group(1), "opera", "modify", "FName_", "问题")
                .body().contains("必填栏位不可修改"));
        assertTrue(get("FrmSystemCustomField?submit=search&TCode_=s_faq").body().contains("答案"));

        get("FrmSystemCustomField.delete?col=" + optional.group(1));
        list = get("FrmSystemCustomField?submit=search&TCode_=s_faq").body();
        assertTrue(list.contains("删除成功！"));
        assertFalse(list.contains("答案"));
    }
}
