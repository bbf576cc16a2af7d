package site.obvoro.start;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.OurInfoList;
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
    private static final String[] MODULES = { "It", "Admin", "McMenus", "McPlatformRental", "My" };

    @Override
    public IPage execute() {
        if (!getSession().logon())
            return loginPage(null);
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("首页");
        UIDiv user = new UIDiv(page.getContent()).setText(String.format("%s（%s）", getSession().getUserName(),
                OurInfoList.getShortName(getCorpNo())));
        user.setCssClass("userInfo");
        UIDiv modules = new UIDiv(page.getContent());
        modules.setCssClass("modules");
        UserModuleMenus userMenus = Application.getBean(UserModuleMenus.class);
        for (String module : MODULES)
            new UIUrl(modules).setHref(module).setText(userMenus.getTitle(module));
        new UIUrl(page.getContent()).setHref("TFrmLogout").setText("退出系统");
        return page;
    }

    /** 以 userCode 与 password 登录，成功后回到首页 */
    public IPage login() {
        String userCode = getRequest().getParameter("userCode");
        if (Utils.isEmpty(userCode))
            return loginPage("帐号不允许为空");
        ServiceSign svr = AdminServices.SvrUserLogin.getToken.callLocal(this,
                DataRow.of("userCode", userCode, "password", getRequest().getParameter("password"), "device",
                        getClient().getDevice(), "clientId", getClient().getId(), "languageId", "cn"));
        if (svr.isFail())
            return loginPage(svr.message());
        getSession().loadToken(svr.dataOut().head().getString("token"));
        return new RedirectPage(this, "WebDefault");
    }

    private IPage loginPage(String message) {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("登录");
        page.setMessage(message);
        UIComponent form = new UIComponent(page.getContent()).setRootLabel("form");
        form.setProperty("method", "post").setProperty("action", "WebDefault.login");
        input(form, "帐号", "text", "userCode");
        input(form, "密码", "password", "password");
        new UIButton(form).setText("登录").setProperty("type", "submit");
        return page;
    }

    private static void input(UIComponent form, String caption, String type, String name) {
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
        return super.callDefault(funcId);
    }
}
