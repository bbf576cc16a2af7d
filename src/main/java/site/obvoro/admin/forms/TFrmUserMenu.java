/*
 * Shows a user's list of frequently used menus as sortable cards and handles the actions the
 * page's scripts call. execute asks the remote user-menu service for the list and renders one card
 * per row. moveMenu, delete and resetMenu call the service, write a result message into a per-user
 * memory buffer keyed by this class's simple name, then redirect back, so execute shows that
 * message once and clears it. collectMenu, collectHomeMenu, getMenuIcon and setShowUserMenu answer
 * with JSON instead of redirecting. updateUserHit adds to a Redis hit counter and may record the
 * menu as recently used.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.ShowUserMenu;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.VineBufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICommonMenu;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UISheetCommonMenus;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * 我：设置常用功能菜单
 */
@LastModified(name = "李明", date = "2024-04-17")
@Webform(module = "my", name = "常用菜单设置", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
@Deprecated
public class TFrmUserMenu extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmUserMenu.class);

    /**
     * Loads the user's menus first and stops with only the service message if that fails.
     * Otherwise it adds the page assets, then controls for phone or PC, then one card per row.
     * Last, it shows any message that a redirecting action left in the buffer.
     */
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("首页");

        // 隐藏手机端底边栏
        if (getClient().isPhone()) {
            // On phones only, hides the bottom toolbar and hooks loading indicators to the links
            // inside commonMenu elements.
            jspPage.addScriptCode((html) -> {
                html.println("hidePhoneToolBar();");
                html.println("initAHrefLoading('.commonMenu>a');");
            });
        }
        // This buffer key (user form type, user code, class simple name) is the same one moveMenu,
        // delete and resetMenu write to, which is how their messages reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmUserMenu.class.getSimpleName())) {
            ServiceSign svr = AdminServices.TAppUserMenu.getUserMenu.callRemote(new CenterToken(this));
            // A failed load returns before any CSS, scripts, footer or cards are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 加载页面样式与脚本
            jspPage.addCssFile("css/user/menu/TFrmUserMenu.css");
            jspPage.addScriptFile("js/Sortable.js");
            jspPage.addScriptFile("js/TFrmUserMenu.js");
            // The leading semicolon keeps this call a separate statement even if the preceding
            // script text ends without one.
            jspPage.addScriptCode(html -> {
                html.print(";tFrmUserMenuInit();");
            });

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            // The button runs the page script's resetMenu() function.
            footer.addButton("恢复默认菜单", "javascript: resetMenu();");

            // Phones get an exchange-card toggle; other clients get the common-menus toolbar, no
            // help panel and an extra PC stylesheet.
            if (getClient().isPhone()) {
                jspPage.addScriptCode(html -> html.print(";initExchangeEvent();"));

                // 设置我的常用功能
                UIDiv changeDiv = new UIDiv(jspPage.getContent()).setCssClass("changeDiv");
                new UISpan(changeDiv).setText("设置我的常用菜单");
                new UIImage(changeDiv).setSrc(ImageConfig.icon_transDrop()).setOnclick("showMasterExchangeCard(this, event, \"TFrmUserMenu\")").setCssClass("menusCheckDrop");
            } else {
                jspPage.disableHelp();

                // 添加功能菜单工具条
                UISheetCommonMenus commonMenus = new UISheetCommonMenus(jspPage.getToolBar(), this);
                commonMenus.setCurrentPage("TFrmUserMenu");

                jspPage.addCssFile("css/user/menu/TFrmUserMenu_pc.css");
            }

            // 展开功能菜单
            UIDiv content = new UIDiv(jspPage.getContent());
            content.setRole("chunkBox");
            // Rewinds the dataset before the fetch loop walks its rows.
            dataOut.first();
            while (dataOut.fetch()) {
                UICommonMenu menu = new UICommonMenu(content, dataOut.current());

                boolean menuLock = dataOut.getBoolean("menu_lock_");
                String menuName = dataOut.getString("menu_name_");

                menu.setName(menuName);
                menu.setCode(dataOut.getString("form_no_"));
                menu.setDescription(dataOut.getString("remark_"));
                menu.setLock(menuLock);
                menu.setCollect(true);
                menu.setUrl(dataOut.getString("menu_code_"));
                // Each card gets a sortChunk div that carries the menu code as data-menucode and
                // shows a move icon, tying the drag handle to its menu.
                UIDiv sortDiv = new UIDiv(menu).setCssClass("sortChunk");
                sortDiv.setCssProperty("data-menucode", dataOut.getString("menu_code_"));

                new UIImage(sortDiv).setSrc(ImageConfig.MENU_MOVE());
            }
            if (dataOut.eof()) {
                new UINoData(content);
            }

            // Reads the one-shot message, shows it, then blanks it so a reload does not show it
            // again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes the srcMenu and tarMenu request values to the service unchecked. It stores either the
     * service error or a success text in the shared buffer and redirects to execute.
     */
    public IPage moveMenu() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmUserMenu.class.getSimpleName())) {
            String srcMenu = getRequest().getParameter("srcMenu");
            String tarMenu = getRequest().getParameter("tarMenu");
            ServiceSign svr = AdminServices.TAppUserMenu.moveMenu.callRemote(new CenterToken(this),
                    DataRow.of("SrcMenu", srcMenu, "TarMenu", tarMenu));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "移动成功！");
            }
            return new RedirectPage(this, TFrmUserMenu.class.getSimpleName());
        }
    }

    @Deprecated
    public IPage updateUserHit() {
        // Every path returns null. A blank code is only logged, and a code not found in MenuList
        // stops silently.
        String menuCode = getRequest().getParameter("MenuCode_");
        if (Utils.isEmpty(menuCode)) {
            log.info("{} 菜单代码不允许为空", menuCode);
            return null;
        }

        Optional<MenuInfoEntity> optional = MenuList.create().get(menuCode);
        if (optional.isEmpty()) {
            return null;
        }
        // First-level menus are detected by comparing the level's ordinal with that of the
        // first-level enum value.
        boolean isMC = optional.get().getLevel_().ordinal() == MenuInfoEntity.MenuLevelEnum.一级.ordinal();
        // For corp C1, user U1 and a non-first-level menu FrmA, the member is "C1~U1~FrmA~false".
        String member = String.join("~",
                this.getCorpNo(),
                this.getUserCode(),
                menuCode, String.valueOf(isMC));

        // Only non-first-level codes without a dot are appended to recent menus. A failure here is
        // only logged, and the hit is still counted below.
        if (!isMC && !menuCode.contains(".")) {
            // 添加最近使用的菜单
            ServiceSign svr = AdminServices.SvrUserMenuConsole.append.callRemote(new CenterToken(this),
                    DataRow.of("menu_code_", menuCode));
            if (svr.isFail()) {
                log.error("添加最近使用菜单异常 {}", svr.dataOut().message());
            }
        }

        try (Redis redis = new Redis()) {
            // Adds 1 to this member's score in one sorted set whose key depends only on the
            // MenuHit type. Corp and user are told apart inside the member string.
            redis.zincrby(MemoryBuffer.buildKey(VineBufferType.User.MenuHit), 1D, member);
        }

        return null;
    }

    public IPage setShowUserMenu() {
        ResultMessage message = new ResultMessage();

        // Boolean.parseBoolean yields false for a missing value or anything but "true"
        // (case-insensitive), so such requests save "off".
        boolean showUserMenu = Boolean.parseBoolean(getRequest().getParameter(ShowUserMenu.class.getSimpleName()));

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("UserCode", getUserCode());
        // The head carries the user code; the single row stores the option under ShowUserMenu's
        // simple name with "on" or "off".
        dataIn.append().setValue("Code_", ShowUserMenu.class.getSimpleName())
                .setValue("Value_", showUserMenu ? "on" : "off");

        ServiceSign svr = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), dataIn);
        if (svr.isFail()) {
            message.setMessage(svr.dataOut().message());
        } else {
            message.setMessage("设置成功！");
        }

        // Always replies with JSON carrying either the service error or the success text.
        return new JsonPage(this).setData(message);
    }

    /**
     * Replies with an empty JSON page when the menu is forbidden, hidden or the service call
     * fails. Otherwise it copies icon and url from the result's head.
     */
    public IPage getMenuIcon() {
        JsonPage jsonPage = new JsonPage(this);

        String menuCode = getRequest().getParameter("menuCode");

        MenuList menuList = MenuList.create();
        if (menuList.isForbid(menuCode) || menuList.isHide(menuCode)) return jsonPage;

        ServiceSign svr = AdminServices.TAppUserMenu.getMenuIcon.callRemote(new CenterToken(this),
                DataRow.of("MenuCode_", menuCode));
        if (svr.isFail()) return jsonPage;
        jsonPage.put("icon", svr.dataOut().head().getString("icon"));
        jsonPage.put("url", svr.dataOut().head().getString("url"));
        return jsonPage;
    }

    /**
     * Reloads the user's menus first so the 32-entry cap can be checked. The reply's wording and
     * the toggle icon treat any mode other than "append" as cancel.
     */
    public IPage collectMenu() {
        JsonPage jsonPage = new JsonPage(this);
        String mode = getRequest().getParameter("mode");
        String menuCode = getRequest().getParameter("menuCode");

        ServiceSign svr = AdminServices.TAppUserMenu.getUserMenu.callRemote(new CenterToken(this));
        if (svr.isFail()) {
            jsonPage.setResultMessage(false, svr.dataOut().message());
            return jsonPage;
        }

        // With 32 or more entries an append is refused, while cancel is still allowed at any
        // count. The cap is checked before the menu code is validated.
        if (svr.dataOut().size() >= 32 && "append".equals(mode)) {
            jsonPage.setResultMessage(false, "收藏的常用菜单总数不能超过32个!");
            return jsonPage;
        }

        if (Utils.isEmpty(menuCode)) {
            return jsonPage.setResultMessage(false, "菜单代码不允许为空");
        }
        // Drops any query string, so "FrmA?x=1" becomes "FrmA".
        menuCode = menuCode.split("\\?")[0];

        ServiceSign collectSvr = AdminServices.TAppUserMenu.collectMenu.callRemote(new CenterToken(this),
                DataRow.of("Mode", mode, "MenuCode_", menuCode));
        if (collectSvr.isFail()) {
            jsonPage.setResultMessage(false, collectSvr.dataOut().message());
        } else {
            String menuName = MenuList.getName(menuCode);
            // For a menu named Sales and mode append the text reads 【Sales】已收藏成功. The icon and
            // link returned below point to the opposite action, so the client's button toggles.
            jsonPage.setResultMessage(true, String.format("【%s】已%s", menuName, "append".equals(mode) ? "收藏成功" : "取消收藏"));
            if ("append".equals(mode)) {
                jsonPage.put("icon", ImageConfig.icon_Collect_Checked());
                jsonPage.put("url", String.format("javascript:collectMenu('%s', 'cancel')", menuCode));
            } else {
                jsonPage.put("icon", ImageConfig.icon_Collect());
                jsonPage.put("url", String.format("javascript:collectMenu('%s', 'append')", menuCode));
            }
        }

        return jsonPage;
    }

    /**
     * Follows the same flow as collectMenu but has no preload and no cap. The returned toggle
     * links still call collectMenu(...) on the client.
     */
    public IPage collectHomeMenu() {
        JsonPage jsonPage = new JsonPage(this);
        String mode = getRequest().getParameter("mode");
        String menuCode = getRequest().getParameter("menuCode");

        if (Utils.isEmpty(menuCode)) {
            return jsonPage.setResultMessage(false, "菜单代码不允许为空");
        }
        menuCode = menuCode.split("\\?")[0];
        ServiceSign svr = AdminServices.TAppUserMenu.collectHomeMenu.callRemote(new CenterToken(this),
                DataRow.of("Mode", mode, "MenuCode_", menuCode));
        if (svr.isFail()) {
            jsonPage.setResultMessage(false, svr.dataOut().message());
        } else {
            String menuName = MenuList.getName(menuCode);
            jsonPage.setResultMessage(true, String.format("【%s】已%s", menuName, "append".equals(mode) ? "设置首页菜单" : "取消首页菜单"));
            if ("append".equals(mode)) {
                jsonPage.put("icon", ImageConfig.icon_Collect_Checked());
                jsonPage.put("url", String.format("javascript:collectMenu('%s', 'cancel')", menuCode));
            } else {
                jsonPage.put("icon", ImageConfig.icon_Collect());
                jsonPage.put("url", String.format("javascript:collectMenu('%s', 'append')", menuCode));
            }
        }
        return jsonPage;
    }

    /**
     * An empty code is only logged and returns null with no redirect. Otherwise it sends a one-row
     * dataset, buffers the outcome and redirects to execute.
     */
    public IPage delete() {
        String menuCode = getRequest().getParameter("menuCode");
        if (Utils.isEmpty(menuCode)) {
            log.info("{} 菜单代码不允许为空", menuCode);
            return null;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmUserMenu.class.getSimpleName())) {
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("menu_code_", menuCode);
            ServiceSign svr = AdminServices.TAppUserMenu.delete.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "移除成功！");
            }
            return new RedirectPage(this, TFrmUserMenu.class.getSimpleName());
        }
    }

    /**
     * Restores the default menus for the current user and reports the outcome through the shared
     * buffer and a redirect.
     */
    public IPage resetMenu() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmUserMenu.class.getSimpleName())) {
            ServiceSign svr = AdminServices.TAppUserMenu.resetMenu.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", getUserCode()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "恢复默认成功！");
            }
            return new RedirectPage(this, TFrmUserMenu.class.getSimpleName());
        }
    }

    /**
     * Hands dispatch of the requested function id to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
