/*
 * Builds the welcome pages as trees of server-side UI components. The four desktop pages (product,
 * versions, service model, hardware) share one skeleton: stylesheet and scripts, a header whose
 * tab strip highlights the current page, a bilingual section title, a page-specific body and a
 * footer. execute_phone builds a separate mobile layout with link tiles, a login button and an
 * optional notice. Each component is attached to its parent through its constructor, so the order
 * of construction is the order in which elements render, and no instance state is shared between
 * the page methods.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.page.UIPageWelcome;

/**
 * CM.exe专用之导航页，可用于通知等
 */
@Description("CM.exe专用之导航页，可用于通知等")
@Webform(module = "my", name = "地藤管家", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("guest")
public class TFrmWelcome extends CustomForm {
    /**
     * Notice text for the mobile page, shown only while isShowInfo returns true; it embeds inline
     * HTML font tags to highlight parts of the message, so it is passed as markup rather than
     * plain text.
     */
    private static final String SYS_INFO_PHONE = "系统将继续进行性能优化和易用性改进，请您于1月20日之前尽快将<font color='red'>【电脑版】</font>系统升级到最新版 <font color='red'>3.8.1</font>，逾期将不能登录系统，若需帮助请联系客服 0000-12345678。";

    @Override
    public IPage execute() {
        UIPageWelcome jspPage = new UIPageWelcome(this);
        // The same stylesheet, jQuery and page-script trio is added at the top of all four desktop
        // methods, so a change to these resources has to be repeated in each of them.
        jspPage.addCssFile("css/TFrmWelcome.css");
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addScriptFile("js/TFrmWelcome.js");

        // The header is built before the title and body because siblings render in construction
        // order; moving this call would move the header down the page.
        setHeader(jspPage.getContent(), 1);

        setContentTitle(jspPage.getContent(), "产品介绍", "Introduction");

        UIDiv content = new UIDiv(jspPage.getContent());
        content.setCssClass("productContent");

        UIImage image = new UIImage(content);
        image.setSrc(ImageConfig.WelCome_Product_Bg());

        // The introduction is passed to setText with paragraph and line-break tags inside it, so
        // the text carries its own HTML layout.
        new UIDiv(content).setText("<p>地藤管家是【星河科技】结合在渔具行业多年推广ERP系统的经历和行业特性，经过十多年的软件研发与积累，充分利用云技术的优势和特性，将渔具行业的特性融入到系统中，推出的中国渔具行业第一套云平台管理系统，为渔具类型的企业提供匹配的信息化管理软件。为渔具行业上、下游企业所开发。后续迭代开发，现已覆盖支持家具行业、饰品行业、五金行业。针对工厂、品牌商、代理商（大盘商）、专卖店、零售店，分别开发了普及版、基础版、专业版、旗舰版这四大版本。<br>目前已经有甲品牌、乙品牌、丙品牌等国内一批知名渔具品牌企业和上千家渔具店在使用地藤管家做日常管理，各品牌企业自身内部管理效率明显提升，服务下游经销商更贴心、更轻松。</p>");

        // The footer is constructed last so that it renders below all body content.
        new UIFoot(this, jspPage.getContent());
        return jspPage;
    }

    /**
     * Mobile variant of the welcome page, which uses UICustomPage and its own stylesheet instead
     * of the shared desktop header, title and footer.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmWelcome-phone.css");
        // The lambda writes inline JavaScript into the page; it runs against the button created
        // further down, which is why it can address the button by id.
        jspPage.addScriptCode((html) -> {
            html.println("setAppliedTitleStatus(false);");
            // The Java boolean is formatted through %s into 'true' or 'false' and compared as a
            // string in JavaScript, so the block below is emitted as live code only when the
            // client id equals "webclient"; for any other client the condition is 'false'=='true'.
            html.println("if('%s'=='true'){", "webclient".equals(getClient().getId()));
            // For web clients the click handler shows an alert and sends the user to install, and
            // removeAttr('onclick') drops the inline handler set on the button so the WebDefault
            // navigation no longer fires.
            html.println("$('#btn').click(function () {");
            html.println("alert('系统已不在支持使用web浏览器登录，请使用地藤APP登录系统！');");
            html.println("location.href = 'install';");
            html.println("}).removeAttr('onclick');");
            html.println("}");
        });

        UIDiv title = new UIDiv(jspPage.getContent());
        new UISpan(title).setText("地藤管家");
        new UISpan(title).setText("您忠诚、贴心、智慧的大管家!");

        UIDiv content = new UIDiv(jspPage.getContent());

        // Each call adds one clickable tile built from a route, an icon and a caption; the four
        // tiles render in the order of these calls.
        setUrlBlock(content, "install", ImageConfig.WelCome_Az(), "系统安装");
        setUrlBlock(content, "TFrmHardware", ImageConfig.WelCome_Yj(), "配置硬件");
        setUrlBlock(content, "TFormAppStore", ImageConfig.WelCome_Sd(), "应用商店");
        setUrlBlock(content, "TFrmContact", ImageConfig.WelCome_Kf(), "客服中心");

        UIButton login = new UIButton(jspPage.getContent());
        // This id must stay "btn" because the inline script selects the button with '#btn' to
        // replace its click behaviour for web clients.
        login.setId("btn");
        login.setText("登录系统");
        login.setOnclick("window.location.href='WebDefault'");

        // The notice block, with its icon and message, is created only while isShowInfo is true;
        // otherwise the page ends with the login button.
        if (isShowInfo()) {
            UIDiv info = new UIDiv(jspPage.getContent());
            new UIImage(info).setSrc(ImageConfig.WelCome_Suona());
            new UISpan(info).setText(SYS_INFO_PHONE);
        }

        return jspPage;
    }

    /**
     * Builds the versions page with the second header tab checked. It creates four cards with the
     * same structure: an image, a title, a detail block that starts with the "hidden" class, and a
     * "more" row with a label and an arrow image.
     */
    public IPage versionIntroduction() {
        UIPageWelcome jspPage = new UIPageWelcome(this);
        jspPage.addCssFile("css/TFrmWelcome.css");
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addScriptFile("js/TFrmWelcome.js");

        setHeader(jspPage.getContent(), 2);

        setContentTitle(jspPage.getContent(), "版本介绍", "Version");

        UIDiv versionContent = new UIDiv(jspPage.getContent());
        versionContent.setCssClass("versionContent");

        UIDiv version1 = new UIDiv(versionContent);
        new UIImage(version1).setSrc(ImageConfig.WelCome_Version_Universal());
        new UIDiv(version1).setText("普及版").setCssClass("version_title");
        UIDiv noMark = new UIDiv(version1);
        // The first card's detail block uses the class pair "noMark hidden", while the other three
        // use "mark hidden", so styles or scripts keyed on "mark" do not match this card.
        noMark.setCssClass("noMark hidden");
        new UISpan(noMark).setText("仅适用于向上游订货使用，主要面向品牌商、工厂下游的零售店使用，可做简单记账的店铺。");
        UIDiv versionMore1 = new UIDiv(version1);
        versionMore1.setCssClass("version_more");
        new UISpan(versionMore1).setText("更多");
        new UIImage(versionMore1).setSrc(ImageConfig.WelCome_Version_More());

        UIDiv version2 = new UIDiv(versionContent);
        new UIImage(version2).setSrc(ImageConfig.WelCome_Version_Basis());
        new UIDiv(version2).setText("基础版").setCssClass("version_title");
        UIDiv mark = new UIDiv(version2);
        // Several spans are appended to one detail block, and each setText call adds one line of
        // the feature list in construction order.
        mark.setCssClass("mark hidden");
        new UISpan(mark).setText("主要适用于规范管理的门店；");
        new UISpan(mark).setText("可直接将上游供应商或代理商所授权的商品资料下载到系统；");
        new UISpan(mark).setText("超市化的销售模式，所有销售历史都有记录；");
        new UISpan(mark).setText("完整的预警和提醒机制，减少缺货情况的出现； 完善的会员管理机制； 便捷的财务记账管理机制，与上游供货商对账简单又准确； 支持开微店，轻松做网销。");
        UIDiv versionMore2 = new UIDiv(version2);
        versionMore2.setCssClass("version_more");
        new UISpan(versionMore2).setText("更多");
        new UIImage(versionMore2).setSrc(ImageConfig.WelCome_Version_More());

        UIDiv version3 = new UIDiv(versionContent);
        new UIImage(version3).setSrc(ImageConfig.WelCome_Version_Profession());
        new UIDiv(version3).setText("专业版").setCssClass("version_title");
        UIDiv mark2 = new UIDiv(version3);
        mark2.setCssClass("mark hidden");
        new UISpan(mark2).setText("主要适用于品牌企业销售渠道管理；");
        new UISpan(mark2).setText("经销商可便捷查询商品； ");
        new UISpan(mark2).setText("24小时受理经销商的自助订货");
        new UISpan(mark2).setText("准确分析各类销售数据；");
        new UISpan(mark2).setText("简化与经销商的各类对账工作。");
        UIDiv versionMore3 = new UIDiv(version3);
        versionMore3.setCssClass("version_more");
        new UISpan(versionMore3).setText("更多");
        new UIImage(versionMore3).setSrc(ImageConfig.WelCome_Version_More());

        UIDiv version4 = new UIDiv(versionContent);
        new UIImage(version4).setSrc(ImageConfig.WelCome_Version_Universal());
        new UIDiv(version4).setText("旗舰版").setCssClass("version_title");
        UIDiv mark3 = new UIDiv(version4);
        mark3.setCssClass("mark hidden");
        new UISpan(mark3).setText("主要适用于品牌商企业生产管理；");
        new UISpan(mark3).setText("各类数据准确清晰，随时可全面了解企业经营情况；");
        new UISpan(mark3).setText("销售动态随时可查；");
        new UISpan(mark3).setText("完整的预警和提醒机制，减少缺货情况的出现；");
        new UISpan(mark3).setText("各生产工序动态清晰，各工序生产计划达成情况、产品流向一目了然。");
        UIDiv versionMore4 = new UIDiv(version4);
        versionMore4.setCssClass("version_more");
        new UISpan(versionMore4).setText("更多");
        new UIImage(versionMore4).setSrc(ImageConfig.WelCome_Version_More());

        new UIFoot(this, jspPage.getContent());
        return jspPage;
    }

    /**
     * Builds the service-model page with the third tab checked: five cards, each an icon, a role
     * name in a span and a short description in a div, where <br> splits longer descriptions onto
     * two lines.
     */
    public IPage serverModel() {
        UIPageWelcome jspPage = new UIPageWelcome(this);
        jspPage.addCssFile("css/TFrmWelcome.css");
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addScriptFile("js/TFrmWelcome.js");

        setHeader(jspPage.getContent(), 3);

        setContentTitle(jspPage.getContent(), "服务模式", "Service model");

        UIDiv modelContent = new UIDiv(jspPage.getContent());
        modelContent.setCssClass("modelContent");

        UIDiv model1 = new UIDiv(modelContent);
        new UIImage(model1).setSrc(ImageConfig.WelCome_Model_Kf());
        new UISpan(model1).setText("专属客服");
        new UIDiv(model1).setText("实时响应");

        UIDiv model2 = new UIDiv(modelContent);
        new UIImage(model2).setSrc(ImageConfig.WelCome_Model_Gw());
        new UISpan(model2).setText("实施顾问");
        new UIDiv(model2).setText("对准客户个性化<br>需求提供解决方案");

        UIDiv model3 = new UIDiv(modelContent);
        new UIImage(model3).setSrc(ImageConfig.WelCome_Model_Js());
        new UISpan(model3).setText("培训讲师");
        new UIDiv(model3).setText("实时产品培训");

        UIDiv model4 = new UIDiv(modelContent);
        new UIImage(model4).setSrc(ImageConfig.WelCome_Model_Sh());
        new UISpan(model4).setText("售后工程师");
        new UIDiv(model4).setText("一对一面对面<br>交流培训");

        UIDiv model5 = new UIDiv(modelContent);
        new UIImage(model5).setSrc(ImageConfig.WelCome_Model_Technology());
        new UISpan(model5).setText("技术工程师");
        new UIDiv(model5).setText("深度需求扩展");

        new UIFoot(this, jspPage.getContent());
        return jspPage;
    }

    /**
     * Builds the hardware page with the fourth tab checked. Each of the four groups has a tab box
     * (icon plus label) and a list box whose title repeats the label and whose links all point to
     * the TFrmHardware route.
     */
    public IPage supportHardware() {
        UIPageWelcome jspPage = new UIPageWelcome(this);
        jspPage.addCssFile("css/TFrmWelcome.css");
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addScriptFile("js/TFrmWelcome.js");

        setHeader(jspPage.getContent(), 4);

        setContentTitle(jspPage.getContent(), "配套硬件", "Supporting");

        UIDiv supportContent = new UIDiv(jspPage.getContent());
        supportContent.setCssClass("supportContent");

        UIDiv support1 = new UIDiv(supportContent);
        // The support_tab box and the supportListBox are siblings inside each group, so their
        // classes control how the tab and its list sit relative to each other.
        UIDiv support1ImageBox = new UIDiv(support1);
        support1ImageBox.setCssClass("support_tab");
        new UIImage(support1ImageBox).setSrc(ImageConfig.WelCome_Support_Computer());
        new UISpan(support1ImageBox).setText("电脑配置");

        UIDiv support1ListBox = new UIDiv(support1);
        support1ListBox.setCssClass("supportListBox");
        UIDiv support1List = new UIDiv(support1ListBox);
        support1List.setCssClass("support_list");
        new UISpan(support1List).setText("电脑配置").setCssClass("support_title");
        new UIUrl(support1List).setText("台式机").setHref("TFrmHardware");

        UIDiv support2 = new UIDiv(supportContent);
        UIDiv support2ImageBox = new UIDiv(support2);
        support2ImageBox.setCssClass("support_tab");
        new UIImage(support2ImageBox).setSrc(ImageConfig.WelCome_Support_Printer());
        new UISpan(support2ImageBox).setText("打印机配置");

        UIDiv support2ListBox = new UIDiv(support2);
        support2ListBox.setCssClass("supportListBox");
        UIDiv support2List = new UIDiv(support2ListBox);
        support2List.setCssClass("support_list");
        new UISpan(support2List).setText("打印机配置").setCssClass("support_title");
        new UIUrl(support2List).setText("喷墨打印机").setHref("TFrmHardware");
        new UIUrl(support2List).setText("针式打印机").setHref("TFrmHardware");
        new UIUrl(support2List).setText("小票打印机").setHref("TFrmHardware");
        new UIUrl(support2List).setText("条码打印机").setHref("TFrmHardware");

        UIDiv support3 = new UIDiv(supportContent);
        UIDiv support3ImageBox = new UIDiv(support3);
        support3ImageBox.setCssClass("support_tab");
        new UIImage(support3ImageBox).setSrc(ImageConfig.WelCome_Support_Printer());
        new UISpan(support3ImageBox).setText("扫描枪配置");

        UIDiv support3ListBox = new UIDiv(support3);
        support3ListBox.setCssClass("supportListBox");
        UIDiv support3List = new UIDiv(support3ListBox);
        support3List.setCssClass("support_list");
        new UISpan(support3List).setText("扫描枪配置").setCssClass("support_title");
        new UIUrl(support3List).setText("无线条码扫描枪").setHref("TFrmHardware");

        UIDiv support4 = new UIDiv(supportContent);
        UIDiv support4ImageBox = new UIDiv(support4);
        support4ImageBox.setCssClass("support_tab");
        new UIImage(support4ImageBox).setSrc(ImageConfig.WelCome_Support_Printer());
        new UISpan(support4ImageBox).setText("其他配置");

        UIDiv support4ListBox = new UIDiv(support4);
        support4ListBox.setCssClass("supportListBox");
        UIDiv support4List = new UIDiv(support4ListBox);
        support4List.setCssClass("support_list");
        new UISpan(support4List).setText("其他配置").setCssClass("support_title");
        new UIUrl(support4List).setText("USB扫描枪").setHref("TFrmHardware");
        new UIUrl(support4List).setText("收银机").setHref("TFrmHardware");
        new UIUrl(support4List).setText("三代采集器").setHref("TFrmHardware");
        new UIUrl(support4List).setText("无线路由器").setHref("TFrmHardware");
        new UIUrl(support4List).setText("路由器").setHref("TFrmHardware");
        new UIUrl(support4List).setText("顾客显示屏").setHref("TFrmHardware");
        // A group may hold any number of UIUrl links; this last group has seven, all sharing the
        // same target route.
        new UIUrl(support4List).setText("USB HUB").setHref("TFrmHardware");

        new UIFoot(this, jspPage.getContent());
        return jspPage;
    }

    /**
     * Wraps the image and caption inside one UIUrl, so the whole tile, not only its text, links to
     * the given route.
     */
    private void setUrlBlock(UIDiv content, String url, String img, String details) {
        UIUrl uiUrl = new UIUrl(content);
        uiUrl.setHref(url);
        new UIImage(uiUrl).setSrc(img);
        new UISpan(uiUrl).setText(details);
    }

    /**
     * Builds the top header and banner. num chooses which tab gets the "checked" class: for
     * example, versionIntroduction passes 2, so the second tab gets "checked" and every other tab
     * gets an empty class, and a value outside 1 to 5 leaves all tabs unchecked.
     */
    private void setHeader(UIComponent uiComponent, int num) {
        UIDiv welcomeHeader = new UIDiv(uiComponent);
        welcomeHeader.setCssClass("welcomeHeader");

        UIDiv headerContent = new UIDiv(welcomeHeader);
        headerContent.setCssClass("headerContent");

        UIUrl logoHref = new UIUrl(headerContent);
        UIImage logoImg = new UIImage(logoHref);
        logoImg.setSrc(ImageConfig.NEW_LOGO());

        UIDiv headerTabs = new UIDiv(headerContent);
        headerTabs.setCssClass("headerTabs");
        // Tab hrefs use the form name, optionally followed by a dot and a method name, to reach
        // the matching page method of this form; renaming one of those methods breaks its tab
        // link.
        new UIUrl(headerTabs).setHref("TFrmWelcome").setText("产品介绍").setCssClass(num == 1 ? "checked" : "");
        new UIUrl(headerTabs).setHref("TFrmWelcome.versionIntroduction").setText("版本介绍").setCssClass(num == 2 ? "checked" : "");
        new UIUrl(headerTabs).setHref("TFrmWelcome.serverModel").setText("服务模式").setCssClass(num == 3 ? "checked" : "");
        new UIUrl(headerTabs).setHref("TFrmWelcome.supportHardware").setText("配套硬件").setCssClass(num == 4 ? "checked" : "");
        new UIUrl(headerTabs).setHref("https://www.company.example/").setText("公司官网").setCssClass(num == 5 ? "checked" : "");

        // This button and the mobile login button both navigate to WebDefault.
        new UIButton(headerContent).setText("进入系统").setOnclick("javascript:location.href='WebDefault'");

        // The banner is attached to uiComponent rather than to welcomeHeader, so it renders as a
        // sibling directly after the header and not inside it.
        UIDiv banner = new UIDiv(uiComponent);
        banner.setCssClass("banner");

        UIDiv bannerContent = new UIDiv(banner);
        new UISpan(bannerContent).setText("地藤管家");
        new UISpan(bannerContent).setText("您随身携带的大管家");
        new UIButton(bannerContent).setText("下载应用").setOnclick("javascript:location.href='install'");
    }

    /**
     * Adds a title block with two child divs: the main text classed "titleText" and the English
     * subtitle classed "titleEnglish".
     */
    private void setContentTitle(UIComponent uiComponent, String text, String englishText) {
        UIDiv title = new UIDiv(uiComponent);
        title.setCssClass("title");
        new UIDiv(title).setText(text).setCssClass("titleText");
        new UIDiv(title).setText(englishText).setCssClass("titleEnglish");
    }

    // 判断是否显示
    private boolean isShowInfo() {
        // The current time is compared as a string against a fixed cutoff, which matches
        // chronological order only when toString yields the same zero-padded year-month-day
        // hour:minute:second layout as the constant; in that case the first differing digit
        // decides.
        String currentTime = new Datetime().toString();
        String specifiedTime = "2018-01-20 00:00:00";
        // now compareTo specifiedTime
        int result = currentTime.compareTo(specifiedTime);
        // A negative compareTo result means the current time sorts before the cutoff, so the
        // notice is shown, while an equal or later time hides it.
        return result < 0 ? true : false;
    }

    /**
     * Every function id is handed to callDefault unchanged, so this form adds no dispatch of its
     * own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
