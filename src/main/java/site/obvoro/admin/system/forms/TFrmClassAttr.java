/*
 * Lets users maintain the attribute names of a product major class. execute looks up the class's
 * industry and name, lists its attributes in a phone card layout or a desktop grid, and offers the
 * same-named classes of other industries as targets. Checked attribute names post to
 * setOtherIndustry. append and modify render forms and call the local attribute services only when
 * the request carries an opera parameter. delete and setOtherIndustry act and then redirect,
 * leaving a "msg" in a per-user MemoryBuffer named after the target form; execute and modify show
 * that message once and then clear it.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIComboBox;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered under the Pdm module and guarded by the service.base.options permission; prototype
 * scope gives each Spring lookup a fresh instance, so per-request state is not shared.
 */
@Webform(module = "Pdm", name = "商品大类属性维护", group = MenuGroupEnum.基本设置)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class TFrmClassAttr extends CustomForm {

    /**
     * Builds the attribute list page for the class code read through the page and its buffer, and
     * stops early with a message when that code is empty or a service call fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", "商品大类维护");
        header.addLeftMenu("TFrmPartClass.modify", "修改");
        header.setPageTitle("设置大类属性");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护行业大类具有的属性名称");

        // The "TFrmClassAttr" buffer is the one that delete and setOtherIndustry write their
        // result "msg" into, which the end of this method displays.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("大类代码为空，请重新进入此页面");
                return jspPage;
            }

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // comboBox1_change submits form2 with the selected value as submitForm's second
            // argument; setOtherIndustry reads the target class code from the opera parameter, so
            // the chosen option arrives there.
            jspPage.addScriptFunction(html -> {
                html.println("function comboBox1_change(changeId) {");
                html.println("    var value = $(\"#\" + changeId).val();");
                html.println("    submitForm('form2', value);");
                html.println("}");
            });

            //找到原大类的行业字符串
            ServiceSign svr = AdminServices.SvrPartClass.SearchClass1.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code));
            // A failed lookup shows the remote service's own message instead of rendering an empty
            // list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Industry_ and Name_ are taken from the current record of the lookup by Code_, i.e.
            // the class being edited.
            String industry = dataOut.getString("Industry_");
            String class1 = dataOut.getString("Name_");

            //根据class1查出原大类代码，及其他行业其编号，以做后用
            ServiceSign svr2 = AdminServices.SvrPartClass.SearchClass1.callRemote(new CenterToken(this),
                    DataRow.of("Name_", class1));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet dataSet2 = svr2.dataOut();
            // Rows of the current industry are deleted so that only other industries remain as
            // "apply to" targets.
            while (dataSet2.fetch()) {
                if (industry.equals(dataSet2.getString("Industry_"))) {
                    dataSet2.delete();
                }
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("增加", "TFrmClassAttr.append?classCode=" + code);

            // The first option has an empty value and serves as the prompt; selecting it makes
            // setOtherIndustry reject the request with "请先选择需要应用到的行业！".
            UIComboBox box = new UIComboBox(footer);
            box.add("", "应用到:");
            // Rewinds the filtered set and adds one option per remaining class, valued by its
            // Code_ and labelled by its Industry_.
            for (dataSet2.first(); dataSet2.fetch(); ) {
                box.add(dataSet2.getString("Code_"), dataSet2.getString("Industry_"));
            }
            box.setId("comboBox1");
            box.setChangeScript(true);

            //查询form设置
            VuiForm search = new VuiForm(jspPage.getContent());
            // Seeds the search row with the current industry and class name; both blocks are
            // read-only, so the user can only vary SearchText_ and Property_.
            DataRow dataIn = new DataRow();
            dataIn.setValue("Industry_", industry);
            dataIn.setValue("Name_", class1);

            search.action("TFrmClassAttr").buffer(buff).dataRow(dataIn).strict(false);
            // Phones hide the filter fields by default and use the plain template, while other
            // clients use a selectable display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("行业", "Industry_").readonly(true)).display(display);
            search.addBlock(formStyle.getString("大类", "Name_").readonly(true)).display(display);
            search.addBlock(formStyle.getString("属性", "Property_")).display(display);
            search.loadConfig(this);
            // Pulls request values into the search row under the "submit" trigger, the parameter
            // the header links set with submit=true.
            search.readAll(getRequest(), "submit");

            // The service filter is the search row plus ClassCode_, so results are limited to this
            // class's attributes.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("ClassCode_", code);
            ServiceSign svrSearch = PdmServices.SvrClassAttr.search.callLocal(this, headIn);
            if (svrSearch.isFail()) {
                jspPage.setMessage(svrSearch.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svrSearch.dataOut();
            dataSet.first();

            // form2 wraps both layouts so the checked checkBoxName values post to
            // setOtherIndustry.
            UIForm actionForm = new UIForm(jspPage.getContent());
            actionForm.setId("form2");
            actionForm.setAction("TFrmClassAttr.setOtherIndustry");

            // The phone check here goes through getClient(), while the search layout above uses
            // isPhone().
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(actionForm);
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    // The checkbox carries Name_, the same field and name as the desktop column,
                    // so setOtherIndustry receives attribute names rather than codes.
                    block.slot0(blockStyle.getCheckboxIt("checkBoxName", "Name_"));
                    block.slot1(blockStyle.getRowString2("属性名称", "Name_").hideTitle(true));
                    // The supplier reads dataSet's current row at render time, so each card links
                    // to modify with its own Code_ plus the class code.
                    block.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmClassAttr.modify");
                        url.putParam("code", dataSet.getString("Code_"));
                        url.putParam("classCode", code);
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getUserField("建档人员", "AppUser_", "AppName_").row());
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("建档日期", "AppDate_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getUserField("更新人员", "UpdateUser_", "UpdateName_").row());
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("更新日期", "UpdateDate_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(actionForm, dataSet);

                // The select column prints a raw checkbox whose value is the escaped Name_,
                // matching the footer's check-all target id.
                AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center")
                        .setShortName("");
                fdSelect.createText((r, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(r.getString("Name_"))));
                new ItField(grid);
                StringField col1 = new StringField(grid, "属性名称", "Name_", 4);
                col1.setShortName("");
                new StringField(grid, "备注", "Remark_", 8);
                new UserField(grid, "建档人员", "AppUser_", "AppName_");
                new StringField(grid, "建档日期", "AppDate_", 8);
                new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");
                new StringField(grid, "更新日期", "UpdateDate_", 8);
                OperaField opera = new OperaField(grid);
                // Each row's operation link opens modify with the attribute's Code_ and the
                // current class code.
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("TFrmClassAttr.modify");
                    url.putParam("code", ds.getString("Code_"));
                    url.putParam("classCode", code);
                });
            }
            // The buffered message is shown once and then blanked, so a later reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows the new-attribute form; a plain visit only renders it, and the save button resubmits
     * it with 'append', which supplies the opera parameter that triggers the insert.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", "商品大类维护");
        header.addLeftMenu("TFrmPartClass.modify", "修改");
        header.addLeftMenu("TFrmClassAttr?submit=true", "设置大类属性");
        header.setPageTitle("新增属性");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增大类属性");

        // classCode arrives from the list footer link "TFrmClassAttr.append?classCode=…".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.append")) {
            String classCode = jspPage.getValue(buff, "classCode");

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmClassAttr.append");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

            AbstractField col1 = new StringField(form1, "属性名称", "name");
            col1.setRequired(true);
            new StringField(form1, "备注", "remark");
            // The hidden classCode field is set on the form row so the class code is posted back
            // on each save.
            new StringField(form1, "classCode", "classCode").setHidden(true);
            form1.current().setValue("classCode", classCode);
            form1.readAll();

            String submit = getRequest().getParameter("opera");
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }
            // The name goes through the page buffer, while remark is read straight from the
            // request; an empty name stops before any service call.
            String name = jspPage.getValue(buff, "name");
            if (Utils.isEmpty(name)) {
                jspPage.setMessage("属性名称不允许为空！");
                return jspPage;
            }
            String remark = getRequest().getParameter("remark");

            DataRow headIn = new DataRow();
            headIn.setValue("ClassCode_", classCode);
            headIn.setValue("Name_", name);
            headIn.setValue("Remark_", remark);
            ServiceSign svr = PdmServices.SvrClassAttr.append.callLocal(this, headIn);
            // On success the name and remark are blanked but classCode is kept, so several
            // attributes can be added in a row.
            if (!svr.isFail()) {
                jspPage.setMessage("新增成功，您可以继续添加或返回！");
                form1.current().setValue(col1.getField(), "");
                form1.current().setValue("remark", "");
                return jspPage;
            }
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
    }

    /**
     * Loads one attribute by code, shows its name and remark for editing, and saves them when the
     * request carries opera.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", "商品大类维护");
        header.addLeftMenu("TFrmPartClass.modify", "修改");
        header.addLeftMenu("TFrmClassAttr?submit=true", "设置大类属性");
        header.setPageTitle("修改属性");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改行业大类属性");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.modify")) {
            String attrCode = jspPage.getValue(buff, "code");

            // The delete link passes only propertyCode; delete reads classCode as well for its
            // failure redirect.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("TFrmClassAttr.delete").setName("删除")
                    .putParam("propertyCode", attrCode);

            ServiceSign svr = PdmServices.SvrClassAttr.download.callLocal(this, DataRow.of("Code_", attrCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow headOut = svr.dataOut().head();

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmClassAttr.modify");
            form1.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            AbstractField col1 = new StringField(form1, "属性名称", "name");
            col1.setRequired(true);
            // Stored values are placed in the form row before readAll, which then reads the
            // request into the form.
            form1.current().setValue(col1.getField(), headOut.getString("Name_"));
            AbstractField col3 = new StringField(form1, "备注", "remark");
            form1.current().setValue(col3.getField(), headOut.getString("Remark_"));
            form1.readAll();

            String submit = getRequest().getParameter("opera");
            // The save path validates the name, sends Code_, Name_ and Remark_ to the modify
            // service, and stops with the service message on failure.
            if (!Utils.isEmpty(submit)) {
                String name = getRequest().getParameter("name");
                if (Utils.isEmpty(name)) {
                    jspPage.setMessage("属性名称不允许为空！");
                    return jspPage;
                }
                String remark = getRequest().getParameter("remark");

                DataRow headIn = new DataRow();
                headIn.setValue("Code_", attrCode);
                headIn.setValue("Name_", name);
                headIn.setValue("Remark_", remark);
                ServiceSign svrModify = PdmServices.SvrClassAttr.modify.callLocal(this, headIn);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage("保存成功！");
            }
            // Failed deletes leave their message in this "TFrmClassAttr.modify" buffer, so it
            // appears here after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    //删除propertyCode所代表的属性记录
    public IPage delete() {
        // Deletes the attribute given by propertyCode; failure goes back to modify with the reason
        // in modify's buffer, success goes to the list with "删除成功!" in the list's buffer.
        String classCode = getRequest().getParameter("classCode");
        String code = getRequest().getParameter("propertyCode");
        // Two buffers are opened because the success and failure messages are meant for different
        // pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.modify");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            ServiceSign svr = PdmServices.SvrClassAttr.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", "删除失败：" + svr.dataOut().message());
                return new RedirectPage(this, "TFrmClassAttr.modify").put("classCode", classCode).put("code", code);
            }
            buffSearch.setValue("msg", "删除成功!");
            return new RedirectPage(this, "TFrmClassAttr?submit=true");
        }
    }

    /**
     * Copies the checked attribute names to the class code chosen in the combo box by appending a
     * new attribute under that class for each name, without a remark.
     */
    public IPage setOtherIndustry() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No checked boxes gives a null or empty array; both return to the list with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要应用的属性！");
                return new RedirectPage(this, "TFrmClassAttr");
            }

            String classCode = getRequest().getParameter("opera");
            if (Utils.isEmpty(classCode)) {
                buff.setValue("msg", "请先选择需要应用到的行业！");
                return new RedirectPage(this, "TFrmClassAttr");
            }
            StringBuilder builder = new StringBuilder();
            try {
                // Failures do not stop the loop; each adds one escaped line. For example, with two
                // names where only "颜色" fails, msg becomes "操作完成！其中：属性 颜色 应用失败，原因：…<br/>".
                for (String name : items) {
                    // 应用到其他行业
                    ServiceSign svr = PdmServices.SvrClassAttr.append.callLocal(this,
                            DataRow.of("ClassCode_", classCode, "Name_", name));
                    if (svr.isFail()) {
                        builder.append(String.format("属性 %s 应用失败，原因：%s",
                                escapeHtml(name),
                                escapeHtml(svr.dataOut().message()))).append("<br/>");
                    }
                }
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmClassAttr");
            }

            // An empty builder means every append succeeded, so only "操作完成！" is stored.
            if (!Utils.isEmpty(builder.toString())) {
                buff.setValue("msg", "操作完成！其中：" + builder.toString());
            } else {
                buff.setValue("msg", "操作完成！");
            }

        }
        return new RedirectPage(this, "TFrmClassAttr");
    }

    /**
     * Dispatches a function id through the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Returns "" for null and replaces & < > " ' with entities. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        // A single pass replaces each character once, so existing entities are escaped again:
        // "&lt;" becomes "&amp;lt;".
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
