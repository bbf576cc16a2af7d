/*
 * Renders a searchable set of preferred-menu modules from SvrSysMenuConsole.searchAllMC, filtered
 * by search text and by the company's industry code, each shown as an icon with a link. Special
 * rules apply to the GPS module, to phone-only modules for company number 220701, and to the
 * watermark camera. clearModule and clearModuleAll call the user-menu service, store the outcome
 * in a per-user MemoryBuffer under "msg", and redirect to execute, which shows that message once
 * and blanks it. All three methods open the buffer with the same key, which is how the message
 * travels across the redirect.
 */
package site.obvoro.admin.system.forms;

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
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetMenu;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "首选菜单搜索", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmMCMenus extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMCMenus.css");
        jspPage.addScriptFile("js/FrmWatermarkCamera.js");


        // Phones also load the full-content stylesheet.
        if (getClient().isPhone()) {
            jspPage.addCssFile("css/full/fullContent.css");
        }
        UIToolbar toolbar = jspPage.getToolBar();
        // 使用说明
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("选择您要使用的首选菜单");

        // This key must match the one in clearModule and clearModuleAll, or their messages would
        // never reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMCMeuns")) {

            UISheetMenu section = new UISheetMenu(toolbar);
            section.setIconAndCaption("", "移除");
            section.addMenu().setName("一键清空并恢复默认值").setSite("FrmMCMenus.clearModuleAll");

            String searchText = getRequest().getParameter("SearchText_");
            // 搜索首选菜单框
            UIForm form = new UIForm(jspPage.getContent());
            form.setCssClass("formSearch");
            form.setId("searchMc");
            // The form posts back here with submit=true, and the input is refilled with the text
            // just searched.
            form.setAction("FrmMCMenus?submit=true");
            new UIDiv(form).setText("搜索首选菜单");
            UIDiv searchBox = new UIDiv(form);
            searchBox.setCssClass("searchBox");
            UIInput input = new UIInput(searchBox);
            input.setValue(searchText);
            input.setName("SearchText_");
            input.setPlaceholder("请输入首选菜单名称或编号");
            new UIButton(searchBox).setText("查询");

            // 调用BP服务
            DataRow headIn = new DataRow();
            headIn.setValue("SearchText_", searchText);
            // The industry code of the current company limits the result to modules for that
            // industry.
            headIn.setValue("IndustryCode_", OurInfoList.getIndustryCode(getCorpNo()));// 按行业过滤
            ServiceSign svr = AdminServices.SvrSysMenuConsole.searchAllMC.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                DataSet ds = svr.dataOut();
                // An empty result counts as an error only when search text was given; with no
                // text, the page still renders an empty module list.
                if (ds.eof() && !Utils.isEmpty(searchText)) {
                    jspPage.setMessage("您要查找的首选菜单不存在，请重新输入！");
                    return jspPage;
                }
                // 已添加的首选菜单模块
                UIDiv addedBox = new UIDiv(jspPage.getContent()).setCssClass("addedBox mcBox");
                new UISpan(addedBox).setText("功能模块");
                UIUl addedList = new UIUl(addedBox);
                addedList.setCssClass("addedList");
                // The banList holds module codes that, for company 220701 on a non-phone client,
                // stay visible but open a "phone only" message instead of navigating.
                List<String> banList = List.of(new String[] { //
                        "FrmWagonHome",//首页
                        "FrmCarGrab",//抢单
                        "FrmWagonAccountBook",//记账本
                        "FrmWagonRepair",//车辆维修
                        "FrmMyEvaluate",//订单评价
                        "FrmMyWallet",//我的钱包
                        "FrmWatermarkCamera",//打水印
                        "FrmDriverReceive",// 司机接单
                        "FrmNetworkCargoManage",// 发货超市
                        "FrmWebShippingMC"// 转运中心
                });
                ds.first();
                for (Iterator<DataRow> it = ds.iterator(); it.hasNext();) {
                    DataRow row = it.next();
                    // 排除GPS体验版
                    if ("FrmCarGpsMC".equals(row.getString("MenuCode_")) && !getClient().isGPS()) {
                        continue;
                    }
                    // 每个模块包在li里
                    UILi li = addedList.addItem();
                    // A row with an empty Image_ falls back to the default icon
                    // "menu/MCDefault.png", and either path is resolved through
                    // ObvoroOss.getCommonFile.
                    new UIImage(li).setSrc(ObvoroOss.getCommonFile(Utils.isEmpty(row.getString("Image_")) //
                            ? "menu/MCDefault.png"
                            : row.getString("Image_")));
                    new UISpan(li).setText(row.getString("Name_"));

                    // 220701非手机端不可打开以下功能
                    if ("220701".equals(getCorpNo()) && !jspPage.isPhone() && banList.contains(row.getString("MenuCode_"))) {
                        new UIUrl(li).setHref("javascript:;")
                                .setCssProperty("onclick", String.format("showMsg(\"%s\")", "此功能需在手机端打开"));
                        continue;
                    }
                    // 220701拍照水印
                    if ("220701".equals(getCorpNo()) && "FrmWatermarkCamera".equals(row.getString("MenuCode_"))) {
                        if (jspPage.isPhone()) {// 手机端才能打开拍照
                            new UIUrl(li).setHref("javascript:;").setCssProperty("onclick", "getWaterMarkCamera();");
                            continue;
                        }
                    }
                    // 打开链接
                    if ("FrmCarGpsMC".equals(row.getString("MenuCode_"))) {// 打开gps司机
                        new UIUrl(li).setHref("javascript:;").setOnclick("toDriverGPS(\"FrmMCMenus\");").setTarget("");
                    } else {
                        new UIUrl(li).setHref(row.getString("MenuCode_")).setSite(row.getString("MenuCode_")).setTarget("_blank");
                    }
                }
            }
            // Shows a message left by clearModule or clearModuleAll once, then blanks it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 移除行
    public IPage clearModule() {
        // Removes the single module named by the menuCode parameter and stores either the service
        // error or the success text for execute to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMCMeuns")) {
            String menuCode = getRequest().getParameter("menuCode");
            ServiceSign svr = AdminServices.SvrUserMenuConsole.clearUserModule.callRemote(new CenterToken(this),
                    DataRow.of("MenuCode_", menuCode));
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : "移除成功！");
            return new RedirectPage(this, "FrmMCMenus");
        }
    }

    // 一键移除
    public IPage clearModuleAll() {
        // Clears all of the user's modules with no parameters; the toolbar entry labels this as
        // clearing and restoring the defaults.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMCMeuns")) {
            ServiceSign svr = AdminServices.SvrUserMenuConsole.clearUserModuleAll.callRemote(new CenterToken(this));
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : "移除成功！");
            return new RedirectPage(this, "FrmMCMenus");
        }
    }
    
    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


}
