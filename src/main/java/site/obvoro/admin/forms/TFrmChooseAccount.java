/*
 * Builds the account-set picker page and performs the switch from the signed-in user to another
 * sub-account under the same root user ID. execute lists the sets returned by the admin service as
 * clickable entries whose URLs point at enterSystem, and it also handles the "resetIt" reorder
 * request. enterSystem (a page redirect) and switchUser (a JSON reply for script callers) both
 * validate the target account remotely, then call refreshUser, which swaps the session token and
 * flushes cookie caches. A per-user MemoryBuffer keyed by this form carries the "msg" value
 * between enterSystem or the reset branch and the next execute, which shows it once.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.parts.UIInfoList;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.start.login.AppLogout;

/**
 * Web form bean in prototype scope, so the container creates a new instance for each lookup
 * instead of sharing one, and request state read through the getters is not held across users.
 */
@LastModified(name = "张三", date = "2024-04-25")
@Webform(module = "my", name = "选择帐套", group = MenuGroupEnum.其它工具)
@Permission
@Component
@Scope("prototype")
public class TFrmChooseAccount extends CustomForm {

    private static final Logger log = LoggerFactory.getLogger(TFrmChooseAccount.class);

    /**
     * Returns either the picker page or a RedirectPage. A redirect is returned after a reset, or
     * when there is at most one set, in which case the picker is skipped. Only WorkingException is
     * turned into a page message; the declared exceptions propagate to the caller.
     */
    public IPage execute() throws UserNotFindException, ServiceExecuteException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmChooseAccount.css");
        jspPage.addScriptFile("js/Sortable.js");
        jspPage.addScriptFile("js/TFrmChooseAccount.js");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("切换到其它帐套");
        UISheetUrl section2 = new UISheetUrl(toolBar);
        section2.addUrl().setName("重置排序").setSite("TFrmChooseAccount").putParam("opera", "resetIt");
        // Phone clients get the app title script and font sizing; other clients get the desktop
        // title and copy helpers instead.
        if (this.getClient().isPhone()) {
            jspPage.addScriptCode((html) -> {
                html.println("setAppliedTitleStatus(true);");
            });
            jspPage.addScriptFile("js/fontSize/fontSize.js");
        } else {
            jspPage.addScriptCode((html) -> {
                html.print("initDivTitle();");
                html.print("initCopyElement();");
            });
        }

