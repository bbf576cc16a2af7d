/*
 * Module landing page. execute puts the module readme in the toolbar help and lists one link per
 * menu code supplied by loadMenuOrder. By default that list comes from UserModuleMenus for this
 * class's simple name, and subclasses can override loadMenuOrder to add codes or reorder them.
 * Each link's text is looked up through UserModuleMenus.getTitle.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import site.obvoro.common.admin.menus.UIMenuDisplay;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 模组页：显示模组说明，以及依 loadMenuOrder 顺序的菜单入口
 */
public abstract class ModuleForm extends CustomForm {

    public abstract String getModuleReadme();

    /** 菜单顺序：默认为本模组的菜单（见 UserModuleMenus） */
    public void loadMenuOrder(List<String> menus) {
        // Codes are appended in the order getMenuList returns them, which is group first and then
        // class name.
        for (UIMenuDisplay item : Application.getBean(UserModuleMenus.class).getMenuList(this, getClass().getSimpleName()))
            menus.add(item.getCode());
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        new UISheetHelp(page.getToolBar(this)).addLine(getModuleReadme());
        List<String> menus = new ArrayList<>();
        loadMenuOrder(menus);
        UserModuleMenus userMenus = Application.getBean(UserModuleMenus.class);
        UIComponent list = new UIComponent(page.getContent()).setRootLabel("ul").setCssClass("menuList");
        // LinkedHashSet drops repeated codes and keeps the first position, so [A, B, A] renders A
        // and then B.
        for (String code : new LinkedHashSet<>(menus)) {
            UIComponent item = new UIComponent(list).setRootLabel("li");
            new UIUrl(item).setHref(code).setText(userMenus.getTitle(code));
        }
        return page;
    }
}
