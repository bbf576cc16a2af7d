/*
 * Prototype-scoped form that guests may reach. execute and menuLibrary check the session first and
 * fall back to the login form. login calls the local login service, loads the returned token into
 * the session and redirects, and loginPage builds a form that posts back to WebDefault.login. The
 * home page lists fixed module links, and the menu library groups the permitted menus by module.
 */
package site.obvoro.start;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.security.menu.MenuStatusEnum;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.forms.MenuGroupSort;
import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.UserDefaultPage;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserModuleMenus;

/**
 * 登录页与首页：未登录时显示帐号与密码，登录后显示用户、帐套与各模组的入口
 */
@Permission("guest")
@Component
@Scope("prototype")
public class WebDefault extends CustomForm {
    /**
     * Each entry serves both as the link target and as the key passed to UserModuleMenus.getTitle
     * for its caption, and this order is the order in which the links are shown.
     */
    private static final String[] MODULES = { "It", "Admin", "McMenus", "McPlatformRental", "My" };

    @Override
    public IPage execute() {
        // Without a logged-on session, the same URL shows the login form instead of redirecting.
        if (!getSession().logon())
            return loginPage(null);
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("首页");
        // The buffer is keyed by user code and form name, so each user has a separate message
        // slot; try-with-resources closes it after the message is read and reset.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "WebDefault")) {
            page.setMessage(buff.getString("msg")); // 转来本页的表单（如 FrmIssueApply.parsingQRCode）留下的消息，显示一次
            buff.setValue("msg", "");
        }
        UIDiv user = new UIDiv(page.getContent()).setText(String.format("%s（%s）", UIComponent.escape(getSession().getUserName()),
                UIComponent.escape(OurInfoList.getShortName(getCorpNo()))));
        user.setCssClass("userInfo");
        UIDiv modules = new UIDiv(page.getContent());
        modules.setCssClass("modules");
        UserModuleMenus userMenus = Application.getBean(UserModuleMenus.class);
        for (String module : MODULES)
            new UIUrl(modules).setHref(module).setText(userMenus.getTitle(module));
        new UIUrl(page.getContent()).setHref("TFrmLogout").setText("退出系统");
        return page;
    }

    /** 菜单库：可用的系统菜单按模组分组（模组次序依 MenuGroupSort），各为其表单的链接 */
    public IPage menuLibrary() {
        if (!getSession().logon())
            return loginPage(null);
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("菜单库");
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        // Only second-level menus that are in use and not hidden are read, in FormNo_ order, and
        // that order is kept within each group.
        for (DataRow row : new ParamQuery("select Code_,Name_,Module_,ProcCode_ from s_menus")
                .add("where Level_=? and Status_=? and Hide_=0 order by FormNo_", MenuLevelEnum.二级, MenuStatusEnum.使用中)
                .open()) {
            // Menus whose ProcCode_ the current user is not permitted to use are dropped, so a
            // module with no permitted menu gets no group at all.
            if (SecurityPolice.check(this, row.getString("ProcCode_")))
                groups.computeIfAbsent(row.getString("Module_"), key -> new ArrayList<>()).add(row);
        }
        List<String> modules = new ArrayList<>(groups.keySet());
        // MenuGroupSort 的模组代码多为小写（It 即 it，TLink 照旧）；它认得的模组排在不认得的（如空串）之前，不认得的排在最后
        MenuGroupSort sort = new MenuGroupSort();
        // The key is lowercased only when sort does not already rank the code before the empty
        // string; for example, It becomes it, while TLink is kept as it is.
        modules.sort(Comparator.comparing((String module) -> sort.compare(module, "") < 0 ? module : module.toLowerCase(), sort));
        for (String module : modules) {
            UIDiv group = new UIDiv(page.getContent()).setCssClass("menuGroup");
            group.setCssProperty("data-module", module);
            for (DataRow row : groups.get(module))
                new UIUrl(group).setHref(row.getString("Code_")).setText(UIComponent.escape(row.getString("Name_")));
        }
        return page;
    }

    /** 以 userCode 与 password 登录，成功后回到首页 */
    public IPage login() {
        String userCode = getRequest().getParameter("userCode");
        // An empty user code never reaches the login service; the login form is shown again with
        // the message.
        if (Utils.isEmpty(userCode))
            return loginPage("帐号不允许为空");
        // The service runs in process and receives the request's device and client id together
        // with the fixed language cn.
        ServiceSign svr = AdminServices.SvrUserLogin.getToken.callLocal(this,
                DataRow.of("userCode", userCode, "password", getRequest().getParameter("password"), "device",
                        getClient().getDevice(), "clientId", getClient().getId(), "languageId", "cn"));
        // On failure, the service's message is shown on a new login form.
        if (svr.isFail())
            return loginPage(svr.message());
        // The token is read from the head of the service's output.
        getSession().loadToken(svr.dataOut().head().getString("token"));
        // 用户设置了默认首页（“菜单编号=菜单名称”）时，登录后进入该页面
        String defaultPage = Application.getBean(UserDefaultPage.class).getValue(this);
        // Only the part before the first = is used, so "TFrmDeptInfo=部门资料" redirects to
        // TFrmDeptInfo; with no setting, the user returns to WebDefault.
        return new RedirectPage(this, Utils.isEmpty(defaultPage) ? "WebDefault" : defaultPage.split("=")[0]);
    }

    private IPage loginPage(String message) {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("登录");
        page.setMessage(message);
        UIComponent form = new UIComponent(page.getContent()).setRootLabel("form");
        // The form posts to WebDefault.login, so the fields arrive there as the request parameters
        // userCode and password.
        form.setProperty("method", "post").setProperty("action", "WebDefault.login");
        input(form, "帐号", "text", "userCode");
        input(form, "密码", "password", "password");
        new UIButton(form).setText("登录").setProperty("type", "submit");
        return page;
    }

    private static void input(UIComponent form, String caption, String type, String name) {
        // The label's for attribute and the input's id are both name, so the caption is tied to
        // its field; name is also the name of the posted parameter.
        UIDiv line = new UIDiv(form).setText(String.format("<label for=\"%s\">%s</label>", name, caption));
        new UIComponent(line).setRootLabel("input").setProperty("type", type).setProperty("id", name)
                .setProperty("name", name);
    }

    @Override
    public String getName() {
        return "首页";
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands funcId to the base class's default call handling.
        return super.callDefault(funcId);
    }
}
