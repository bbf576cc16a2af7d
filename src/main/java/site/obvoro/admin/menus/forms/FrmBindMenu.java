/*
 * Web pages that bind customised menus to account sets through the remote SvrMenusSpecial service.
 * execute lists menus filtered by search text and status, and each row links to detail for one
 * menu. detail lists the account sets bound to that menu, with a delete link per row and a footer
 * button leading to select. select lists enabled account sets, ticks the ones already bound and
 * offers an add link on the others, which calls append. append and delete make the remote change,
 * leave a result message in the user's MemoryBuffer for select or detail, and redirect there; that
 * page shows the message once and then clears it.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.security.menu.MenuStatusEnum;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "McMenus", name = "定制菜单管理", group = MenuGroupEnum.日常操作)
@Permission("service.run.view")
@Component
@Scope("prototype")
public class FrmBindMenu extends CustomForm {

    /**
     * Builds the searchable menu list; the search row read from the request is sent as-is to
     * SvrMenusSpecial.search, and the returned DataSet feeds the grid.
     */
    public IPage execute() throws WorkingException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("绑定帐套");
        section1.addLine("针对定制化菜单绑定帐套");

        // The buffer is keyed by user and the simple class name, so the search values and the
        // "msg" entry persist per user between requests; it is closed in the finally block on
        // every exit path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmBindMenu.class.getSimpleName());
        try {
            VuiForm search = new VuiForm(page.getContent());
            search.templateId("FrmBindMenu_execute_search");
            search.dataRow(new DataRow());
            search.buffer(buff);
            search.strict(false);

            // The status choice sends the enum's ordinal as a string, and the empty key stands for
            // all statuses, so the service receives "" when no filter is chosen.
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 行1
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // 行2
            search.addBlock(formStyle.getString("菜单状态", "Status_")
                    .toMap("", "全部")
                    .toMap(String.valueOf(MenuStatusEnum.使用中.ordinal()), MenuStatusEnum.使用中.name())
                    .toMap(String.valueOf(MenuStatusEnum.开发中.ordinal()), MenuStatusEnum.开发中.name())
                    .toMap(String.valueOf(MenuStatusEnum.已停用.ordinal()), MenuStatusEnum.已停用.name()));
            // Config is loaded before readAll, so values from the "submit" request are read onto
            // the fields built above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用接口查询
            ServiceSign svr = AdminServices.SvrMenusSpecial.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure the error is shown on the page and no grid is built.
            if (svr.isFail(page::showError))
                return page;

            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new DoubleField(grid, "编号", "FormNo_", 3).setAlign("center");
            AbstractField col2 = new StringField(grid, "排序", "It_", 2).setAlign("center");
            AbstractField col3 = new StringField(grid, "模组", "ModuleName_", 4).setAlign("center");
            AbstractField col4 = new StringField(grid, "分组", "Group_", 4).setAlign("center");
            AbstractField col5 = new StringField(grid, "菜单", "Name_", 8);
            AbstractField col6 = new RadioField(grid, "状态", "Status_", 3).add(MenuStatusEnum.values()).setAlign("center");
            AbstractField col7 = new StringField(grid, "授权帐套数量", "CorpCount_", 4).setAlign("center");
            AbstractField col8 = new StringField(grid, "备注", "Remark_", 12);
            // Each row links to detail using Code_, a column the grid does not display.
            AbstractField opera = new OperaField(grid).createUrl((record, url) -> {
                url.setSite("FrmBindMenu.detail").putParam("menuCode", record.getString("Code_"));
            });

            // On phones the columns are regrouped into stacked lines; the name and action cells
            // drop their captions to save width.
            if (isPhone()) {
                col5.setShortName("");
                opera.setShortName("");
                grid.addLine().addItem(it, col5, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            // Shows a message left in the buffer and then blanks it, so it appears only once.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Lists the account sets bound to one menu and offers removal of each and a way to add more.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("详情");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("绑定帐套");
        section1.addLine("针对定制化菜单绑定帐套");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBindMenu.detail");
        try {
            // menuCode comes through getValue with this page's own buffer; if it is empty the page
            // stops with a message before any remote call.
            String menuCode = jspPage.getValue(buff, "menuCode");
            if (Utils.isEmpty(menuCode)) {
                jspPage.setMessage("菜单代码不允许为空");
                return jspPage;
            }

            UIFooter footer = jspPage.getFooter();
            // The footer button carries menuCode to select, which needs it to mark existing
            // bindings.
            UrlRecord urlRecord = new UrlRecord().setSite("FrmBindMenu.select").putParam("menuCode", menuCode);
            footer.addButton().setCaption("添加帐套").setUrl(urlRecord.getUrl());

            ServiceSign svr = AdminServices.SvrMenusSpecial.list.callRemote(new CenterToken(this),
                    DataRow.of("MenuCode_", menuCode));
            if (svr.isFail(jspPage::showError))
                return jspPage;

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "菜单", "MenuName_", 6);
            AbstractField col2 = new StringField(grid, "帐套", "CorpNo_", 4);
            AbstractField col3 = new StringField(grid, "名称", "BookName_", 6);
            // Each delete link carries the page's menuCode plus the row's CorpNo_, the two keys
            // delete requires.
            AbstractField opera = new OperaField(grid).setValue("删除").createUrl((record, url) -> {
                url.setSite("FrmBindMenu.delete");
                url.putParam("menuCode", menuCode);
                url.putParam("corpNo", record.getString("CorpNo_"));
            });

            if (isPhone()) {
                col1.setShortName("");
                opera.setShortName("");
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // Messages left by delete under the "FrmBindMenu.detail" buffer key are shown here
            // once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Offers the enabled account sets that can be bound to a menu, marking those already bound.
     */
    public IPage select() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBindMenu.detail", "定制菜单");
        header.setPageTitle("选择帐套");

        // This buffer key matches the one append writes to, so append's result message is shown
        // here after its redirect.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBindMenu.select");
        try {
            String menuCode = jspPage.getValue(buff, "menuCode");
            if (Utils.isEmpty(menuCode)) {
                jspPage.setMessage("菜单代码不允许为空");
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption("当前菜单");
            section1.addLine(MenuList.getName(menuCode));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmBindMenu.select");
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new StringField(search, "载入笔数", "MaxRecord_");
            // A default of 500 for the record limit is set before readAll reads the request into
            // the search row.
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataRow headIn = search.current();
            // Status_ is set after readAll, so the search always asks for enabled account sets
            // whatever the request holds.
            headIn.setValue("Status_", OurInfoEntity.CorpStatus.已启用);
            ServiceSign svr = AdminServices.TAppOurInfo.search.callRemote(new CenterToken(this), headIn);
            if (svr.isFail(jspPage::showError))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            // The current bindings are fetched separately and merged into the account-set list
            // below.
            ServiceSign specialSvr = AdminServices.SvrMenusSpecial.list.callRemote(new CenterToken(this),
                    DataRow.of("MenuCode_", menuCode));
            if (specialSvr.isFail(jspPage::showError))
                return jspPage;
            DataSet specialDataOut = specialSvr.dataOut();
            // For each bound account set, locate moves the cursor of dataOut to the matching
            // CorpNo_ and flags it with Order_ = true; bound sets absent from dataOut are skipped.
            // For example, if corps A and B are bound and the search returned only A, only A is
            // flagged.
            while (specialDataOut.fetch()) {
                if (dataOut.locate("CorpNo_", specialDataOut.getString("CorpNo_"))) {
                    dataOut.setValue("Order_", true);
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "帐套", "CorpNo_", 4);
            AbstractField col2 = new StringField(grid, "名称", "Name_", 6);
            AbstractField col3 = new BooleanField(grid, "设置否", "Order_", 3).setBooleanText("✔", "");
            // Rows already flagged get an empty cell; the others get an "add" link to append with
            // the row's corpNo and the menuCode.
            AbstractField opera = new OperaField(grid).createText((record, html) -> {
                boolean isOrder = record.getBoolean("Order_");
                if (isOrder) {
                    html.println("");
                } else {
                    UrlRecord url = new UrlRecord();
                    url.setName("添加");
                    url.setSite("FrmBindMenu.append");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    url.putParam("menuCode", menuCode);
                    html.println("<a href='%s'>%s</a>", url.getUrl(), url.getName());
                }
            });

            if (isPhone()) {
                col2.setShortName("");
                opera.setShortName("");
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Binds one account set to one menu, then returns to select, whose buffer receives either the
     * service's error text or a success message.
     */
    public IPage append() {
        // Both parameters are checked before the remote call; a missing one is reported through
        // the buffer and the request is redirected without calling the service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBindMenu.select")) {
            String menuCode = getRequest().getParameter("menuCode");
            if (Utils.isEmpty(menuCode)) {
                buff.setValue("msg", "菜单代码不允许为空");
                return new RedirectPage(this, "FrmBindMenu.select");
            }

            String corpNo = getRequest().getParameter("corpNo");
            if (Utils.isEmpty(corpNo)) {
                buff.setValue("msg", "帐套代码不允许为空");
                return new RedirectPage(this, "FrmBindMenu.select");
            }

            ServiceSign svr = AdminServices.SvrMenusSpecial.append.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo, "MenuCode_", menuCode));
            // isFail stores the failure text in "msg"; the success message is written only when
            // the call did not fail.
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "添加成功");
            }

            return new RedirectPage(this, "FrmBindMenu.select");
        }
    }

    /**
     * Removes a binding, reporting the outcome through the detail page's buffer.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBindMenu.detail")) {
            String menuCode = getRequest().getParameter("menuCode");
            if (Utils.isEmpty(menuCode)) {
                buff.setValue("msg", "菜单代码不允许为空");
                return new RedirectPage(this, "FrmBindMenu");
            }

            String corpNo = getRequest().getParameter("corpNo");
            if (Utils.isEmpty(corpNo)) {
                buff.setValue("msg", "帐套代码不允许为空");
                return new RedirectPage(this, "FrmBindMenu");
            }

            // The binding is identified by the pair CorpNo_ and MenuCode_.
            ServiceSign svr = AdminServices.SvrMenusSpecial.delete.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo, "MenuCode_", menuCode));
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "删除成功");
            }

            return new RedirectPage(this, "FrmBindMenu.detail");
        }
    }

    /**
     * Routes the requested function id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
