/*
 * Exercises the role administration screens as admin, who is signed in again before each test.
 * Roles are created through appendRole, and their codes are read from the redirect Location.
 * Results are checked on the pages and directly in s_userroles and s_roleaccess through the role
 * and execute helpers. The tests cover renaming, the It_ value, menu grants, copying and merging
 * roles, industry-based default modules, and granting a permission to a user and taking it back.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.security.menu.MenuStatusEnum;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmUserRolesTest extends WebTestBase {

    @BeforeEach
    void signInAdmin() throws Exception {
        signIn("admin", "admin123");
    }

    /**
     * Appends with an empty system role.
     */
    private String append(String name) throws Exception {
        return append(name, "");
    }

    /** 经 appendRole 以系统角色 adminRole 增加角色，返回其代码 */
    private String append(String name, String adminRole) throws Exception {
        String location = postForm("FrmUserRoles.appendRole", "opera", "append", "Name_", name, "AdminRole_", adminRole)
                .headers().firstValue("Location").orElse("");
        assertTrue(location.contains("FrmUserRoles.modifyRoleView?roleCode="), location);
        // Everything after "roleCode=" (9 characters) is the code, e.g.
        // "...modifyRoleView?roleCode=ABC" gives "ABC"; the assertion before it makes sure the
        // marker is present.
        return location.substring(location.indexOf("roleCode=") + 9);
    }

    /**
     * Looks the role up by Code_ alone, without a company filter.
     */
    private static DataSet role(String code) {
        return new ParamQuery("select * from s_userroles where Code_=?", code).open();
    }

    /**
     * Reads Execute_ of the grant linking the given role and proc code.
     */
    private static int execute(String roleCode, String procCode) {
        return new ParamQuery("select Execute_ from s_roleaccess where RoleCode_=? and ProcCode_=?", roleCode, procCode).open()
                .getInt("Execute_");
    }

    @Test
    void rolesAreAddedChangedGivenMenusAndMerged() throws Exception {
        // Sets up a proc, a menu in module t14mod bound to that proc, and a menu-industry link
        // with an empty industry code; replace and insert ignore let reruns reuse the same keys.
        new ParamQuery("replace into SysProc (Code_,Name_,Group_) values ('test.role14.proc','角色测试权限','测试')").execute();
        new ParamQuery("replace into s_menus (Code_,Name_,Module_,ProcCode_,Status_) values ('FrmRole14','角色测试菜单','t14mod','test.role14.proc',1)")
                .execute();
        new ParamQuery("insert ignore into s_menu_industry (IndustryCode_,MenuCode_) values ('','FrmRole14')").execute();
        String first = append("角色甲14"), second = append("角色乙14");
        // Posting an explicit empty Code_ is refused with the empty-code message, while append,
        // which sends no Code_ field, gets a code.
        assertTrue(postForm("FrmUserRoles.appendRole", "opera", "append", "Code_", "", "Name_", "无代码").body().contains("角色代码不能为空"));
        assertTrue(get("FrmUserRoles?SearchText_=角色甲14").body().contains(first));
        assertTrue(get("It").body().contains("FrmUserRoles"));

        get("FrmUserRoles.modifyRole?Code_=" + first);
        assertTrue(postForm("FrmUserRoles.modifyRole", "opera", "modify", "Name_", "角色甲14改", "It_", "3").body().contains("保存成功！"));
        assertEquals("角色甲14改", role(first).getString("Name_"));
        // modifyIt sets It_ directly from the query, here to 4.
        assertTrue(get("FrmUserRoles.modifyIt?code=" + first + "&it=4").body().contains("保存成功"));
        assertEquals(4, role(first).getInt("It_"));

        get("FrmUserRoles.setMenu?roleCode=" + first + "&moduleCode=t14mod");
        postForm("FrmUserRoles.setMenu", "opera", "save", "Module_", "t14mod", "Available_", "FrmRole14", "Often_", "FrmRole14");
        assertEquals(1, execute(first, "test.role14.proc"));
        assertTrue(get("FrmUserRoles.setOftenMenu?roleCode=" + first).body().contains("FrmRole14"));
        // The code parameter joins the role code and the menu code with ';'.
        assertTrue(get("FrmUserRoles.modifyOftenIt?code=" + first + ";FrmRole14&it=30").body().contains("保存成功"));
        assertTrue(get("FrmUserRoles.roleMenuContrast?roleCode1=" + first + "&roleCode2=" + second).body().contains("角色测试菜单"));
        // Each of these views only has to render with status 200.
        for (String page : new String[] { "setMenuView?roleCode=" + first, "selectContrastRole?roleCode=" + first,
                "modifyRoleView?roleCode=" + first, "setRoleProc?roleCode=" + first, "setUserMenu?userCode=admin",
                "menusProcDetails?userCode=" + first + "&roleCode=" + first + "&procCode=test.role14.proc" })
            assertEquals(200, get("FrmUserRoles." + page).statusCode(), page);

        // third is based on first as its system role; after resetDefault it holds first's grant on
        // the test proc.
        String third = append("角色丙14", first);
        get("FrmUserRoles.resetDefault?roleCode=" + third);
        assertEquals(1, execute(third, "test.role14.proc"));

        // Two code parameters name the roles to merge; the new role's code follows "Code_=" (6
        // characters) in the redirect Location.
        String location = postForm("FrmUserRoles.copyRole?code=" + first + "&code=" + second, "opera", "append", "Name_", "合并14")
                .headers().firstValue("Location").orElse("");
        String merged = location.substring(location.indexOf("Code_=") + 6);
        assertEquals("合并14", role(merged).getString("Name_"));
        assertEquals(1, execute(merged, "test.role14.proc"));
        // 别的帐套的角色不能合并进来
        new ParamQuery("replace into s_userroles (CorpNo_,Code_,Name_) values ('T14X','T14XRole','外帐套角色')").execute();
        new ParamQuery("replace into s_roleaccess (RoleCode_,ProcCode_,Execute_) values ('T14XRole','test.role14.proc',1)").execute();
        assertTrue(postForm("FrmUserRoles.copyRole?code=T14XRole", "opera", "append", "Name_", "合并14外").body()
                .contains("T14XRole 角色代码不存在"));
        // Counts grants of any role named 合并14外 by joining on the name, since the refused copy
        // returns no code to look up.
        assertEquals(0, new ParamQuery("select count(*) as n from s_roleaccess a join s_userroles r on r.Code_=a.RoleCode_ "
                + "where r.Name_='合并14外'").open().getInt("n"));

        // The post names no role; the assertion shows it applies to first, chosen by the earlier
        // setMenu GET, and with no Available_ field the grant is removed.
        postForm("FrmUserRoles.setMenu", "opera", "save", "Module_", "t14mod");
        assertEquals(0, execute(first, "test.role14.proc"));
        get("FrmUserRoles.resetMenu?roleCode=" + first);
        // After resetMenu no s_role_menu rows remain for first.
        assertTrue(new ParamQuery("select * from s_role_menu where RoleCode_=?", first).open().eof());
    }

    /** 角色明细的默认模组取自角色所属行业可用的模组（DefModuleMapSource） */
    @Test
    void roleViewOffersTheModulesOfItsIndustry() throws Exception {
        // Level_ and Status_ are stored as the enum ordinals.
        new ParamQuery("replace into s_menus (Code_,Name_,Level_,Status_) values ('T14cMod','行业模组14c',?,?)",
                MenuLevelEnum.一级.ordinal(), MenuStatusEnum.使用中.ordinal()).execute();
        new ParamQuery("insert ignore into s_menu_industry (IndustryCode_,MenuCode_) values ('ind14c','T14cMod')").execute();
        String roleCode = append("模组角色14");
        // Industry and default module are set directly in the table; the view must then offer
        // T14cMod as the selected option.
        new ParamQuery("update s_userroles set IndustryCode_='ind14c',DefModule_='T14cMod' where Code_=?", roleCode).execute();
        assertTrue(get("FrmUserRoles.modifyRoleView?roleCode=" + roleCode).body()
                .contains("<option value=\"T14cMod\" selected>行业模组14c</option>"));
    }

    @Test
    void grantedPermissionOpensItsScreenUntilTakenBack() throws Exception {
        // insert ignore keeps any existing base.account.manage row as it is.
        new ParamQuery("insert ignore into SysProc (Code_,Name_,Group_) values ('base.account.manage','帐号管理','基本')").execute();
        String roleCode = append("授权角色14");
        get("FrmUserRoles.modifyRoleProc?RoleCode_=" + roleCode + "&ProcCode_=base.account.manage");
        // Execute_=1 grants the proc to the role chosen by the preceding GET.
        postForm("FrmUserRoles.modifyRoleProc", "opera", "modify", "Execute_", "1");
        String user = createUser("u14role", "pass123", "SysAdmin", false);
        // CodeName_ joins the user code and a name with a backtick; the role picker must offer the
        // new role.
        assertTrue(postForm("FrmUserRoles.selectRole", "originRoleCode", "SysAdmin", "originRoleName", "系统管理员", "CodeName_",
                user + "`测试").body().contains("value=\"" + roleCode + "\""));
        postForm("FrmUserRoles.resetRole", "roleCode", roleCode, "userCodes", user);
        assertTrue(get("FrmUserRoles.listUsers?roleCode=" + roleCode).body().contains(user));
        // An empty roleCode is refused with a redirect; its last path segment is fetched to read
        // the "choose a role" message.
        String refusal = postForm("FrmUserRoles.resetRole", "roleCode", "", "userCodes", user).headers().firstValue("Location").orElse("");
        assertTrue(get(refusal.substring(refusal.lastIndexOf('/') + 1)).body().contains("请选择需要变更的角色"), refusal);

        // As the new user, FrmUserRoles opens with 200, while TFrmSearchPay redirects to
        // WebDefault.
        signIn(user, "pass123");
        assertEquals(200, get("FrmUserRoles").statusCode());
        HttpResponse<String> refused = get("TFrmSearchPay");
        assertEquals(302, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("WebDefault"));

        signIn("admin", "admin123");
        get("FrmUserRoles.modifyRoleProc?RoleCode_=" + roleCode + "&ProcCode_=base.account.manage");
        // An empty Execute_ takes the grant back, after which FrmUserRoles answers the user with a
        // 302.
        postForm("FrmUserRoles.modifyRoleProc", "opera", "modify", "Execute_", "");
        signIn(user, "pass123");
        assertEquals(302, get("FrmUserRoles").statusCode());
    }
}