        // A session without a token falls back to the "sid" request parameter, so each entry link
        // below can carry a usable sid either way.
        String token = this.getSession().getToken();
        if (Utils.isEmpty(token))
            token = this.getRequest().getParameter("sid");
        try {
            // The try-with-resources closes the buffer on every exit, including the early redirect
            // returns inside it.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmChooseAccount")) {
                var userinfo = UserList.build().get(this.getUserCode())
                        .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
                // The root account ID is the key for every admin service call on this page, not
                // the current user code.
                var userId = userinfo.getID_();
                // 重置帐套顺序
                if ("resetIt".equals(this.getRequest().getParameter("opera"))) {
                    var svr = AdminServices.SvrAccountManage.resetCorpIt.callRemote(new CenterToken(this),
                            DataRow.of("user_id_", userId));
                    // On failure the lambda stores the service message; otherwise the success text
                    // is stored. The redirect then makes execute run again and display it through
                    // the buffer read near the end.
                    if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                        buff.setValue("msg", "重置完成");
                    }
                    return new RedirectPage(this, "TFrmChooseAccount");
                }
                var group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("main");
                // The lambda runs when the page renders, so it emits initSortable('.main',
                // '<userId>') using the class set just above.
                jspPage.addScriptCode((html) -> html.print("initSortable('.%s', '%s');", group.getCssClass(), userId));
                var svr = AdminServices.SvrAccountManage.listLivingUsers.callRemote(new CenterToken(this),
                        DataRow.of("UserId_", userId));
                // A failed listing throws WorkingException, which the outer catch turns into a
                // page message. The page is still returned, with no entries.
                if (svr.isFail())
                    throw new WorkingException(svr.dataOut().message());
                var dataSet = svr.dataOut();
                List<DataRow> users = dataSet.records();
                if (getClient().isGPS()) {
                    // GPS 终端只显示帐套 220701
                    users = users.stream().filter(row -> "220701".equals(row.getString("CorpNo_"))).toList();
                }
                // The GPS filter above can shrink the list to zero or one row, which also lands
                // here. The redirect uses the session's own corp, not the remaining row.
                if (users == null || users.size() <= 1) {
                    // 获取当前帐套信息
                    var corpNo = this.getCorpNo();
                    var ourinfo = OurInfoList.get(corpNo).orElseThrow(() -> new CorpNotFindException(corpNo));
                    Original original = ourinfo.getOriginal_();
                    if (!original.equals(Original.CSP)) {
                        // 非 CSP 帐套转跳至其默认菜单
                        String url = "/" + (String.join("/", corpNo + "-" + original.name().toLowerCase(),
                                "WebDefault"));
                        return new RedirectPage(this, url);
                    }
                    return new RedirectPage(this, "/" + (String.join("/", corpNo, "WebDefault")));
                }
                for (DataRow user : users) {
                    var corpNo = user.getString("CorpNo_");
                    //获取当前帐套的付费状态
                    var payType = OurInfoList.get(corpNo)
                            .map(OurInfoEntity::getPaymentType_)
                            .orElse(OurInfoEntity.PaymentTypeEnum.测试);
                    var url = new UrlRecord();
                    url.setSite("TFrmChooseAccount.enterSystem");
                    url.putParam("code", user.getString("Code_"));
                    // Each entry links to enterSystem with the target user code, the token and the
                    // client ID. enterSystem compares that client ID before it switches.
                    url.putParam("sid", token);
                    url.putParam("CLIENTID", getClient().getId());
                    var infoList = new UIInfoList(group);
                    infoList.setRole(user.getString("CorpNo_"));
                    // The CSS class comes from the enum ordinal, e.g. ordinal 2 gives "infoList
                    // payType2", so reordering PaymentTypeEnum changes the styling. The current
                    // corp also gets "nowCorp".
                    var className = String.format("infoList payType%s", payType.ordinal());
                    if (corpNo.equals(this.getCorpNo())) {
                        className += " nowCorp";
                    }
                    infoList.setCssClass(className);
                    // Navigation runs only as the callback passed to the script function
                    // showSwitchUser, not directly on click.
                    infoList.setOnClick(String.format("showSwitchUser(() => location.href=\"%s\");", url.getUrl()));
                    UIImage move = new UIImage();
                    move.setSrc(ImageConfig.MENU_MOVE());
                    // 帐套LOGO
                    var items = infoList.newLine();
                    new UIImage(items).setSrc(user.getString("BookLogo"));
                    // 帐套信息
                    items = infoList.newLine();
                    var box = new UIGroupBox(items);
                    box.setCssClass("userInfo");
                    box.setCssProperty("title", String.format("帐号：%s", user.getString("Code_")));
                    new UISpan(box).setText("<i>%s</i>", user.getString("ShortName_"));
                    new UISpan(box).setText("帐号：<i>%s</i>", user.getString("Code_"));
                    new UISpan(box).setText("用户：<i>%s</i>", user.getString("Name_"));

                    // 移动图标
                    UIImage img = new UIImage(infoList.newLine().setCssClass("moveLi"));
                    img.setSrc(ImageConfig.MENU_MOVE());
                }

