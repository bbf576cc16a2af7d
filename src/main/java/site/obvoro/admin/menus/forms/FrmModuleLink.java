/*
 * Lists, adds, edits and deletes links between a top-level menu (module) and a related menu. Each
 * action calls the matching remote SvrModuleLink operation with a CenterToken and renders the
 * reply. execute shows a search form, then either stacked blocks on phones or a grid elsewhere,
 * and every row links to modify with moduleCode and menuCode. append and modify build the same
 * vertical form and post back to themselves with opera set to their own name. On success they
 * store a "msg" in a per-user MemoryBuffer and redirect, so the next page load shows the message
 * once. delete reports its outcome through the buffer that execute reads.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 模块关联
 *
 */
@Webform(module = "McMenus", name = "菜单关连设置", group = MenuGroupEnum.基本设置)
@Submenu(order = 10, parent = "FrmMenuManage", subname = "关连设置")
@Permission("service.run.view")
@Component
@Scope("prototype")
public class FrmModuleLink extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // delete writes its result message into this same buffer key. The finally block closes the
        // buffer on every path, including the early return after a failed search.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmModuleLink");
        try {
            UIFooter footer = jspPage.getFooter();
            footer.addButton().setCaption("添加").setUrl("FrmModuleLink.append");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmModuleLink").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 搜索表单
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 父级菜单选项
            var map = ModuleList.getMap(this);
            // 父级菜单搜索按钮
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("父级菜单", "ModuleCode_").toMap(map)));
            // 设置默认值
            search.dataRow().setValue("ModuleCode_", map.keySet().stream().findFirst().orElse(""));
            // The default module is set before these reads, so a submitted or saved value can
            // replace it. With no modules, the default is an empty string.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, including the chosen ModuleCode_, is sent as the service's
            // input.
            ServiceSign svr = AdminServices.SvrModuleLink.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the service message is shown and no list is drawn.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Both layouts show the same fields: sort order, related menu name, menu code, parent
            // module name and remark.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("相关菜单名称", "MenuName_").hideTitle(true));
                // The URL is built from dataOut's current record, so it carries the keys of the
                // record being rendered.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmModuleLink.modify");
                    url.putParam("moduleCode", dataOut.getString("ModuleCode_"));
                    url.putParam("menuCode", dataOut.getString("MenuCode_"));
                    return url.getUrl();
                }));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("相关菜单链接", "MenuCode_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("父级菜单", "ModuleName_"));
                block2.slot1(blockStyle.getRowString2("排序", "It_"));
                // Gives the parent menu twice the width of the sort order.
                block2.ratio(2, 1);

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "父级菜单", "ModuleName_", 6);
                new StringField(grid, "排序", "It_", 2);

                new StringField(grid, "相关菜单名称", "MenuName_", 6);
                new StringField(grid, "相关菜单链接", "MenuCode_", 6);
                new StringField(grid, "备注", "Remark_", 6);

                // Both key fields are passed because a link is identified by module code and menu
                // code together.
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmModuleLink.modify");
                    url.putParam("moduleCode", record.getString("ModuleCode_"));
                    url.putParam("menuCode", record.getString("MenuCode_"));
                });
            }

            // A message left by a redirect is shown once and then cleared, so a refresh does not
            // repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    @Override
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增菜单");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        // The menu link entered must match the target form's formId.
        section.addLine("链接地址要与formId保持一致");

        // This buffer uses its own key, separate from the list page. try-with-resources closes it
        // on every return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmModuleLink.append");) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmModuleLink.append");

            // The options come from the same map that fills the search selector on the list page.
            new OptionField(form, "父级菜单", "ModuleCode_").copyValues(ModuleList.getMap(this));
            new StringField(form, "相关菜单名称", "MenuName_");
            new StringField(form, "相关菜单链接", "MenuCode_");
            new StringField(form, "排序", "It_").setHtmType("number").setRequired(true);
            new TextAreaField(form, "备注", "Remark_").setRows(5).setCols(30);

            // Fills form.current() from the request, so the service below receives the values the
            // user typed.
            form.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // opera is set only by the save button's submitForm call. A plain visit has none and
            // just shows the empty form.
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit)) {
                ServiceSign svr = AdminServices.SvrModuleLink.append.callRemote(new CenterToken(this), form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // The buffer is cleared before setting the message, so only the success text
                // survives the redirect.
                buff.clear();
                buff.setValue("msg", "添加成功");
                // Redirects to a fresh add form. The message is then picked up by the check below.
                return new RedirectPage(this, "FrmModuleLink.append");
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改菜单");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("链接地址要与formId保持一致");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmModuleLink.modify");) {
            // Both keys are read through the buffer. This lets the parameterless redirect after a
            // save still locate the record being edited.
            String moduleCode = jspPage.getValue(buff, "moduleCode");
            if (Utils.isEmpty(moduleCode)) {
                jspPage.setMessage("模组代码不允许为空");
                return jspPage;
            }
            String menuCode = jspPage.getValue(buff, "menuCode");
            if (Utils.isEmpty(menuCode)) {
                jspPage.setMessage("菜单代码不允许为空");
                return jspPage;
            }
            // The delete link carries both keys as query parameters, which delete reads straight
            // from the request.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("删除").setSite("FrmModuleLink.delete").putParam("moduleCode", moduleCode)
                    .putParam("menuCode",menuCode);

            DataRow headIn = DataRow.of("ModuleCode_", moduleCode, "MenuCode_", menuCode);
            ServiceSign svr = AdminServices.SvrModuleLink.download.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow headOut = svr.dataOut().head();
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmModuleLink.modify");
            // Stored values are copied in before readAll, so they act as defaults and a submitted
            // form overrides them.
            form.current().copyValues(headOut);

            new OptionField(form, "父级菜单", "ModuleCode_").copyValues(ModuleList.getMap(this));
            new StringField(form, "相关菜单名称", "MenuName_");
            new StringField(form, "相关菜单链接", "MenuCode_");
            new StringField(form, "排序", "It_").setHtmType("number").setRequired(true);
            new TextAreaField(form, "备注", "Remark_").setRows(5).setCols(30);

            form.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                ServiceSign svr2 = AdminServices.SvrModuleLink.modify.callRemote(new CenterToken(this), form.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                // The buffer is not cleared here, unlike in append, so the module and menu codes
                // remain available after the redirect.
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "FrmModuleLink.modify");
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage delete() {
        // Uses the list page's buffer key, so the message written here appears when execute next
        // runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmModuleLink")) {
            String moduleCode = getRequest().getParameter("moduleCode");
            if (Utils.isEmpty(moduleCode)) {
                buff.setValue("msg", "模组代码不允许为空");
                return new RedirectPage(this, "FrmModuleLink.modify");
            }
            String menuCode = getRequest().getParameter("menuCode");
            if (Utils.isEmpty(menuCode)) {
                buff.setValue("msg", "菜单代码不允许为空");
                return new RedirectPage(this, "FrmModuleLink.modify");
            }
            DataRow headIn = DataRow.of("ModuleCode_", moduleCode, "MenuCode_", menuCode);
            ServiceSign svr = AdminServices.SvrModuleLink.delete.callRemote(new CenterToken(this), headIn);
            // Whether the delete succeeds or fails, the user goes back to the list, and the
            // outcome is reported only through msg.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功");
            }
            return new RedirectPage(this, "FrmModuleLink");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
