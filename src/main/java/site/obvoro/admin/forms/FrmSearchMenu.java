/*
 * Searches system menus by text and lists the matches with links to run, order or favourite them.
 * A non-empty query is logged remotely and then sent, as the form's current row, to the menu
 * search service. A four-digit numeric query that finds exactly one menu with status 0 or 1
 * redirects straight to it. collectMenu toggles a favourite through another remote call, stores a
 * result message in the same per-user buffer and redirects back here. execute shows that message
 * once and then clears it. MenuStatus decides what each row offers.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Still registered as a web form in the daily-operations group for holders of the users
 * permission, despite being deprecated.
 */
@Webform(module = "it", name = "搜索系统菜单", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Deprecated
public class FrmSearchMenu extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("搜索系统菜单");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("搜索系统菜单，点击执行或者菜单名称可进入相应菜单页面");

        // Uses the same buffer key as collectMenu, which is how a favourite result message reaches
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchMenu")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSearchMenu");
            AbstractField fdSearch = new StringField(search, "搜索菜单", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Trimmed so surrounding spaces are neither logged nor able to block the four-digit
            // shortcut; " 1203 " becomes "1203".
            String searchText = fdSearch.getString("SearchText_").trim();
            // 记录查询词
            if (!Utils.isEmpty(searchText)) {
                // The word is recorded before the search and the result of this call is not
                // checked, so it is logged even when the search later fails.
                AdminServices.SvrUserQueryWord.append.callRemote(
                        new CenterToken(this), DataRow.of("query_word_", searchText));
            }

            ServiceSign svr = AdminServices.SvrSearchMenu.search.callRemote(
                    new CenterToken(this), search.current());
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            // 输入4位数字编号且仅找到一个可用菜单时直接跳转
            if (searchText.length() == 4 && Utils.isNumeric(searchText) && dataOut.size() == 1
                    && (dataOut.getInt("MenuStatus") == 0 || dataOut.getInt("MenuStatus") == 1)) {
                // Code_ is used as the redirect target, the same value the grid uses for its
                // links.
                return new RedirectPage(this, dataOut.getString("Code_"));
            }

            // The lambdas below read dataOut's current record instead of taking one as a
            // parameter, so each card shows its own menu only if the chunk moves dataOut along as
            // it renders.
            if (getClient().isPhone()) {
                //手机端处理方案
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                //根据需要，开启非严格模式
                chunk.strict(false);
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                //区块一：菜单编号
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // Number and name are both printed into the first slot as HTML; the second slot
                // renders an empty string.
                block1.slot0(style5.getCustomString("", "FormNo_", () -> String.format("<label style=\"color: #999999\">编号：</label>" +
                                "<span id=\"menu_no_\" style=\"margin-right: 1rem\">%s</span>" +
                                "<span>%s</span>",
                        dataOut.getString("FormNo_"),
                        dataOut.getString("Name_"))));
                block1.slot1(style5.getCustomString("", "menu_name_", () -> ""));
                // The mode becomes cancel when IsCollect is true and append otherwise, with no
                // MenuStatus check, and the icon is always the plain collect image.
                block1.slot2(style5.getCustomString("", "opera", () -> {
                    UrlRecord url = UrlRecord.builder("FrmSearchMenu.collectMenu")
                            .put("menuCode", dataOut.getString("Code_"))
                            .put("menuName", dataOut.getString("Name_"))
                            .put("mode", dataOut.getBoolean("IsCollect") ? "cancel" : "append")
                            .build();
                    return String.format("<img src=\"%s\" onclick=\"javascript: location.href='%s';\" />", ImageConfig.collect(), url.getUrl());
                }));
                //区块二：icon和说明
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // An empty menu_icon_ falls back to the default icon; otherwise the stored name is
                // resolved to a common-file URL.
                block2.slot0(style5.getCustomString("", "menu_icon_", () -> {
                    String menuIcon = ObvoroOss.getCommonFile(dataOut.getString("menu_icon_"));
                    if (Utils.isEmpty(dataOut.getString("menu_icon_")))
                        menuIcon = ImageConfig.menuicon_default();

                    return String.format("<span class=\"menuName\"><img src=\"%s\" class=\"menuIcon\" /><span>%s</span></span>",
                            menuIcon, dataOut.getString("Remark_"));
                }));

            } else {
                // 桌面端
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, "菜单编号", "FormNo_", 4);
                StringField col1 = new StringField(grid, "菜单名称", "Name_", 12);
                // The name becomes a new-tab link to Code_ only for status 0 or 1; any other
                // status prints the name as plain text.
                col1.setShortName("").createText((record1, html) -> {
                    String url = record1.getString("Code_");
                    if (record1.getInt("MenuStatus") == 0 || record1.getInt("MenuStatus") == 1) {
                        html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                url, record1.getString("Name_"));
                    } else {
                        html.print(record1.getString("Name_"));
                    }
                });
                new StringField(grid, "权限代码", "ProcCode_", 6);
                new StringField(grid, "父级菜单", "Parent_", 4);
                // 菜单状态 0：可使用 1：已订购  2：未订购 3：不可用
                RadioField col3 = new RadioField(grid, "菜单状态", "MenuStatus",4);
                col3.add("可使用","已订购","未订购","不可用","不可用");

                StringField col4 = new StringField(grid, "是否收藏", "IsCollect",4);
                // The mode parameter is added after build and only on branches that output a link,
                // which needs status 0 or 1; a collected menu gets cancel and the lit icon, an
                // uncollected one gets append and the plain icon, and any other status shows only
                // the text.
                col4.createText((record1, html) -> {
                    UrlRecord url = UrlRecord.builder("FrmSearchMenu.collectMenu")
                            .put("menuCode", record1.getString("Code_"))
                            .put("menuName", record1.getString("Name_"))
                            .build();

                    if (record1.getBoolean("IsCollect")) {
                        if (record1.getInt("MenuStatus") == 0 || record1.getInt("MenuStatus") == 1) {
                            url.putParam("mode", "cancel");
                            html.println("已收藏<a href=\"%s\"><img src='%s' style='width: 1.35rem;'/></a>",
                                    url.getUrl(),
                                    ImageConfig.collect_light());
                        } else {
                            html.println("已收藏");
                        }
                    } else {
                        if (record1.getInt("MenuStatus") == 0 || record1.getInt("MenuStatus") == 1) {
                            url.putParam("mode", "append");
                            html.println("未收藏<a href=\"%s\"><img src='%s' style='width: 1.35rem;'/></a>",
                                    url.getUrl(),
                                    ImageConfig.collect());
                        } else {
                            html.println("未收藏");
                        }
                    }
                });

                StringField col5 = new StringField(grid, "备注", "Remark_", 8);
                // Statuses 0 to 2 show the menu's own remark, 3 shows a not-allowed-for-this-role
                // notice, and any other value, such as 4, falls to a contact-the-administrator
                // notice.
                col5.createText((record1, html) -> {
                    int menuStatus = record1.getInt("MenuStatus");
                    String remark = record1.getString("Remark_");
                    switch (menuStatus) {
                        case 0:
                        case 1:
                        case 2:
                            html.print(remark);
                            break;
                        case 3:
                            html.print("当前角色不可以使用该菜单");
                            break;
                        default:
                            html.print("无权限使用联系管理员开通权限");
                            break;
                    }

                });

                OperaField opera = new OperaField(grid);
                // Status 2 gets an order link to TFrmOrderMenu.orderMenu carrying code_, but only
                // for a super user; 0 and 1 get an execute link to Code_; every other status gets
                // an empty cell.
                opera.setShortName("").createText(((record1, html) -> {
                    int menuStatus = record1.getInt("MenuStatus");
                    switch (menuStatus) {
                        case 2:     //未订购
                            if (isSuperUser()) {
                                String url = new UrlRecord().setSite("TFrmOrderMenu.orderMenu").putParam("code_", record1.getString("Code_")).getUrl();
                                html.print("<a href=\"%s\" target=\"_blank\">订购</a>", url);
                            }
                            break;
                        case 0:     //可使用
                        case 1:     //已订购
                            html.print("<a href=\"%s\" target=\"_blank\">执行</a>", record1.getString("Code_"));
                            break;
                        default:    //不可用 无权限
                            html.print("");
                            break;
                    }
                }));
            }
            // A message left by collectMenu is shown once and then blanked in the buffer, so a
            // later visit does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*
     * collect menu 收藏菜单
     */
    public IPage collectMenu() {
        // Only Mode and MenuCode_ go to the service, and menuName is used just for the message.
        // Any mode other than "append" is reported as a cancel, so mode=cancel for menu X yields
        // 【X】已取消收藏. A failure stores the service message instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchMenu")) {
            String mode = getRequest().getParameter("mode");
            String menuCode = getRequest().getParameter("menuCode");
            String menuName = getRequest().getParameter("menuName");

            ServiceSign svr = AdminServices.TAppUserMenu.collectMenu.callRemote(
                    new CenterToken(this), DataRow.of(
                            "Mode", mode,
                            "MenuCode_", menuCode));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("【%s】已%s", menuName, "append".equals(mode) ? "收藏成功" : "取消收藏"));
            }
        }
        // Returns to the search page, where execute picks up the stored message.
        return new RedirectPage(this, "FrmSearchMenu?submit=true");
    }

    /**
     * Function ids are passed unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