                // Reads a message left by the reset branch or by an enterSystem failure, then
                // blanks it so it is shown only on this one load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } catch (WorkingException e) {
            log.error(e.getMessage(), e);
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Page-style switch reached from the picker links. If the device ID is empty or the literal
     * "null", or the client token is empty, the user is logged out and sent to WebDefault.
     * Validation failures are stored in the buffer and send the user back to the picker. Success
     * lands on the target corp's WebDefault with the new token as sid.
     */
    public IPage enterSystem() throws UserNotFindException, WorkingException, ServiceExecuteException, CorpNotFindException {
        String oldUser = this.getUserCode();
        String newUser = this.getRequest().getParameter("code");
        AppClient client = this.getClient();
        String deviceId = client.getId();

        if (Utils.isEmpty(deviceId) || "null".equals(deviceId)) {
            log.warn("切换帐号 clientId 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }
        String oldToken = client.getToken();
        if (Utils.isEmpty(oldToken)) {
            log.info("切换帐号 token 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }
        String userId;
        String corpNo;
        // The buffer is closed before refreshUser runs, so any message written here is persisted
        // before the session changes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmChooseAccount")) {
            if (Utils.isEmpty(newUser)) {
                buff.setValue("msg", "用户代码不允许为空");
                return new RedirectPage(this, "TFrmChooseAccount");
            }
            log.debug("切换前用户：{}", oldUser);
            // 查找原用户的根帐号id
            var userinfo = UserList.build().get(oldUser)
                    .orElseThrow(() -> new UserNotFindException(oldUser));
            userId = userinfo.getID_();
            if (Utils.isEmpty(userId)) {
                buff.setValue("msg", "当前用户帐号信息异常，请联系客服确认。");
                return new RedirectPage(this, "TFrmChooseAccount");
            }

            // The remote lookup matches the requested code against the root user ID. This limits
            // the switch to sub-accounts the service returns for that root.
            ServiceSign svr = AdminServices.SvrAccountManage.getUserInfo.callRemote(new CenterToken(this),
                    DataRow.of("UserId_", userId, "UserCode_", newUser));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmChooseAccount");
            }
            var user = svr.dataOut();
            if (user.eof()) {
                buff.setValue("msg", "无效的用户，请重新选择");
                return new RedirectPage(this, "TFrmChooseAccount");
            }
            // An Enabled_ value of 0 or below counts as disabled.
            if (user.getInt("Enabled_") < 1) {
                buff.setValue("msg", "子帐号已被禁止登录，请重新选择");
                return new RedirectPage(this, "TFrmChooseAccount");
            }
            corpNo = user.getString("CorpNo_");
            if (Utils.isEmpty(corpNo)) {
                buff.setValue("msg", "帐套代码不允许为空");
                return new RedirectPage(this, "TFrmChooseAccount");
            }
        }

        // A WorkingException from the token refresh propagates out of this method rather than
        // going to the buffer.
        refreshUser(oldUser, newUser, deviceId, oldToken, userId);
        String newToken = this.getSession().getToken();
        // refreshUser loads the new token into the session. An empty value here means the switch
        // did not take effect, so the user is logged out.
        if (Utils.isEmpty(newToken)) {
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }
        // 获取目标帐套信息
        var ourinfo = OurInfoList.get(corpNo).orElseThrow(() -> new CorpNotFindException(corpNo));
        Original original = ourinfo.getOriginal_();

        // 重定向
        String site = "/" + (String.join("/", corpNo + "-" + original.name().toLowerCase(),
                "WebDefault"));
        // Unlike execute, this always uses the corp-plus-Original path form, e.g.
        // "/100001-abc/WebDefault?sid=<newToken>".
        String url = UrlRecord.builder(site).put("sid", newToken).build().getUrl();
        log.debug("帐套重定向 {}", site);
        return new RedirectPage(this, url);
    }

    /*
     * 帐套切换处理
     */
    public IPage switchUser() throws WorkingException, CorpNotFindException, UserNotFindException {
        JsonPage jsonPage = new JsonPage(this);
        String oldUser = this.getUserCode();
        String newUser = this.getRequest().getParameter("code");
        // The "menu" parameter keeps the user on the same menu after the switch. Without it,
        // WebDefault is used.
        String menuCode = this.getRequest().getParameter("menu");
        if (Utils.isEmpty(menuCode)) {
            menuCode = "WebDefault";
        } else {
            // This expects at least three slash segments. For example, "/100001-abc/TFrmFoo.bar"
            // splits into "", "100001-abc" and "TFrmFoo.bar"; the dot split then leaves "TFrmFoo".
            menuCode = menuCode.split("/")[2];
            if (menuCode.contains(".")) {
                menuCode = menuCode.split("\\.")[0];
            }
        }

        AppClient client = this.getClient();
        String deviceId = client.getId();
        // The same session preconditions as enterSystem apply here. These two checks still return
        // a RedirectPage rather than JSON.
        if (Utils.isEmpty(deviceId) || "null".equals(deviceId)) {
            log.info("切换帐号 clientId 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }

        String oldToken = client.getToken();
        if (Utils.isEmpty(oldToken)) {
            log.info("切换帐号 token 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }
        if (Utils.isEmpty(newUser)) {
            // From here on, validation failures are reported as a false result with a message
            // instead of a redirect.
            return jsonPage.setResultMessage(false, "用户代码不允许为空");
        }
        log.debug("切前用户 {} 设备编码 {}", oldUser, deviceId);

        try {
            // 查找原用户的根帐号ID
            var userinfo = UserList.build().get(oldUser)
                    .orElseThrow(() -> new UserNotFindException(oldUser));
            var userId = userinfo.getID_();
            if (Utils.isEmpty(userId))
                return jsonPage.setResultMessage(false, "当前用户帐号信息异常，请联系客服确认。");

            ServiceSign svr = AdminServices.SvrAccountManage.getUserInfo.callRemote(new CenterToken(this),
                    DataRow.of("UserId_", userId, "UserCode_", newUser));
            if (svr.isFail())
                return jsonPage.setResultMessage(false, svr.dataOut().message());

            var user = svr.dataOut();
            if (user.eof())
                return jsonPage.setResultMessage(false, "无效的用户，请重新选择");
            if (user.getInt("Enabled_") < 1)
                return jsonPage.setResultMessage(false, "子帐号已被禁止登录，请重新选择");

            var corpNo = user.getString("CorpNo_");
            if (Utils.isEmpty(corpNo))
                return jsonPage.setResultMessage(false, "帐套代码不允许为空");

            // Every check before this line only returns, so the session is changed only after the
            // target user and corp pass validation.
            refreshUser(oldUser, newUser, deviceId, oldToken, userId);
            String newToken = this.getSession().getToken();
            if (Utils.isEmpty(newToken)) {
                new AppLogout(this).exec();
                return new RedirectPage(this, "WebDefault");
            }

            var ourinfo = OurInfoList.get(corpNo)
                    .orElseThrow(() -> new CorpNotFindException(corpNo));
            Original original = ourinfo.getOriginal_();

            // 重定向到新帐套下的同一菜单
            String site = "/" + String.join("/", corpNo + "-" + original.name().toLowerCase(), menuCode);
            String url = UrlRecord.builder(site).put("sid", newToken).build().getUrl();

            // The caller gets the new URL under "url" and is expected to navigate to it; the
            // message asks the user to close other tabs.
            jsonPage.put("url", url);
            return jsonPage.setResultMessage(true,
                    String.format("你已切换到 %s，请关闭浏览器其他标签页", ourinfo.getShortName_()));
        } catch (ServiceExecuteException e) {
            return jsonPage.setResultMessage(false, e.getMessage());
        }
    }

    /**
     * Asks the admin service for a token for newUser, bound to the same device ID, device type,
     * language and client IP, then loads that token into the current session. Callers read
     * getSession().getToken() afterwards to get it.
     */
    private void refreshUser(String oldUser, String newUser, String deviceId, String oldToken, String userId)
            throws ServiceExecuteException, WorkingException {
        // 准备刷新令牌参数
        HttpServletRequest request = (HttpServletRequest) this.getSession().getProperty("request");
        String clientIP = AppClient.getClientIP(request);
        DataRow headIn = new DataRow();
        headIn.setValue("OldUser_", oldUser);
        headIn.setValue("UserID_", userId);
        headIn.setValue("UserCode_", newUser);
        headIn.setValue("Device_", this.getClient().getDevice());
        headIn.setValue("Language_", this.getClient().getLanguage());
        headIn.setValue("DeviceID_", deviceId);
        headIn.setValue("ClientIP_", clientIP);

        var svr = AdminServices.TAppCurrentUser.refreshToken.callRemote(new CenterToken(this), headIn);
        // On failure the session is left unchanged and callers see a WorkingException carrying the
        // service message.
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        var headOut = svr.dataOut().head();
        String newToken = headOut.getString("Token_");
        var session = this.getSession();
        session.loadToken(newToken);
        log.debug("切后用户 {} 设备编码 {}", newUser, deviceId);

        //刷新所有 Cookie 缓存
        var items = Application.getContext().getBeansOfType(ICookieCache.class);
        items.forEach((k, v) -> v.flush(this));
    }

    /**
     * Passes the function ID straight to the inherited callDefault, so any handler selection comes
     * from the base class.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
