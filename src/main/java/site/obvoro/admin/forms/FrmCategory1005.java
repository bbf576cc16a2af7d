/*
 * Serves the admin pages for maintaining a single category type: a searchable list, an add form,
 * an edit form and a reorder page, all backed by the remote SvrCategoryCommon service. Every page
 * derives its URLs, form ids, buffer keys and the parent_code_ filter from the code of the
 * categoryType field, so the four entry points link to one another purely through "FrmCategory"
 * plus that code and a method suffix. Per-user MemoryBuffer entries carry search values and
 * one-shot "msg" notices between requests. Service failures are shown as the page message instead
 * of the normal content.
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype-scoped Spring form, so each request gets its own instance; categoryType is the only
 * state it keeps between statements.
 */
@Permission(value = "logistics.data.car")
@Webform(module = "FrmCarManager", name = "车辆能源类型维护", group = MenuGroupEnum.基本设置)
@Component
@Scope("prototype")
public class FrmCategory1005 extends CustomForm {


    /**
     * Category handled by every page here; its getCode() feeds each URL, form id, buffer key and
     * the parent_code_ written to the service, so changing it retargets all four pages at once.
     */
    private CategoryEntity.CategoryType categoryType = CategoryEntity.CategoryType.车辆能源类型;

    /**
     * Renders the list page: a search form whose row is sent to the search service, then the
     * result as cards on phones or as a grid on other clients, each row linking to modify with its
     * code_.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(categoryType.name() + "维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine(String.format("在此进行%s维护", "能源类型"));
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmCategory%s.sort", categoryType.getCode()).setName("调整排序");

        // The buffer is keyed by user and the "FrmCategory<code>.append" name, the same key sort()
        // opens, so a "msg" left there by either page is shown once by whichever page reads it
        // next.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("FrmCategory%s.append", categoryType.getCode()))) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("FrmCategory%s.append", categoryType.getCode()));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow current = new DataRow();
            // Presetting parent_code_ in the search row keeps results limited to this category,
            // whatever filters the user adds.
            current.setValue("parent_code_", categoryType.getCode());
            SsrFormStyleDefault mainStyle = search.defaultStyle();
            search.buffer(buff);
            search.action(String.format("FrmCategory%s", categoryType.getCode()));
            search.dataRow(current);
            search.strict(false);
            int display;
            // Phones and desktops get different template ids, so the two layouts keep separate
            // saved configurations; the display ordinal also controls whether the name and disable
            // filters start hidden.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(mainStyle.getString("能源类型", "name_").autofocus(true)).display(display);
            search.addBlock(mainStyle.getBoolean("停用否", "disable_")).display(display);
            search.addBlock(mainStyle.getSearchTextButton().field("SearchText_"));
            search.loadConfig(this);
            // After loadConfig and readAll, search.dataRow() holds the request's filters on top of
            // the preset parent_code_, and that row is the argument of the search call below.
            search.readAll(this.getRequest(), "submit");

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");

            // On a failed search the page returns with only the service message and no list or
            // pending buffered notice.
            ServiceSign svr = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get a chunk of three blocks per record (sequence, name and edit link;
            // disable flag; remark); other clients get a configurable grid with the same columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("能源类型", "name_"));
                // The link supplier reads code_ from dataOut's current record, so it depends on
                // the chunk rendering each row with dataOut positioned on that row.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("FrmCategory%s.modify", categoryType.getCode()));
                    url.putParam("code", dataOut.getString("code_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowBoolean("停用否", "disable_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("备注", "remark_"));
            } else {
                VuiGrid grid = new VuiGrid(form);
                grid.templateId(String.format("FrmCategory%s_execute_grid", categoryType.getCode()));
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon commonStyle = new SsrGridStyleCommon();
                grid.addBlock(style.getIt());
                grid.addBlock(style.getString("能源类型", "name_", 8));
                // disable_ is shown as the text 是 or 否 for the current record instead of a
                // checkbox.
                grid.addBlock(commonStyle.getCustomString("停用否", "disable_", () -> {
                    return dataOut.getBoolean("disable_") ? "是" : "否";
                }, 4));
                grid.addBlock(style.getString("备注", "remark_", 6));
                // Same per-row link as the phone branch: "FrmCategory<code>.modify" with a code
                // parameter taken from the row being rendered.
                grid.addBlock(style.getOpera(6)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("FrmCategory%s.modify", categoryType.getCode()));
                    url.putParam("code", dataOut.getString("code_"));
                    return url.getUrl();
                });
                grid.loadConfig(this);
            }
            // One-shot notice: a non-empty "msg" is shown once and then blanked in the buffer so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Add page: always renders an empty vertical form, and only when the request carries form
     * values does it validate and send them to the append service. It stays on the same page and
     * reports success in place, with no redirect.
     */
    public IPage append() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getClass().getSimpleName(), categoryType.name() + "维护");
        header.setPageTitle("能源类型新增");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("能源类型新增");

        UIFormVertical form = jspPage.createForm();
        form.setCssClass("modify");

        form.setId(String.format("FrmCategory%s.append", categoryType.getCode()));
        form.setAction(String.format("FrmCategory%s.append", categoryType.getCode()));
        UIFooter footer = jspPage.getFooter();
        footer.addButton("返回", String.format("FrmCategory%s", categoryType.getCode()));
        // The save button submits the form by its id through the page's submitForm script, tagging
        // the action as 'append'.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, "能源类型", "name_", 8).setRequired(true).setAutofocus(true);
        // 备注
        new TextAreaField(form, "备注", "remark_", 6);
        BooleanField disableField = new BooleanField(form, "停用否", "disable_", 3);
        disableField.setAlign("center");
        // An empty readAll result means nothing was posted, such as on first arrival, so the form
        // is just displayed.
        if (!Utils.isEmpty(form.readAll())) {
            DataRow headIn = form.current();
            // it_ is accepted only when the whole value is an optional sign followed by digits:
            // "-12" and "+3" pass, "1a" fails and returns the page with the digits-only message.
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            if (headIn.hasValue("it_") && !pattern.matcher(headIn.getString("it_")).matches()) {
                jspPage.setMessage("只允许输入数字");
                return jspPage;
            }
            // parent_code_ is set here rather than read from the form, so a new record always
            // lands under this category.
            headIn.setValue("parent_code_", categoryType.getCode());
            ServiceSign svr = AdminServices.SvrCategoryCommon.append.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("新增成功");
        }
        return jspPage;
    }

    /**
     * Edit page: needs a code, loads that record through the search service, prefills the form
     * with it, and on a successful save stores a notice and redirects back to itself so the notice
     * is shown after a fresh GET.
     */
    public IPage modify() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getClass().getSimpleName(), categoryType.name() + "维护");
        header.setPageTitle("能源类型修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("能源类型修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("FrmCategory%s.modify", categoryType.getCode()))) {
            // The code arrives as the "code" parameter from list links, from the form action built
            // below and from the redirect after saving; the page stops with a message when it is
            // empty.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("能源类型代码不允许为空");
                return jspPage;
            }
            // The search is filtered by code_ only; an empty result ends the page with the
            // not-found message before any form is built.
            ServiceSign querySvr = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(this), DataRow.of("code_", code));
            if (querySvr.isFail()) {
                jspPage.setMessage(querySvr.dataOut().message());
                return jspPage;
            }
            if (querySvr.dataOut().eof()) {
                return jspPage.setMessage("未查询到数据");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId(String.format("FrmCategory%s.modify", categoryType.getCode()));
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite(String.format("FrmCategory%s.modify", categoryType.getCode()));
            urlRecord.putParam("code", code);

            // The action URL carries the code, so a post comes back to modify() with the same
            // record key.
            form.setAction(urlRecord.getUrl());

            // Prefilling from the first record of the search result is what populates the hidden
            // and visible fields before readAll overlays any posted values.
            form.setRecord(querySvr.dataOut().current());
            form.setCssClass("modify");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", String.format("FrmCategory%s", categoryType.getCode()));
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // The hidden fields send code_, old_name_ and parent_code_ back with the post so the
            // modify service receives them in headIn; code_ is also shown read-only and cannot be
            // edited.
            new StringField(form, "能源类型编号", "code_", 8).setHidden(true);
            new StringField(form, "原始类别名称", "old_name_", 8).setHidden(true);
            new StringField(form, "隐藏类别代码", "parent_code_", 8).setHidden(true);
            StringField codeField = new StringField(form, "能源类型代码", "code_", 8);
            codeField.setReadonly(true);
            new StringField(form, "能源类型", "name_", 8);
            new TextAreaField(form, "备注", "remark_", 6);
            BooleanField disableField = new BooleanField(form, "停用否", "disable_", 3);
            disableField.setAlign("center");

            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();
                Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
                if (headIn.hasValue("it_") && !pattern.matcher(headIn.getString("it_")).matches()) {
                    jspPage.setMessage("只允许输入数字");
                    return jspPage;
                }

                // The posted row goes to the modify service as is; a failure keeps the user on the
                // form with the service message.
                ServiceSign svr = AdminServices.SvrCategoryCommon.modify.callRemote(new CenterToken(this), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // The notice is buffered under this page's own key and the redirect repeats the
                // code, so the reloaded page finds both the record and the message.
                buff.setValue("msg", "修改成功");
                RedirectPage redirectPage = new RedirectPage(this, String.format("FrmCategory%s.modify", categoryType.getCode()));
                redirectPage.put("code", code);
                return redirectPage;
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Reorder page: lists this category's enabled records with up and down links. Each link calls
     * this page again with the row's code and a neighbour's code, which the sort service
     * exchanges.
     */
    public IPage sort() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getClass().getSimpleName(), categoryType.name() + "维护");
        header.setPageTitle("调整排序");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("在此进行" + "能源类型" + "排序");

        // Opens the same buffer key as execute(), so the two pages share pending "msg" notices.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("FrmCategory%s.append", categoryType.getCode()))) {

            String code = getRequest().getParameter("code");
            String exchangeCode = getRequest().getParameter("exchangeCode");
            // A swap is requested only when both codes are non-empty. On success the redirect goes
            // to the bare sort URL, dropping the parameters so a browser refresh does not swap the
            // pair again.
            if (!Utils.isEmpty(code) && !Utils.isEmpty(exchangeCode)) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("code", code);
                dataRow.setValue("exchangeCode", exchangeCode);
                ServiceSign serviceSign = AdminServices.SvrCategoryCommon.sort.callRemote(new CenterToken(this), dataRow);
                if (!serviceSign.isFail()) {
                    return new RedirectPage(this, UrlRecord.builder(String.format("FrmCategory%s.sort", categoryType.getCode())).build().getUrl());
                }
                jspPage.setMessage(serviceSign.dataOut().message());
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", String.format("FrmCategory%s", categoryType.getCode()));

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataRow dataRow = new DataRow();
            // Only records with disable_ false are listed, so disabled entries cannot be moved
            // here.
            dataRow.setValue("disable_", false);
            dataRow.setValue("parent_code_", categoryType.getCode());
            ServiceSign svr = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(this), dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(form, svr.dataOut());

            ItField it = new ItField(grid);

            StringField nameField = new StringField(grid, "能源类型", "name_", 8);
            BooleanField disableField = new BooleanField(grid, "停用否", "disable_", 4);

            OperaField opera = new OperaField(grid, "操作", 6);
            opera.setShortName("");
            // Builds the up and down links per row. recNo is 1-based, so records.get(recNo - 2) is
            // the row above and records.get(recNo) the row below. For recNo 2 of 3 rows, up is
            // index 0 and down is index 2. On the first or last row the missing neighbour stays a
            // new blank DataRow.
            opera.createText((rec, html) -> {
                List<DataRow> records = rec.dataSet().records();
                int recNo = rec.dataSet().recNo();
                DataRow upRow = new DataRow();
                DataRow downRow = new DataRow();
                if (recNo > 1) {
                    upRow = records.get(recNo - 2);
                }
                if (records.size() > recNo) {
                    downRow = records.get(recNo);
                }
                html.print("<a href='FrmCategory%s.sort?code=%s&exchangeCode=%s'>向上</a>", categoryType.getCode(), rec.getString(
                        "code_"), upRow.getString("code_"));
                html.print("   <a href='FrmCategory%s.sort?code=%s&exchangeCode=%s'>向下</a>", categoryType.getCode(), rec.getString(
                        "code_"), downRow.getString("code_"));
            });
            // Gives the operation column a URL to the modify page for the row's code_, next to the
            // reorder links.
            opera.createUrl((rows, url) -> {
                url.setSite(String.format("FrmCategory%s.modify", categoryType.getCode()));
                url.putParam("code", rows.getString("code_"));
            });
            // Phones get a two-line layout per record; other clients keep the grid's default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera);
                grid.addLine().addItem(nameField, disableField).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the function id to the base class's default dispatcher, which selects the method for
     * the requested page (execute, append, modify or sort).
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
