/*
 * Builds the personal-center page for the logged-in user. execute assembles a desktop page with a
 * menu toolbar, a left column of profile, client, server and device cards, and a right column of
 * preference, pending-signature and recent-log cards; execute_phone only redirects. Profile data
 * comes from the UserList, RolesList and OurInfoList caches, user options and logs from remote
 * AdminServices calls under a CenterToken, and signature counts from a local TradeServices call. A
 * failed option or log call aborts the page with WorkingException, while a failed count simply
 * shows 0.
 */
package site.obvoro.admin.module;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.menus.UIMenuDisplay;
import site.obvoro.common.admin.options.user.CancelCollectUserMenu;
import site.obvoro.common.admin.options.user.MenuAutoNewWindow;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoCard;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserModuleMenus;
import site.obvoro.common.ui.parts.UISheetNumberMenu;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.MenuUtils;
import site.obvoro.mis.other.HistoryType;

@Webform(module = "my", name = "个人中心", autoHelper = false, group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-04-08")
public class My extends CustomForm {

    /**
     * Caps the rows requested for the operation-log card; it is sent as MaxRecord_ together with a
     * seven-day date window.
     */
    private final static int MAX_LOG_SIZE = 30;

    /**
     * Throws UserNotFindException when the current user is absent from UserList, and
     * WorkingException when the remote option or log query fails, so no partial page is returned
     * in those cases.
     */
    public IPage execute() throws WorkingException, ServiceExecuteException, UserNotFindException {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/my-pc.css");
        // The module readme is reused as a help line in the toolbar.
        page.getToolBar().getSheetHelp().addLine(getModuleReadme());

        //个人功能
        UIToolbar toolbar = page.getToolBar(this);
        // 章节式
        UserModuleMenus userMenus = Application.getBean(UserModuleMenus.class);
        // Read once up front so every menu entry below gets the same new-window setting.
        boolean openNewWindow = MenuAutoNewWindow.isOn(this);
        UISheetNumberMenu section = new UISheetNumberMenu(toolbar);
        section.setCssClass("menuList");
        // The simple class name, here My, is the module key under which UserModuleMenus looks up
        // this user's menu entries.
        String module = this.getClass().getSimpleName();
        Set<UIMenuDisplay> items = userMenus.getMenuList(this, module);
        // Each menu display becomes one numbered entry linking to its code, with an icon picked
        // from its menu group.
        for (UIMenuDisplay item : items) {
            section.addMenu()
                    .setHref(item.getCode())
                    .setMenuNo(item.getPageNo())
                    .setName(item.getTitle())
                    .setOpenNewWindow(openNewWindow)
                    .setIcon(MenuUtils.getGroupIcon(item.getGroup()));
        }

        UIDiv leftContent = new UIDiv(page.getContent()).setCssClass("leftContent");
        UIDiv PersionCard = new UIDiv(leftContent).setCssClass("cardBox persionCard");
        UIDiv PersionCardTitle = new UIDiv(PersionCard).setCssClass("title");
        new UISpan(PersionCardTitle).setText("个人资料");
        new UIUrl(PersionCardTitle).setText("内容").setHref("TFrmYGTMyAccount");

        // The user must exist in the UserList cache; a missing record stops the page with
        // UserNotFindException instead of rendering empty profile data.
        UserInfoEntity user = UserList.build()
                .get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));

        String imageUrl = user.getImageUrl_();
        // An empty avatar URL falls back to the configured default user image.
        if ("".equals(imageUrl)) {
            imageUrl = ImageConfig.USER_AVATAR();
        }

        // Name and role are looked up by code through the caches rather than read from the user
        // entity fetched above.
        String userName = UserList.getName(this.getUserCode());
        String roleName = RolesList.getName(this.getUsersRole());
        UIDiv CardContent = new UIDiv(PersionCard).setCssClass("cardContent");
        UIDiv UserInfo = new UIDiv(CardContent).setCssClass("userInfo");
        new UIImage(UserInfo).setSrc(imageUrl).setOnclick("location.href = \"TFrmYGTMyAccount.udpateHeadImage\"");
        UIDiv UserInfoSpan = new UIDiv(UserInfo);
        new UISpan(UserInfoSpan).setText(userName);
        new UISpan(UserInfoSpan).setText(String.format("角色：%s", roleName));

        String mobile = user.getMobile_();
        // Only numbers of eight characters or more are masked with Utils.confused using 3 and 4;
        // an empty or shorter value, such as seven digits, is shown as stored.
        if (!Utils.isEmpty(mobile) && mobile.length() > 7) {
            mobile = Utils.confused(mobile, 3, 4);
        }

        UIInfoCard infoCard = new UIInfoCard(CardContent);
        infoCard.addInfoLine("账号", this.getUserCode());
        infoCard.addInfoLine("手机", mobile);

        // The company name and short name lines are left out for corporation code 220701 and added
        // for every other code.
        if (!"220701".equals(this.getCorpNo())) {
            infoCard.addInfoLine("企业名称", OurInfoList.getName(this.getCorpNo()));
            infoCard.addInfoLine("企业简称", OurInfoList.getShortName(this.getCorpNo()));
        }
        // The two client lines below are rendered as empty spans with the classes operat and
        // browser, so any text they show has to be set on the client side.
        page.addScriptFile("js/FrmAbout-phone.js");

        UIDiv AboutCard = new UIDiv(leftContent).setCssClass("cardBox aboutCard");
        UIDiv aboutCardBor = new UIDiv(AboutCard).setCssClass("cardContent");
        new UIDiv(aboutCardBor).setText("客户端信息").setCssClass("title");
        infoCard = new UIInfoCard(aboutCardBor);
        infoCard.addInfoLine("系统版本号", "<span class='operat'></span>");
        infoCard.addInfoLine("客户端版本", "<span class='browser'></span>");
        infoCard.addInfoLine("硬件设备码", this.getClient().getId());

        new UIDiv(aboutCardBor).setText("服务器信息").setCssClass("title");
        infoCard = new UIInfoCard(aboutCardBor);
        ClassConfig config = new ClassConfig();
        // Shows the browser.cache.version property, or a fixed mask string when that property is
        // not configured.
        infoCard.addInfoLine("静态资源缓存版本", config.getProperty("browser.cache.version", "××××××"));

        new UIDiv(aboutCardBor).setText("登录设备管理").setCssClass("title");
        infoCard = new UIInfoCard(aboutCardBor);
        // The link carries originUrl and originName so the device page receives where it was
        // opened from.
        UrlRecord url = new UrlRecord("FrmUserDevice", "修改")
                .putParam("originUrl", "My")
                .putParam("originName", "个人中心");
        // The anchor itself is the line label and the value is empty, so the row shows only the
        // link, which opens in a new tab.
        infoCard.addInfoLine(String.format("<a href='%s' target='_blank'>我的登录设备</a>", url.getUrl()), "");

        // 右侧内容
        UIDiv rightContent = new UIDiv(page.getContent()).setCssClass("rightContent");

        UIDiv PreferCard = new UIDiv(rightContent).setCssClass("cardBox preferCard");
        UIDiv PreferCardTitle = new UIDiv(PreferCard).setCssClass("title");
        new UISpan(PreferCardTitle).setText("我的喜好");
        // 更多
        new UIUrl(PreferCardTitle).setText("内容").setHref("TFrmMyInputMode");

        UIDiv CardPreferContent = new UIDiv(PreferCard).setCssClass("cardContent");


        UIUl Ulparent = new UIUl(CardPreferContent);
        UILi subMenusList = new UILi(Ulparent);
        TranAutoSave tranAutoSave = new TranAutoSave();

        String sencond = TranAutoSave.getSecond(page.getForm());
        // An empty stored interval is shown as the default of 3 seconds; 0 is shown as off, and
        // any other value gets an s suffix, so 5 renders as 5s.
        if ("".equals(sencond)) {
            sencond = "3";
        }
        new UISpan(subMenusList).setText(tranAutoSave.getTitle());
        new UISpan(subMenusList).setText("0".equals(sencond) ? "关闭" : String.format("%ss", sencond));

        subMenusList = new UILi(Ulparent);
        MenuAutoNewWindow menuAutoNewWindow = new MenuAutoNewWindow();
        new UISpan(subMenusList).setText(menuAutoNewWindow.getTitle());
        // The option code is the simple class name of the option type; an empty result shows as
        // no, and only the exact value on shows as yes.
        String value = this.getUserOption(menuAutoNewWindow.getClass().getSimpleName());
        new UISpan(subMenusList).setText(value.equals("on") ? "是" : "否");

        subMenusList = new UILi(Ulparent);
        CancelCollectUserMenu cancelCollectUserMenu = new CancelCollectUserMenu();
        new UISpan(subMenusList).setText(cancelCollectUserMenu.getTitle());
        value = this.getUserOption(cancelCollectUserMenu.getClass().getSimpleName());
        new UISpan(subMenusList).setText(value.equals("on") ? "是" : "否");

        UIDiv WorkFlowInfo = new UIDiv(rightContent).setCssClass("cardBox workFlowCard");
        UIDiv WorkFlowTitle = new UIDiv(WorkFlowInfo).setCssClass("title");
        new UISpan(WorkFlowTitle).setText("我的待签单据");
        // 更多
        new UIUrl(WorkFlowTitle).setText("内容").setHref("FrmMyWorkFlow");

        UIDiv CardWorkFlowContent = new UIDiv(WorkFlowInfo).setCssClass("cardContent");
        Ulparent = new UIUl(CardWorkFlowContent);
        subMenusList = new UILi(Ulparent);
        new UISpan(subMenusList).setText("待签核");
        // The three counts use status codes 0, 1 and 2 for pending, signed and rejected, matching
        // the labels beside them.
        new UISpan(subMenusList).setText(this.getWorkFlowNumber("0"));

        subMenusList = new UILi(Ulparent);
        new UISpan(subMenusList).setText("已签核");
        new UISpan(subMenusList).setText(this.getWorkFlowNumber("1"));

        subMenusList = new UILi(Ulparent);
        new UISpan(subMenusList).setText("已拒签");
        new UISpan(subMenusList).setText(this.getWorkFlowNumber("2"));

        UIDiv UseLogsInfo = new UIDiv(rightContent).setCssClass("cardBox useLogsCard");
        UIDiv UseLogsTitle = new UIDiv(UseLogsInfo).setCssClass("title");
        new UISpan(UseLogsTitle).setText("操作日志");
        // 更多
        UrlRecord url2 = new UrlRecord();
        url2.setSite("TSchViewUserLogs");
        // The more link filters the log viewer by the ordinal of HistoryType.系统日志, the same type
        // the query below uses, so reordering that enum changes the code sent.
        url2.putParam("Type_", String.valueOf(HistoryType.系统日志.ordinal()));
        new UIUrl(UseLogsTitle).setText("内容").setHref(url2.getUrl());

        // Requests at most 30 system-log rows dated from seven days before today up to today.
        DataRow headIn = DataRow.of(
                "MaxRecord_", MAX_LOG_SIZE,
                "DateFrom_", new FastDate().inc(Datetime.DateType.Day, -7),
                "DateTo_", new FastDate(),
                "Type_", String.valueOf(HistoryType.系统日志.ordinal())
        );
        // Called remotely under a CenterToken built from this form; any failure aborts the page
        // with the service message instead of showing an empty card.
        ServiceSign callLocal = AdminServices.SvrUserLogs.Search.callRemote(
                new CenterToken(this), headIn);
        if (callLocal.isFail()) {
            throw new WorkingException(callLocal.dataOut().message());
        }

        DataSet dataOut = callLocal.dataOut();
        // An empty result shows the no-data placeholder; otherwise each returned row adds one line
        // with its date and log text.
        if (dataOut.eof()) {
            new UINoData(UseLogsInfo);
        } else {
            UIUl Ulparent2 = new UIUl(UseLogsInfo);
            dataOut.first();
            while (dataOut.fetch()) {
                UILi sub = new UILi(Ulparent2);
                new UISpan(sub).setText(dataOut.getString("AppDate_"));
                new UISpan(sub).setText(dataOut.getString("Log_"));
            }
        }

        return page;
    }

    /**
     * Reads one stored option of the current user by code through the remote SvrUserOption
     * service; returns Value_ of the current row, an empty string when no row comes back, and
     * throws WorkingException when the call fails.
     */
    private String getUserOption(String code) throws WorkingException {
        ServiceSign callHandle = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("UserCode_", this.getUserCode(),
                        "Code_", code));
        if (callHandle.isFail()) {
            throw new WorkingException(callHandle.dataOut().message());
        }
        DataSet ds = callHandle.dataOut();
        return ds.eof() ? "" : ds.getString("Value_");
    }

    public String getModuleReadme() {
        return "设置自己的个人资料、登录密码，以及变更喜好等设置";
    }

    /**
     * Phone clients get no page of their own here and are redirected to FrmMine.
     */
    public IPage execute_phone() throws WorkingException {
        return new RedirectPage(this, "FrmMine");
    }


    // 获取指定签核状态的单据数量
    private String getWorkFlowNumber(String Status) {
        // Counts the rows returned by the local SvrMyWorkFlow search for the given status and
        // returns the count as text, ready to go straight into a span.
        DataRow headIn = new DataRow();
        headIn.setValue("Status_", Status);
        ServiceSign sc = TradeServices.SvrMyWorkFlow.search.callLocal(this, headIn);
        // A failed search is shown as 0 rather than stopping the page, unlike the option and log
        // calls.
        if (sc.isFail()) {
            return "0";
        } else {
            return String.valueOf(sc.dataOut().size());
        }
    }

    /**
     * Any child name is passed unchanged to callDefault from the base form.
     */
    public String _call(String child) throws Exception {
        return super.callDefault(child);
    }

}
