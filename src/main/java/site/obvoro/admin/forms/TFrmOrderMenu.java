/*
 * Renders a menu app store: lists menus from a remote admin service, grouped by module, and lets
 * users order or cancel them. execute first loads the module list through getUsedModules and then
 * the menu list. It gives each menu row a detail URL and an icon, and builds a tab bar plus grids:
 * one combined grid on phones, or one grid per module on desktop. batchOperaMenu, orderMenu and
 * unOrderMenu call the order or unorder service and then redirect, passing a result message
 * through a per-user MemoryBuffer. execute or menuDetails shows that message once and then clears
 * it. menuDetails shows a single menu and, for super users, a button that leads to orderMenu or
 * unOrderMenu.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.MenuUtils;

@LastModified(name = "张三", date = "2024-04-17")
@Webform(module = "it", name = "菜单应用商店", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmOrderMenu extends CustomForm {
  /**
   * Used only by getUsedModules, to record a failed module lookup.
   */
  private static final Logger log = LoggerFactory.getLogger(TFrmOrderMenu.class);

  @Override
  public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
    UICustomPage page = new UICustomPage(this);
    page.addCssFile("css/TFrmOrderMenu.css");
    page.addScriptFile("js/TFrmOrderMenu.js");
    if (!getClient().isPhone()) {
      page.addCssFile("css/TFrmOrderMenu_pc.css");
    }
    page.addScriptCode((html) -> html.print("initScrollExecute();"));

    UIToolbar toolbar = page.getToolBar(this);
    UISheetHelp section1 = new UISheetHelp(toolbar);
    section1.addLine("应用开通");
    // 菜单执行(分模组)

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrderMenu")) {
      UIDiv content = new UIDiv(page.getContent());
      content.setId("menuExecute");
      // Keys come in insertion order with the "" (all) entry first, so that tab always leads the
      // tab bar.
      Map<String, ModuleRecord> usedModules = this.getUsedModules();
      // Only phones filter the service call by module; a missing parameter becomes "". Desktop
      // always requests every module and splits the rows locally by module_.
      String module = getClient().isPhone() ? Optional.ofNullable(page.getRequest().getParameter("module_")).orElse("") : "";
      ServiceSign svr = AdminServices.TAppOrderMenu.getMenuList.callRemote(new CenterToken(this), DataRow.of("module_", module));
      // Returning early here leaves any pending buffer message unread until a later successful
      // render.
      if (svr.isFail()) {
        page.setMessage(svr.dataOut().message());
        return page;
      }

      DataSet dataOut = svr.dataOut();

      // peek changes the rows of dataOut itself, so the phone grid built from dataOut also gets
      // optionUrl and ossIcon. groupingBy then copies the rows into one DataSet per module_; rows
      // with module_ a, b, a give {a: 2 rows, b: 1 row}.
      Map<String, DataSet> map = dataOut.records().stream().peek(row -> {
        UrlRecord url = new UrlRecord();
        url.setSite("TFrmOrderMenu.menuDetails");
        url.putParam("code_", row.getString("menu_code_"))
            .putParam("module_", module);
        row.setValue("optionUrl", url.getUrl());
        // Icon order: the group icon, then the default if that is empty. For the dedicated-icon
        // type, the menu's own OSS file overrides both, falling back to the star default when
        // menu_icon_ is empty.
        String groupIcon = MenuUtils.getGroupIcon(row.getString("menu_group_"));
        if (Utils.isEmpty(groupIcon)) {
          groupIcon = ImageConfig.icon_MenuDefault();
        }
        if (row.getEnum("menu_icon_type_", MenuInfoEntity.MenuIconTypeEnum.class) == MenuInfoEntity.MenuIconTypeEnum.使用专用图标) {
          String menuIcon = row.getString("menu_icon_");
          groupIcon = Utils.isEmpty(menuIcon) ? ImageConfig.star_menu_default() : ObvoroOss.getCommonFile(menuIcon);
        }
        row.setValue("ossIcon", groupIcon);
      }).collect(Collectors.groupingBy(
          row -> row.getString("module_"),
          DataSet.toDataSet(DataRow::copyValues)));

      UIDiv tabBar = new UIDiv(content).setCssClass("menuExecute tabBar");
      new UIDiv(tabBar).setText("模组列表").setCssClass("tabBarTitle");
      for (String code : usedModules.keySet()) {
        ModuleRecord record = usedModules.get(code);
        String name = record.moduleName();
        String icon = record.icon();
        int total = record.total();
        // Modules the service reports with zero menus get no tab. The "" entry has total 1, so it
        // always passes this check.
        if (total == 0) {
          continue;
        }
        if (Utils.isEmpty(icon)) {
          icon = ImageConfig.icon_MenuDefault();
        }

        // Each phone tab reloads the page with its module_. The tab equal to the current filter is
        // marked checked, so with module "" the all tab is highlighted.
        if (getClient().isPhone()) {
          UIUrl tab = new UIUrl(tabBar).setHref(String.format("TFrmOrderMenu?module_=%s", code));
          new UIImage(tab).setSrc(icon);
          new UISpan(tab).setText(name);
          tab.setCssClass(code.equals(module) ? "checked" : "");
        } else {
          // Desktop skips the "" entry. The other tabs move the tab bar into the toolbar as a
          // section and link to scrollModule, which targets the title div whose id is the module
          // code.
          if (Utils.isNotEmpty(code)) {
            tabBar.setOwner(page.getToolBar()).setRootLabel("section");
            UIUrl moduleDiv = new UIUrl(tabBar).setHref(String.format("javascript:scrollModule(\"%s\");", code));
            new UIImage(moduleDiv).setSrc(icon);
            new UISpan(moduleDiv).setText(name);
          }
        }
      }

      // 表单
      var actionForm = new UIForm(content);
      actionForm.setId("form2");
      actionForm.setAction("TFrmOrderMenu.batchOperaMenu");
      // Rendering continues after the placeholder, so an empty phone grid is still created below.
      if (dataOut.eof()) {
        new UINoData(actionForm);
      }

      if (getClient().isPhone()) {
        DataGrid grid = page.createGrid(actionForm, dataOut);
        // Non-strict mode lets the execute_grid template render even when fields it names are
        // absent.
        SsrBlock template = new SsrBlock(this.getClass(), "execute_grid");
        template.strict(false);
        grid.setBlock(template);
      } else {
        // Grids follow usedModules order. Rows whose module_ is not a key there are never shown,
        // and a module is skipped when it has no grouped rows, whatever its reported total.
        for (String key : usedModules.keySet()) {
          ModuleRecord record = usedModules.get(key);
          String name = record.moduleName();
          if (Utils.isNotEmpty(key)) {
            DataSet menuDataOut = map.get(key);
            if (menuDataOut != null && !menuDataOut.eof()) {
              UIDiv moduleTitle = new UIDiv(actionForm).setText(name).setCssClass("moduleTitle");
              // This id is what the desktop tab links scroll to.
              moduleTitle.setId(key);

              DataGrid grid = page.createGrid(actionForm, menuDataOut);
              SsrBlock template = new SsrBlock(this.getClass(), "execute_grid");
              template.strict(false);
              grid.setBlock(template);
            }
          }
        }
      }
      // Show-once message: it is cleared right after being put on the page, so a reload does not
      // repeat it.
      String msg = page.getValue(buff, "msg");
      if (!"".equals(msg)) {
        page.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return page;
  }

  public IPage batchOperaMenu() {
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrderMenu")) {
      // Checked rows post their menu codes as checkBoxName. With none checked, no service is
      // called and only a prompt message is stored.
      String[] items = getRequest().getParameterValues("checkBoxName");
      if (items == null) {
        buff.setValue("msg", "请先勾选再执行此操作！");
        return new RedirectPage(this, "TFrmOrderMenu");
      }
      // "1" means order; any other value, including a missing one, cancels.
      String opera = getRequest().getParameter("opera");
      // Each code calls the service separately. A failure message is not overwritten by a later
      // success, so after the redirect the last failure is shown, or the success text if none failed.
      boolean failed = false;
      for (String code : items) {
        DataRow headIn = new DataRow();
        ServiceSign sign = null;
        // Order calls carry the corp and user codes; unorder calls carry only Code_.
        if ("1".equals(opera)) {
          sign = AdminServices.TAppOrderMenu.order;
          headIn.setValue("CorpNo_", this.getCorpNo());
          headIn.setValue("UserCode_", getUserCode());
        } else {
          sign = AdminServices.TAppOrderMenu.unorder;
        }
        headIn.setValue("Code_", code);

        ServiceSign svr = sign.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
          failed = true;
          buff.setValue("msg", svr.dataOut().message());
        } else if (!failed) {
          buff.setValue("msg", "1".equals(opera) ? "开通成功" : "取消成功！");
        }
      }
    }
    // Redirects to execute, which reads and clears the stored message.
    return new RedirectPage(this, "TFrmOrderMenu");
  }

  // 开通菜单应用
  public IPage orderMenu() {
    // Writes under the details key, because the redirect goes to menuDetails, which reads that
    // key.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrderMenu.menuDetails")) {
      String code = this.getRequest().getParameter("code_");
      String module = this.getRequest().getParameter("module_");
      DataRow headIn = new DataRow();
      headIn.setValue("CorpNo_", this.getCorpNo());
      headIn.setValue("UserCode_", getUserCode());
      headIn.setValue("Code_", code);
      var svr = AdminServices.TAppOrderMenu.order.callRemote(new CenterToken(this), headIn);
      // On success a fixed text is stored, otherwise the service's own error message.
      buff.setValue("msg", svr.isOk() ? "开通成功" : svr.dataOut().message());
      var redirectUrl = new UrlRecord()
          .setSite("TFrmOrderMenu.menuDetails")
          .putParam("code_", code);
      // module_ is carried only when non-empty, so the details page back link returns to the same
      // phone tab.
      if (!Utils.isEmpty(module)) {
        redirectUrl.putParam("module_", module);
      }

      return new RedirectPage(this, redirectUrl.getUrl());
    }
  }

  // 取消开通菜单应用
  public IPage unOrderMenu() {
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrderMenu.menuDetails")) {
      var code = this.getRequest().getParameter("code_");
      String module = this.getRequest().getParameter("module_");
      // Unlike orderMenu, only the menu code is sent.
      ServiceSign svr = AdminServices.TAppOrderMenu.unorder.callRemote(new CenterToken(this), DataRow.of("Code_", code));
      buff.setValue("msg", svr.isOk() ? "关闭成功" : svr.dataOut().message());
      var redirectUrl = new UrlRecord()
          .setSite("TFrmOrderMenu.menuDetails")
          .putParam("code_", code);
      if (!Utils.isEmpty(module)) {
        redirectUrl.putParam("module_", module);
      }
      return new RedirectPage(this, redirectUrl.getUrl());
    }
  }

  // 模组列表
  private Map<String, ModuleRecord> getUsedModules() throws WorkingException, ServiceExecuteException {
    // A LinkedHashMap keeps the all entry ("" key, total 1) first and the service's modules in
    // returned order. A repeated module code overwrites the earlier value but keeps its first
    // position.
    Map<String, ModuleRecord> items = new LinkedHashMap<>();
    items.put("", new ModuleRecord("全部", 1, ""));
    ServiceSign svr = AdminServices.TAppOrderMenu.getModules.callRemote(new CenterToken(this));
    // On failure the warning is only logged, and the page renders with just the all entry.
    if (svr.isFail()) {
      log.warn(svr.dataOut().message());
      return items;
    }
    DataSet dataSet = svr.dataOut();
    while (dataSet.fetch()) {
      String name = dataSet.getString("module_name_");
      String code = dataSet.getString("module_code_");
      // An empty module_icon_ is replaced with the default icon instead of the OSS path.
      String icon = ObvoroOss.getCommonFile(dataSet.getString("module_icon_"));
      if (Utils.isEmpty(dataSet.getString("module_icon_"))) {
        icon = ImageConfig.icon_MenuDefault();
      }
      int total = dataSet.getInt("menu_total_");
      int orderTotal = dataSet.getInt("order_menu_total_");

      // Appends the ordered count, e.g. name X with 3 ordered menus becomes X(3); zero leaves the
      // name unchanged.
      if (orderTotal > 0) {
        name = String.format("%s(%s)", name, orderTotal);
      }

      items.put(code, new ModuleRecord(name, total, icon));
    }
    return items;
  }

  /**
   * total is the module's menu count, used to hide empty tabs; icon is already resolved to a URL
   * or the default.
   */
  private record ModuleRecord(String moduleName, int total, String icon) {
  }

  // 菜单详情
  public IPage menuDetails() throws WorkingException, ServiceExecuteException {
    UICustomPage page = new UICustomPage(this);
    page.addCssFile("css/TFrmOrderMenu.css");
    page.addScriptFile("js/TFrmOrderMenu.js");
    if (!getClient().isPhone()) {
      page.addCssFile("css/TFrmOrderMenu_pc.css");
    }
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrderMenu.menuDetails");) {
      UIHeader header = page.getHeader();
      var code = this.getRequest().getParameter("code_");
      String module = this.getRequest().getParameter("module_");
      // The back link to execute carries code_, and module_ only when it is non-empty.
      var backUrl = new UrlRecord()
          .setSite("TFrmOrderMenu")
          .putParam("code_", code);
      if (!Utils.isEmpty(module)) {
        backUrl.putParam("module_", module);
      }
      header.addLeftMenu(backUrl.getUrl(), "应用商店");


      // The header link is added before this check, but the exception aborts the page whenever
      // code_ is missing or empty.
      if (Utils.isEmpty(code)) {
        throw new WorkingException("菜单 code 不允许为空");
      }
      // Reuses the list service filtered by code_; all fields below are read from dataOut's
      // current record.
      ServiceSign svr = AdminServices.TAppOrderMenu.getMenuList.callRemote(new CenterToken(this), DataRow.of("code_", code));
      if (svr.isFail()) {
        page.setMessage(svr.dataOut().message());
        return page;
      }

      DataSet dataOut = svr.dataOut();

      UIDiv detailsContent = new UIDiv(page.getContent());

      detailsContent.setId("menuDetails");
      UIDiv menuHead = new UIDiv(detailsContent).setCssClass("menuHead");
      UIDiv imgDiv = new UIDiv(menuHead);
      // Same icon precedence as the rows built in execute.
      String icon = MenuUtils.getGroupIcon(dataOut.getString("menu_group_"));
      if (Utils.isEmpty(icon)) {
        icon = ImageConfig.icon_MenuDefault();
      }
      if (dataOut.getEnum("menu_icon_type_", MenuInfoEntity.MenuIconTypeEnum.class) == MenuInfoEntity.MenuIconTypeEnum.使用专用图标) {
        String menuIcon = dataOut.getString("menu_icon_");
        icon = Utils.isEmpty(menuIcon) ? ImageConfig.star_menu_default() : ObvoroOss.getCommonFile(menuIcon);
      }
      new UIImage(imgDiv).setSrc(icon);

      UIDiv menuText = new UIDiv(menuHead);
      new UISpan(menuText).setText(dataOut.getString("menu_name_"));
      new UISpan(menuText).setText(String.format("价格(藤币/月)：%s", dataOut.getString("menu_price_"))).setCssClass("price");

      UIDiv menuOrder = new UIDiv(detailsContent).setCssClass("menuIntroduce orderStatus");
      new UIDiv(menuOrder).setText("开通状态").setCssClass("introTitle");

      String orderText = dataOut.getBoolean("menu_is_order_") ? "已开通" : "未开通";
      new UIDiv(menuOrder).setText(orderText).setCssClass(dataOut.getBoolean("menu_is_order_") ? "isOrder" : "");

      UIDiv menuIntroduce = new UIDiv(detailsContent).setCssClass("menuIntroduce introduce");
      new UIDiv(menuIntroduce).setText("菜单介绍").setCssClass("introTitle");
      new UIDiv(menuIntroduce).setText(Utils.isEmpty(dataOut.getString("menu_remark_")) ?
          "暂无菜单描述" : dataOut.getString("menu_remark_"));

      // Only super users get a button. It targets orderMenu for a menu that is not yet ordered and
      // unOrderMenu for one that is.
      if (isSuperUser()) {
        String footerName = "开通";
        var url = new UrlRecord();
        url.setSite("TFrmOrderMenu.orderMenu");
        url.putParam("code_", code).putParam("module_", module);
        if (dataOut.getBoolean("menu_is_order_")) {
          footerName = "关闭";
          url.setSite("TFrmOrderMenu.unOrderMenu");
        }
        // handleConfirm receives the button label, the current order state, the target URL and the
        // menu name.
        String event = String.format("handleConfirm('%s', %s, '%s', '%s')",
            footerName, dataOut.getBoolean("menu_is_order_"), url.getUrl(), dataOut.getString("menu_name_"));
        UIDiv footerBox = new UIDiv(detailsContent).setCssClass("footerBox");
        new UIButton(footerBox).setText(footerName).setOnclick(event);
      }

      // Shows the result stored by orderMenu or unOrderMenu once, then clears it.
      String msg = page.getValue(buff, "msg");
      if (!"".equals(msg)) {
        page.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return page;
  }

  /**
   * Hands every function id to the base class's default dispatch.
   */
  @Override
  public String _call(String funcId) throws Exception {
    return super.callDefault(funcId);
  }
}
