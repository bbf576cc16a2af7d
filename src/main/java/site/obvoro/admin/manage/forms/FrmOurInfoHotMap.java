/*
 * Map page showing where accounts are located, plus the JSON endpoint that supplies its points.
 * execute loads hotmap.js, adds help lines and the usable-account total from OurInfoPosition, and
 * adds a kanban-style header on kanban clients. It then creates a UIHotMap bound to
 * "FrmOurInfoHotMap.getPositionList". getPositionList asks the same OurInfoPosition bean for the
 * point set and returns it as JSON, so the name string passed to the map must match that method.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.Utils;
import cn.cerc.local.amap.AMapInfo;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.OurInfoPosition;
import site.obvoro.common.admin.options.corp.CustomCorpNoShowName;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.amap.UIHotMap;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "帐套地理分布图", group = MenuGroupEnum.其它工具)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmOurInfoHotMap extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/hotmap.js");
        // initDeviceIcon targets the element with id deviceBox, which is created below only for
        // clients that are not phones.
        page.addScriptCode(html -> html.println("initDeviceIcon('deviceBox');"));

        // 自定义工具栏
        UIToolbar toolbar = page.<UIToolbar>getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、滑动鼠标滚轮可放大和缩小地图页面");
        section1.addLine("2、对着地图按住鼠标左键滑动可移动地图");
        // The same bean type is fetched again in getPositionList, so the total shown here and the
        // map points come from one source.
        OurInfoPosition ourInfo = Application.getBean(this, OurInfoPosition.class);

        // 数据汇总
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("数据汇总");
        section2.addLine(String.format("可用帐套数量：%s", ourInfo.getTotal(this)));
        // The class name doubles as the menu code for title lookup and for the device-switch link.
        String menuCode = this.getClass().getSimpleName();
        if (this.getClient().isKanban()) {
            //看板正文背景图片
            new UIImage(page.getContent())
                    .setSrc(ImageConfig.Kanban_Bg())
                    .setCssClass("kanbanBg");
            //帐套简称
            String corpName = CustomCorpNoShowName.getShortName(this);
            //看板正文标题栏
            UIDiv header = new UIDiv(page.getContent()).setCssClass("kanbanHeader");
            UIDiv headerBg = new UIDiv(header);
            //顶部容器背景色
            new UIDiv(headerBg);
            new UIImage(headerBg)
                    .setSrc(ImageConfig.Kanban_Header_Bg());
            //左侧容器
            new UIDiv(headerBg);
            //个人信息、菜单名称
            UIDiv headerContent = new UIDiv(header);
            //左侧容器-标题
            new UIDiv(headerContent)
                    .setText(corpName);
            UIDiv headerTitle = new UIDiv(headerContent);
            // A menu with no short name falls back to its full name as the header title.
            String headTitle = MenuList.getShortName(menuCode);
            if (Utils.isEmpty(headTitle)) {
                headTitle = MenuList.getName(menuCode);
            }
            new UISpan(headerTitle)
                    .setText(headTitle);
            //右侧容器-时间、设备编号、看板图标
            UIDiv headerIcon = new UIDiv(headerContent);
            // This span is created with empty text and only the currentTime class.
            new UISpan(headerIcon)
                    .setText("")
                    .setCssClass("currentTime");
            // 生成设备号
            String deviceId = this.getClient().getId();
            if (!Utils.isEmpty(deviceId)) {
                // Only ids longer than six characters are cut to their last six and upper-cased; a
                // ten-character id ending in "efghij" shows as "EFGHIJ", while shorter ids keep
                // their case.
                if (deviceId.length() > 6) {
                    deviceId = deviceId.substring(deviceId.length() - 6);
                    deviceId = deviceId.toUpperCase();
                }
            }
            new UISpan(headerIcon)
                    .setText(deviceId);
            // Links back to this form with device=pc, so the kanban view offers a switch to the
            // normal view.
            UIA deviceToggle = new UIA(headerIcon);
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite(menuCode);
            urlRecord.putParam("device", "pc");
            deviceToggle.setHref(urlRecord.getUrl());
            // Two images are added: the plain icon and its hover variant.
            new UIImage(deviceToggle)
                    .setSrc(ImageConfig.Kanban_Icon_Pc());
            new UIImage(deviceToggle)
                    .setSrc(ImageConfig.Kanban_Icon_Pc_Hover());
        }
        // The map fetches its points from getPositionList by this function name.
        UIHotMap map = new UIHotMap(page, page.getContent(), "FrmOurInfoHotMap.getPositionList");
        // 设置当前位置
        map.setPosition("108.919244,34.539972");
        // The map gets the same kanban flag that decided whether the header above was drawn.
        map.setKanban(this.getClient().isKanban());
        if (!this.getClient().isPhone()) {
            // 看板按钮
            UIDiv deviceBox = new UIDiv(page.getContent());
            deviceBox.setId("deviceBox");
            // Kanban clients get an empty deviceBox; other non-phone clients get the kanban icon,
            // with its hover image hidden at first.
            if (!this.getClient().isKanban()) {
                new UIImage(deviceBox)
                        .setSrc(ImageConfig.Device_Kanban());
                new UIImage(deviceBox)
                        .setSrc(ImageConfig.Device_Kanban_Hover())
                        .setCssStyle("display: none;");
            }
        }
        return page;
    }

    public IPage getPositionList() {
        JsonPage jspPage = new JsonPage(this);
        OurInfoPosition ourInfo = Application.getBean(this, OurInfoPosition.class);
        try {
            // Any exception from the lookup becomes a false result carrying the exception message;
            // the list is only set when the lookup succeeds.
            Set<AMapInfo> list = ourInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

    /**
     * Dispatches function ids such as "getPositionList" through the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
