/*
 * Serves the admin pages for system options: listing and filtering them, adding and editing one,
 * and choosing the industries an option belongs to. execute sends its search conditions to the
 * remote search service and shows the result as cards on phones or as a grid on desktops, with
 * links to modify, append and setOptionIndustry. append and modify show a vertical form that posts
 * back to the same page, and on that post they call the remote append or modify service.
 * setOptionIndustry shows one option's industries as a checkbox grid whose form posts to
 * modifyOptionIndustry, which redirects back to it. Per-user MemoryBuffer entries carry the "msg"
 * result across that redirect, and the page clears it once it has been shown.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.options.entity.SystemOptionEntity.OptionCategory;
import site.obvoro.admin.options.entity.SystemOptionEntity.OptionStatus;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@LastModified(name = "张三", date = "2024-01-03")
@Webform(module = "McMenus", name = "设置系统参数", group = MenuGroupEnum.基本设置)
@Permission("service.run.view")
@Component
@Scope("prototype")
public class FrmSystemOption extends CustomForm {

    /**
     * Builds the list page from the search form's row; it does not cache the remote result.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("设置系统参数");

        // The buffer is keyed by the user code plus "FrmSystemOption" and is closed by
        // try-with-resources when the page is built; the "msg" value read near the end comes from
        // this same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSystemOption")) {
            jspPage.addScriptCode(html -> html.print("blockCheck();"));
            // 查询条件
            {
                var search = new VuiForm(jspPage.getContent());
                search.action("FrmSystemOption").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                var formStyle = search.defaultStyle();
                // 查询组件
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString("代码", "code_")));
                // The status choices come from OptionStatus.values(), so the list changes when the
                // enum does.
                search.addBlock(formStyle.getNumber("状态", "status_").toList(OptionStatus.values()));

                // Default status "0" is set before loadConfig and readAll, so those later steps
                // can replace it with saved or submitted values.
                search.dataRow().setValue("status_", "0"); // 设置默认查询条件

                // 加载查询条件
                search.loadConfig(this);
                // 读取查询条件
                search.readAll(this.getRequest(), "submit");

                // 发起远程调用
                ServiceSign svr = AdminServices.SvrSystemOption.search.callRemote(new CenterToken(this),
                        search.dataRow());
                // On failure the page returns early with only the error, so the grid, the add
                // button and any buffered "msg" are not handled on that request.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 渲染结果
                final DataSet dataOut = svr.dataOut();

                // Phones get stacked chunk blocks per record; other clients get a DataGrid with a
                // hidden-when-empty remark line.
                if (this.getClient().isPhone()) {
                    // 手机版结果列表
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut).strict(false);

                    // 准备样式
                    var blockStyle = chunk.defaultStyle();
                    var chunkStyle = new SsrChunkStyleCommon();

                    var block2 = new VuiBlock310101(chunk);
                    block2.slot0(blockStyle.getIt());
                    block2.slot1(blockStyle.getRowString2("名称", "name_").hideTitle(true));
                    // The lambda holds the dataOut reference and reads code_ only when it is
                    // called, not at the moment the block is built.
                    block2.slot2(blockStyle.getOpera(() -> {
                        // 链接展示
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSystemOption.modify");
                        // For a record with code_ "A01" this yields a link to
                        // FrmSystemOption.modify with code=A01.
                        url.putParam("code", dataOut.getString("code_"));
                        return url.getUrl();
                    }));
                    // 第2行
                    new VuiBlock1101(chunk)
                            .slot0(blockStyle.getRowString2("分组", "group_"));
                    // 第3行
                    new VuiBlock1101(chunk)
                            .slot0(blockStyle.getRowString2("代码", "code_"));

                    // 第4行
                    var block11 = new VuiBlock3201(chunk);
                    block11.slot0(blockStyle.getNumber("状态", "status_").toList(OptionStatus.values()));
                    // The check image is output only when category_ maps to OptionCategory.系统通用;
                    // every other category renders as an empty string.
                    block11.slot1(chunkStyle.getCustomString("系统通用", "category_", () -> {
                        if (dataOut.getEnum("category_", OptionCategory.class) == OptionCategory.系统通用) {
                            return String.format("<img src='%s' style='width:2rem;height:2rem;'/>",
                                    ImageConfig.jayun_ScanSuc());
                        }
                        return "";
                    }));
                    // Each card links to the industry page for its own option code, so the same
                    // page is used from both layouts.
                    block11.slot2(chunkStyle.getCustomString("所属行业", "IsCommonIndustry_", () ->
                            String.format("<a href='%s'>设置</a>",
                                    "FrmSystemOption.setOptionIndustry?code=" + dataOut.getString("code_"))));
                } else {
                    // 电脑版结果列表
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    new ItField(grid);
                    new StringField(grid, "分组", "group_", 4).setAlign("center");
                    new StringField(grid, "代码", "code_", 6);
                    new StringField(grid, "名称", "name_", 10);
                    new RadioField(grid, "状态", "status_", 2) //
                            .add(OptionStatus.values()) //
                            .setAlign("center");
                    // Like the phone version, the cell shows the image only for the 系统通用 category
                    // and stays blank otherwise.
                    new StringField(grid, "系统通用", "category_", 3) //
                            .setAlign("center").createText((record, html) -> {
                                if (record.getEnum("category_", OptionCategory.class) == OptionCategory.系统通用) {
                                    html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                                }
                            });
                    new StringField(grid, "所属行业", "IsCommonIndustry_", 3) //
                            .setAlign("center").createText((record, html) -> {
                                html.print("<a href='%s'>设置</a>",
                                        "FrmSystemOption.setOptionIndustry?code=" + record.getString("code_"));
                            });
                    // Uses an empty short name and builds the row's modify link from its code_
                    // value.
                    new OperaField(grid).setShortName("").createUrl((record, url) -> {
                        url.setSite("FrmSystemOption.modify");
                        url.putParam("code", record.getString("code_"));
                    });

                    AbstractGridLine line = grid.getLine(1);
                    new StringField(line, "", " ").setReadonly(true);
                    new StringField(line, "备注", "remark_", 2).setReadonly(true);
                    if (!getClient().isPhone()) { // 电脑版增加备注横行
                        // Before each record is printed, the remark line is hidden when remark_ is
                        // empty, so records without remarks take a single row.
                        grid.setBeforeOutput(line1 -> line1.setVisible(!Utils.isEmpty(line1.dataSet().getString("remark_"))));
                        // Cell 1 is the remark cell; if the master line reports 8 fields, it spans
                        // 9 columns so it stretches under the whole record.
                        line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
                    }
                }
            }

            UIFooter footer = jspPage.getFooter();
            // The add button opens append as a separate page.
            footer.addButton("增加", "FrmSystemOption.append");

            // 反馈显示操作
            var msg = jspPage.getValue(buff, "msg");
            // A stored message is shown once and then reset to "", so it does not return on the
            // next visit.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 新增系统参数
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增系统参数");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("新增系统参数，需要有对应的Java类");

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSystemOption.append");
        /** 编号 。*/
        var fdNo = new StringField(form, "编号", "no_").setRequired(true).setShowStar(true);
        /** 代码 。*/
        var fdCode = new StringField(form, "代码", "code_").setRequired(true).setShowStar(true).setPlaceholder("请填入Java配置类");
        /** 分组 。*/
        var fdGroup = new StringField(form, "分组", "group_").setRequired(true).setShowStar(true);
        /** 排序 。*/
        var fdIndex = new StringField(form, "排序", "index_").setRequired(true).setShowStar(true);
        /** 类别 。*/
        var fdCategory = new OptionField(form, "类别", "category_").copyValues(OptionCategory.values()).setShowStar(true);
        /** 备注。*/
        var fdRemark = new StringField(form, "备注", "remark_");
        // readAll runs before the submit check, so form.current() already holds the posted values
        // when it is sent to the service.
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        // submitForm gets the form id and "append", and the opera check below looks for that
        // value.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // 提交
        String submit = this.getRequest().getParameter("opera");
        if ("append".equals(submit)) {
            ServiceSign svr = AdminServices.SvrSystemOption.append.callRemote(new CenterToken(this), form.current());
            // Any result that is not ok, not just an explicit failure, shows the service message.
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
            } else
                jspPage.setMessage("保存成功！");
        }
        return jspPage;
    }

    // 修改系统参数
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改系统参数");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("修改控制台相关栏位");

        UIFormVertical form = jspPage.createForm();

        String code = this.getRequest().getParameter("code");
        ServiceSign svr = AdminServices.SvrSystemOption.download.callRemote(new CenterToken(this),
                DataRow.of("code_", code));
        // If the option cannot be loaded, the page shows only the error and no form fields are
        // added.
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        // The record is set before the fields are created and before readAll, so fields start from
        // stored values and posted values can replace them.
        form.setRecord(svr.dataOut().current());


        /** 编号 */
        var sfNo = new StringField(form, "编号", "no_").setRequired(true).setReadonly(true);
        /** 代码 */
        var sfCode = new StringField(form, "代码", "code_").setRequired(true).setReadonly(true);
        /** 名称 。*/
        var sfName = new StringField(form, "名称", "name_").setRequired(true).setShowStar(true).setReadonly(true);
        /** 分组 。*/
        var sfGroup = new StringField(form, "分组", "group_").setRequired(true).setShowStar(true);
        /** 排序 。*/
        var sfIndex = new StringField(form, "排序", "index_").setValue("5").setRequired(true).setShowStar(true);
        /** 类别 。*/
        var fdCategory = new OptionField(form, "类别", "category_").copyValues(OptionCategory.values()).setShowStar(true);
        /** 状态 。*/
        var fdStatus = new OptionField(form, "状态", "status_").copyValues(OptionStatus.values()).setShowStar(true);
        /** 备注。*/
        var sfRemark = new StringField(form, "备注", "remark_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        // The button submits with "append" here too, and the check below tests that same value
        // before calling the modify service.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // 提交
        String submit = this.getRequest().getParameter("opera");
        if ("append".equals(submit)) {
            ServiceSign svr1 = AdminServices.SvrSystemOption.modify.callRemote(new CenterToken(this), form.current());
            if (!svr1.isOk()) {
                jspPage.setMessage(svr1.dataOut().message());
            } else
                jspPage.setMessage("保存成功！");
        }

        return jspPage;
    }

    // 设置所属行业
    public IPage setOptionIndustry() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("设置所属行业");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("设置系统参数所归属的行业");

        // Uses the "FrmSystemOption.setOptionIndustry" buffer key, the same key
        // modifyOptionIndustry writes "msg" to before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSystemOption.setOptionIndustry")) {
            // The option code is read through jspPage.getValue with this buffer, which lets it be
            // found again after the redirect back from modifyOptionIndustry.
            String code = jspPage.getValue(buff, "code");
            jspPage.addScriptCode(html -> html.print("blockCheck();"));

            // 获取参数具体内容
            ServiceSign svr = AdminServices.SvrSystemOption.searchOptionIndustry.callRemote(new CenterToken(this),
                    DataRow.of("code_", code));
            if (svr.isFail()) {
                // setMessage returns the page, so on failure it is returned without the search
                // header or the grid.
                return jspPage.setMessage(svr.message());
            }
            final DataSet dataOut = svr.dataOut();

            DataRow headOut = dataOut.head();
            // The head row's code_ and name_ go into the buffer that the search form below is
            // built on.
            buff.setValue("code_", headOut.getString("code_"));
            buff.setValue("name_", headOut.getString("name_"));

            // 搜索条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setRecord(headOut);
            new StringField(search, "系统参数代码", "code_").setReadonly(true);
            new StringField(search, "系统参数名称", "name_").setReadonly(true);

            // 展示明细结果
            UIForm form = new UIForm(jspPage.getContent());
            // The hidden code_ field carries the option code to modifyOptionIndustry, which reads
            // the parameter "code_".
            form.addHidden("code_", code);
            form.setAction("FrmSystemOption.modifyOptionIndustry");
            form.setId("form");

            DataGrid grid = jspPage.createGrid(form, dataOut);
            var it = new ItField(grid);
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            // Every checkbox has the name checkBoxName and the industry Code_ as its value, and is
            // checked when Checked_ is true; because they share a name, the post sends all checked
            // codes as one multi-valued parameter.
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" %s/>"
                        , record.getString("Code_"), record.getBoolean("Checked_") ? "checked" : "");
            });
            StringField col1 = new StringField(grid, "行业代码", "Code_", 6);
            StringField col2 = new StringField(grid, "行业名称", "Name_", 4);
            // The short name is cleared so the column keeps no abbreviated title.
            col2.setShortName("");

            if (this.getClient().isPhone()) { // 手机版三级展开
                // On phones each record gets two extra lines: the row number, checkbox and name
                // first, then the industry code in table form.
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col1).setTable(true);
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // The footer's check-all control targets the checkBoxName checkboxes.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // 反馈显示操作
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 系统参数，设置所属行业
    public IPage modifyOptionIndustry() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSystemOption.setOptionIndustry")) {
            // getParameterValues returns null when no box is checked, which is why the loop is
            // guarded.
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            DataSet dataIn = new DataSet();
            // The option code goes in the head; each checked industry becomes its own detail row.
            dataIn.head().setValue("code_", this.getRequest().getParameter("code_"));
            if (items != null) {
                for (var item : items) {
                    // Checking industries "A" and "B" gives two rows with industry_code_ "A" and
                    // "B"; checking none sends a head with no rows.
                    dataIn.append().setValue("industry_code_", item);
                }
            }
            ServiceSign svr = AdminServices.SvrSystemOption.modifyOptionIndustry.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                // The message is kept in the buffer instead of on a page because this method
                // always ends in a redirect.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "保存成功");
            }
        }
        // After the redirect, setOptionIndustry shows the stored "msg" once and clears it.
        return new RedirectPage(this, "FrmSystemOption.setOptionIndustry");
    }

    @Override
    public String _call(String func) throws Exception {
        // Passes the requested function name to the parent form's callDefault, which handles the
        // call.
        return super.callDefault(func);
    }
}
