/*
 * Maintains the four home-page shortcut menus of one role through the remote SvrRoleMenu service.
 * execute lists the role's current shortcuts, and modify edits one shortcut record chosen by UID_.
 * selectMenu lists candidate menus with checkboxes and posts the checked ones to batchSelect,
 * which submits them only when exactly four are checked. Each step keeps its inputs and pending
 * messages in a per-user MemoryBuffer named after the form or function, so a redirect can hand a
 * message to the next render, which shows it once and clears it. The role code travels from
 * execute to selectMenu in the URL, and from selectMenu to batchSelect as the opera parameter.
 */
package site.obvoro.admin.manage.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("service.data.manage")
@Component
@Scope("prototype")
public class FrmRoleMenu extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("用于设置首页左边操作栏4个快捷菜单");
        setName("首页快捷菜单");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmUserRoles", "行业角色管理");
        header.setPageTitle("首页快捷菜单");
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getName())) {
            // Writing the value back stores the role read for this request in the buffer, where
            // later loads of this form can find it.
            String roleCode = jspPage.getValue(buff, "roleCode");
            buff.setValue("roleCode", roleCode);
            ServiceSign svr = AdminServices.SvrRoleMenu.search.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            // On a failed search the page shows only the service message, with no grid and no
            // change button.
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, svr.dataOut());
            var it = new ItField(grid);

            var col1 = new StringField(grid, "角色代码", "RoleCode_", 4);
            var col3 = new StringField(grid, "菜单名称", "Name_", 4);
            var col2 = new StringField(grid, "菜单代码", "MenuCode_", 4);
            var col4 = new StringField(grid, "菜单编号", "FormNo_", 4);
            // The grid shows name before code because columns are created in this order; the col
            // variable numbers only matter for the phone layout below.
            var col5 = new StringField(grid, "序", "It_", 2);
            var opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> {
                int uid = record.getInt("UID_");
                // Each row links to modify with its own UID_.
                html.print("<a href='FrmRoleMenu.modify?UID_=%s'>内容</a>", uid);
            });
            // The role code is URL-encoded because it goes into a query string; selectMenu reads
            // it as RoleCode_.
            footer.addButton("变更", String.format("FrmRoleMenu.selectMenu?RoleCode_=%s",
                    URLEncoder.encode(roleCode, StandardCharsets.UTF_8)));
            // Only phones get an explicit line layout, pairing two fields per table line after the
            // row number.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, opera).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 点 内容
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmRoleMenu.class.getSimpleName(), "首页快捷菜单");
        header.setPageTitle("修改首页快捷菜单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("修改首页快捷菜单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmRoleMenu.class.getSimpleName() + ".modify")) {
            var form = jspPage.createForm();

            // An empty UID_ stops the page before any remote call is made.
            String uid = jspPage.getValue(buff, "UID_");
            if ("".equals(uid)) {
                jspPage.setMessage("uid 不允许为空");
                return jspPage;
            }

            /* 下载快捷菜单记录 */
            ServiceSign svr = AdminServices.SvrRoleMenu.download.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The downloaded record is bound to the form before readAll, so readAll below lays any
            // posted values over the stored ones.
            form.setRecord(dataOut.current());

            var fdRoleCode = new StringField(form, "角色代码", "RoleCode_");
            // Role code is read-only, so an edit cannot move the shortcut to another role.
            fdRoleCode.setReadonly(true).setRequired(true);
            var fdMenuCode = new StringField(form, "菜单代码", "MenuCode_");
            fdMenuCode.setRequired(true);
            var fdName = new StringField(form, "菜单名称", "Name_");
            fdName.setRequired(true);
            var fdFormNo = new DoubleField(form, "菜单编号", "FormNo_");
            fdFormNo.setRequired(true);
            var fdIt = new DoubleField(form, "序", "It_");
            fdIt.setRequired(true);

            form.readAll();

            // The save button calls submitForm with 'modify' as its second argument, which arrives
            // here as the opera parameter; any other request just renders the form with that
            // button.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && "modify".equals(submit)) {
                // UID_ is set on the posted row from the value read earlier, because no form field
                // holds it.
                ServiceSign svr2 = AdminServices.SvrRoleMenu.modify.callRemote(new CenterToken(this),
                        form.current().setValue("UID_", uid));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    // Both outcomes redirect back to modify with a message in the buffer, and the
                    // reload shows and clears it; the redirect URL carries no UID_, so the reload
                    // relies on reading it through the buffer.
                    return new RedirectPage(this, FrmRoleMenu.class.getSimpleName() + ".modify");
                }
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, FrmRoleMenu.class.getSimpleName() + ".modify");
            } else {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage selectMenu() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmRoleMenu.class.getSimpleName(), "首页快捷菜单");
        header.setPageTitle("选择");
        setName("首页快捷菜单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询条件可以一次填多个菜单代码,如SupInfo,TFrmCusInfo,SelectCusInfo,FrmApplyLink");
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRoleMenu.selectMenu")) {
            String roleCode = jspPage.getValue(buff, "RoleCode_");

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            ServiceSign svr = AdminServices.SvrRoleMenu.getModules.callRemote(new CenterToken(this));
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());
            // The module list feeds the Parent_ dropdown, where the empty key means all parents.
            var map = svr.dataOut().toMap("Code_", "Name_");
            new OptionField(search, "父级菜单", "Parent_", 4).put("", "全部").copyValues(map);
            new StringField(search, "查询条件", "SearchText_", 4);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The whole search row, Parent_ and SearchText_, is sent as the filter.
            ServiceSign svr2 = AdminServices.SvrRoleMenu.selectMenu.callRemote(new CenterToken(this),
                    search.current());
            if (svr2.isFail())
                return jspPage.setMessage(svr2.dataOut().message());

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, svr2.dataOut());
            // A page size of 1000 keeps the candidate menus on one page, so all checkboxes are in
            // the form that gets posted.
            grid.getPages().setPageSize(1000);

            var fdSelect = new StringField(grid, "选择", "checkbox", 3);
            fdSelect.setAlign("center").setShortName("");
            // Each checkbox carries its row's UID_ under the shared name checkBoxName, which
            // batchSelect reads as a multi-value parameter.
            fdSelect.createText((record, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                        record.getString("UID_"));
            });
            var it = new ItField(grid);
            var col1 = new StringField(grid, "父级菜单", "ParentName_", 4);
            var col2 = new StringField(grid, "分组", "Group_", 4);
            var col3 = new StringField(grid, "名称", "Name_", 6);
            var col4 = new DoubleField(grid, "编号", "FormNo_", 3);

            // The role code goes through jsString because it sits inside a single-quoted
            // JavaScript string in the button link; the third argument names batchSelect as the
            // target.
            footer.addButton("选择",
                    String.format("javascript:submitForm('%s','%s','FrmRoleMenu.batchSelect')", form.getId(),
                            jsString(roleCode)));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage batchSelect() {
        // The role code is read from opera because the selectMenu footer button passes it as
        // submitForm's second argument.
        String[] items = this.getRequest().getParameterValues("checkBoxName");
        String roleCode = this.getRequest().getParameter("opera");

        // The buffer name matches the one selectMenu uses, so messages set here are shown by
        // selectMenu after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRoleMenu.selectMenu")) {
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要修改的数据！");
                return new RedirectPage(this, FrmRoleMenu.class.getSimpleName() + ".selectMenu");
            }
            // Exactly four must be checked to fill the four shortcut slots; for example, three
            // checked boxes store the count message and return to the selection page.
            if (items.length != 4) {
                buff.setValue("msg", "勾选的菜单必须是4个！");
                return new RedirectPage(this, FrmRoleMenu.class.getSimpleName() + ".selectMenu");
            }
            // The UIDs are sent as one comma-joined string; for example, checked values 11, 12, 13
            // and 14 give "11,12,13,14".
            String uids = String.join(",", items);

            ServiceSign svr = AdminServices.SvrRoleMenu.batchSelect.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode, "UID_", uids));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, FrmRoleMenu.class.getSimpleName() + ".selectMenu");
            }
        }

        // Success redirects to execute, which re-queries the role's shortcuts; no success message
        // is stored.
        return new RedirectPage(this, FrmRoleMenu.class.getSimpleName());
    }

    /**
     * Keeps ASCII letters, digits, underscore and hyphen, and writes every other character as a
     * backslash, the letter u and four lowercase hex digits, so the result cannot end the quoted
     * string it is placed in. For example, "a.b" becomes a, then the six characters backslash u 0
     * 0 2 e, then b. A null value becomes the text "null" through String.valueOf.
     */
    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_' || ch == '-')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Dispatch goes through callDefault; the links on these pages address modify, selectMenu and
     * batchSelect as FrmRoleMenu followed by the method name.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
