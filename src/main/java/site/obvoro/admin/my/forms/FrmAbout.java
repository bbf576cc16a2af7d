/*
 * Builds the "about" screens: execute shows client and server information, execute_phone shows a
 * list of agreement links and a version row, and config shows an environment info card.
 * Server-side values come from ClassConfig properties, with "××××××" used when a property is
 * missing. Several client-side fields are emitted as labels or empty elements tagged with CSS
 * classes, and the included FrmAbout scripts are the only other content added to those pages.
 * execute_phone links to config through the href "FrmAbout.config".
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.OperaPanel;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoCard;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "my", name = "关于应用", group = MenuGroupEnum.其它工具)
@Permission("guest")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-02-28")
public class FrmAbout extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/FrmAbout-phone.js");
        jspPage.addCssFile("css/FrmAbout.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("关于应用");

        // 生成主内容
        UIDiv infoContent = new UIDiv(jspPage.getContent());
        infoContent.setCssClass("infoContent");

        // 客户端信息
        UIDiv client = new UIDiv(infoContent);
        client.setCssClass("info");
        new UIDiv(client).setText("1、客户端信息").setCssClass("infoTitle");
        UIDiv clientInfo = new UIDiv(client);
        clientInfo.setCssClass("client");
        // These two spans carry only a label and a CSS class; the page sets no value for them.
        new UISpan(clientInfo).setText("系统版本号：").setCssClass("operat");
        new UISpan(clientInfo).setText("客户端版本：").setCssClass("browser");
        // The %s is replaced with the client id, so this line is the only client detail filled on
        // the server.
        new UISpan(clientInfo).setText("硬件设备码：%s", getClient().getId()).setCssClass("machine");

        // 服务器信息
        UIDiv server = new UIDiv(infoContent);
        server.setCssClass("info");
        new UIDiv(server).setText("2、服务器信息").setCssClass("infoTitle");
        UIDiv serverInfo = new UIDiv(server);
        serverInfo.setCssClass("server");
        ClassConfig config = new ClassConfig();
        // Returns the default text when browser.cache.version is not configured, so the line
        // always renders.
        new UISpan(serverInfo).setText("静态资源缓存版本：%s", config.getProperty("browser.cache.version", "××××××"));

        // The footer is added for every device string except the literal "ee".
        if (!getClient().getDevice().equals("ee")) {
            new UIFoot(this, jspPage.getContent());
        }
        return jspPage;
    }

    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmAbout.css");
        jspPage.addScriptFile("js/FrmAbout.js");
        // Inline script is added before the header and list are built, so it is emitted alongside
        // the FrmAbout.js include.
        jspPage.addScriptCode(html -> html.println("setAppliedTitleStatus(true);"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("关于应用");

        OperaPanel right = new OperaPanel(jspPage);
        right.setReadme("关于应用");

        UIDiv list = new UIDiv(jspPage.getContent());
        list.setCssClass("list");

        UIUrl listUser = new UIUrl(list);
        // The back=FrmAbout query is passed to each agreement page; the same parameter is used on
        // all four links.
        listUser.setHref("user-agreement?back=FrmAbout");
        new UISpan(listUser).setText("用户协议");
        new UIImage(listUser).setSrc(ImageConfig.arrow());

        UIUrl privacy = new UIUrl(list);
        privacy.setHref("privacy-right?back=FrmAbout");
        new UISpan(privacy).setText("隐私协议");
        new UIImage(privacy).setSrc(ImageConfig.arrow());

        // The two extra agreement links appear only when getCorpNo() equals the literal "220701";
        // other accounts see three links.
        if ("220701".equals(getCorpNo())) {
            UIUrl service = new UIUrl(list);
            service.setHref("driver-service-agreement?back=FrmAbout");
            new UISpan(service).setText("平台服务协议");
            new UIImage(service).setSrc(ImageConfig.arrow());

            UIUrl userProtection = new UIUrl(list);
            userProtection.setHref("user-protection-right?back=FrmAbout");
            new UISpan(userProtection).setText("用户信息保护制度");
            new UIImage(userProtection).setSrc(ImageConfig.arrow());
        }

        UIUrl config = new UIUrl(list);
        config.setCssClass("config");
        config.setHref("FrmAbout.config");
        new UISpan(config).setText("环境说明");
        new UIImage(config).setSrc(ImageConfig.arrow());

        UIDiv version = new UIDiv(list);
        version.setCssClass("version_box");
        new UISpan(version).setText("版本号");
        UISpan versionSpan = new UISpan(version);
        versionSpan.setId("version");
        // The version span is rendered empty with id "version"; initPage() is added as page script
        // after it.
        versionSpan.setText("");
        jspPage.addScriptCode(html -> html.print("initPage()"));
        return jspPage;
    }

    public IPage config() {
        this.setName("环境说明");
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/FrmAbout.js");
        jspPage.addCssFile("css/FrmAbout.css");
        jspPage.addScriptCode(html -> html.println("initConfig();"));
        UIInfoCard infoCard = new UIInfoCard(jspPage.getContent());

        // Values are raw HTML <i> tags with class names, rendered empty; initConfig() is added as
        // page script.
        infoCard.addInfoLine("系统版本号", "<i class='operat'></i>");
        infoCard.addInfoLine("系统语言", "<i class='language'></i>");
        infoCard.addInfoLine("设备型号", "<i class='deviceModel'></i>");
        infoCard.addInfoLine("硬件设备码", getClient().getId());

        ClassConfig config = new ClassConfig();
        // Both properties fall back to "××××××", so the card always has these two lines.
        infoCard.addInfoLine("静态资源缓存版本", config.getProperty("browser.cache.version", "××××××"));
        infoCard.addInfoLine("当前版本", config.getProperty("version", "××××××"));
        return jspPage;
    }

    /**
     * Routes funcId (such as "execute_phone" or "config") to the matching method through the
     * default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
