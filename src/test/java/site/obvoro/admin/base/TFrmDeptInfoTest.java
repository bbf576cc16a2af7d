/*
 * End-to-end test of the department form over HTTP. It signs in as admin and drives the append,
 * modify, child, position, account and export actions, checking response text and the s_dept rows
 * of account set 000000. Rows named with the 部门18 prefix are deleted first so that a rerun starts
 * without them, and later steps reuse the code read after the first append.
 */
package site.obvoro.admin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmDeptInfoTest extends WebTestBase {

    private String codeOf(String name) {
        // Relies on the name matching one row, which the duplicate-name check in the test enforces
        // for appended departments.
        return new ParamQuery("select Code_ from s_dept where CorpNo_='000000' and Name_=?", name).open().getString("Code_");
    }

    @Test
    void appendsModifiesAndListsDepartments() throws Exception {
        new ParamQuery("delete from s_dept where CorpNo_='000000' and Name_ like '部门18%'").execute();
        signIn("admin", "admin123");
        assertTrue(get("TFrmDeptInfo").body().contains("&quot;modifyUrl&quot;:&quot;TFrmDeptInfo.modify&quot;"));
        assertTrue(postForm("TFrmDeptInfo.append", "opera", "append", "Name_", "部门18甲").body().contains("部门【部门18甲】资料添加成功！"));
        assertTrue(postForm("TFrmDeptInfo.append", "opera", "append", "Name_", "部门18乙").body().contains("资料添加成功！"));
        // Appending a name that already exists must be refused with the already-exists message.
        assertTrue(postForm("TFrmDeptInfo.append", "opera", "append", "Name_", "部门18乙").body().contains("部门名称 部门18乙 已存在"));
        assertTrue(postForm("TFrmDeptInfo.append", "opera", "append", "Name_", "").body().contains("部门名称不允许为空"));
        String code = codeOf("部门18甲");
        // A top-level department's code is expected to be 8 characters long.
        assertEquals(8, code.length());

        String page = postForm("TFrmDeptInfo.modify", "code", code, "opera", "save", "Name_", "部门18丙", "Remark_", "改过").body();
        assertTrue(page.contains("【部门18丙】资料修改成功！"), page);
        assertTrue(postForm("TFrmDeptInfo.modify", "code", code, "opera", "save", "Name_", "").body().contains("部门名称不能为空！"));
        assertEquals("改过", new ParamQuery("select Remark_ from s_dept where Code_=? and CorpNo_='000000'", code).open().getString("Remark_"));

        assertTrue(postForm("TFrmDeptInfo.appendChild", "pCode", code, "opera", "1", "Name_", "部门18子").body().contains("子部门【部门18子】增加成功！"));
        // A child's code must begin with its parent's 8-character code.
        assertEquals(code, codeOf("部门18子").substring(0, 8));

        // A successful position append answers with a 302 redirect rather than a page.
        assertEquals(302, postForm("TFrmDeptInfo.appendPosition", "opera", "1", "Position_", "经理").statusCode());
        assertTrue(get("TFrmDeptInfo.modify?code=" + code).body().contains("经理"));
        get("TFrmDeptInfo.deletePosition?code=" + code + "&position=经理");
        // The delete message is read from the next modify page, so the reply of deletePosition
        // itself is not checked.
        assertTrue(get("TFrmDeptInfo.modify").body().contains("部门职位【经理】删除成功！"));

        assertTrue(postForm("TFrmDeptInfo.deptAcc", "deptCode", code, "opera", "1", "dr_acc_code_", "1601").body().contains("保存成功！"));
        assertEquals("1601", new ParamQuery("select dr_acc_code_ from s_dept where Code_=? and CorpNo_='000000'", code).open()
                .getString("dr_acc_code_"));
        assertTrue(postForm("TFrmDeptInfo.exportProcUP", "deptCode", code, "submit", "search").body().contains("msgId"));

        // 未勾选「外发否」时外发部门亦列出，查询与再次打开皆然
        new ParamQuery("update s_dept set Depute_=1 where CorpNo_='000000' and Name_='部门18乙'").execute();
        // With DeptLevel_=8 the child department, whose code is longer, must be absent, while the
        // department marked Depute_=1 still appears.
        page = get("TFrmDeptInfo?device=phone&DeptLevel_=8&submit=1").body();
        assertTrue(page.contains("部门18丙") && page.contains("部门18乙") && !page.contains("部门18子"), page);
        assertTrue(get("TFrmDeptInfo?device=phone").body().contains("部门18乙"));
        // The selection search must link the department by its code and must also list the child
        // department.
        page = get("SelectDeptInfo?device=pc&SearchText_=部门18&submit=1").body();
        assertTrue(page.contains("deptCode=" + code) && page.contains("部门18子"), page);
    }
}
