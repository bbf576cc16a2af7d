/*
 * Lets a user choose the page shown after login: the built-in default or a menu code they type.
 * execute reads the stored value through the UserDefaultPage bean and preselects one of two radio
 * buttons. On submit=confirm it saves through SvrUserOption.saveUserDefPage and then redirects
 * back to itself. A success message is carried across that redirect in a per-user MemoryBuffer and
 * cleared after it is shown.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIUl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.UserDefaultPage;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UICustomRadio;
import site.obvoro.common.ui.parts.UISheetHelp;

@Webform(module = "my", name = "默认首页设置", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class FrmDefaultPage extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmDefaultPage.css");
        UISheetHelp section = new UISheetHelp(page.getToolBar());
        section.addLine("设置登录后的默认页面，仅用于登录后进行显示");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDefaultPage")) {
            // 提交
            String submit = getRequest().getParameter("submit");
            // 查询登录后个人的默认页面
            UserDefaultPage bean = Application.getBean(UserDefaultPage.class);
            // An empty value means the default home page; a value containing "=" is treated as a
            // custom menu.
            String value = bean.getValue(this);
            // 标题
            new UIDiv(page.getContent()).setCssClass("title").setText("设置登录后的默认访问界面");
            // 表单
            UIForm form = new UIForm(page.getContent());
            // 列表
            UIUl ul = new UIUl(form);
            // 默认首页
            UILi defaultLine = ul.addItem();
            // 图片
            new UIImage(defaultLine).setSrc(ImageConfig.DefaultPage_Default());
            // 标题
            new UIDiv(defaultLine).setText("默认首页");
            UICustomRadio checkLine1 = new UICustomRadio(defaultLine).setName("AEMode").setId("def").setValue("def")
                    .setText("设置为首页");
            // The default option is checked only when nothing is stored; a non-empty value without
            // "=" leaves both radios unchecked.
            if (Utils.isEmpty(value)) {
                checkLine1.setChecked(true);
            }
            // 自定义首页
            UILi customLine = ul.addItem();
            // 图片
            new UIImage(customLine).setSrc(ImageConfig.DefaultPage_Custom());
            // 标题
            new UIDiv(customLine).setText("自定义首页");
            UICustomRadio checkLine3 = new UICustomRadio(customLine).setName("AEMode").setId("diyMenus")
                    .setValue("diyMenus").setText("设置为首页");
            UIInput input = new UIInput(customLine);
            input.setName("formNo");
            input.setPlaceholder("请输入菜单编号");
            // Pre-fills the menu code with the text before the first "=", for example "ABC=1"
            // gives "ABC".
            if (!Utils.isEmpty(value) && value.contains("=")) {
                checkLine3.setChecked(true);
                input.setValue(value.split("=")[0]);
            }
            // 保存按钮
            new UIButton(form).setType("submit").setName("submit").setText("保存").setValue("confirm");

            // The form is built before the submission is handled, so a validation or service
            // failure returns a page that still shows the form.
            if (submit != null && "confirm".equals(submit)) {
                String mode = getRequest().getParameter("AEMode");
                DataRow row = new DataRow();
                // Only "def" clears the value; any other mode, including no radio selected,
                // requires a menu code.
                if ("def".equals(mode)) {
                    row.setValue("Value_", "");
                } else {
                    String formNo = getRequest().getParameter("formNo");
                    if (Utils.isEmpty(formNo)) {
                        page.setMessage("请输入菜单编号");
                        return page;
                    }
                    row.setValue("Value_", formNo);
                }
                ServiceSign svr = AdminServices.SvrUserOption.saveUserDefPage.callRemote(new CenterToken(this),
                        row);
                // The callback puts the service's failure message on the page before returning it.
                if (svr.isFail(msg -> page.setMessage(msg))) {
                    return page;
                }
                // The message is stored in the buffer before redirecting, because the redirect
                // starts a new request and the message must be read from there.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmDefaultPage");
            }
            // 消息
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Routes funcId to this form's methods through the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
