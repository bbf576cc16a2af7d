/*
 * Serves an admin page for keeping product categories per industry: listing them, editing one and
 * adding one. execute builds a search form whose industry choices come from a remote industry
 * list, then sends the search row to a remote search. It renders the results as stacked blocks on
 * phones or as a grid elsewhere, with each row linking to upIndustry. upIndustry and addIndustry
 * show a form and, only when the request carries "opera", call the remote Modify or Append
 * service. On success they put a message in the per-user memory buffer named "TFrmHWAOptions" and
 * redirect to the list, where execute shows that message once and clears it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "admin", name = "系统参数管理", group = MenuGroupEnum.基本设置)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class TFrmHWAOptions extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("系统参数管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统参数管理，用于维护各行业的商品大类");

        footer.addButton("增加", "TFrmHWAOptions.addIndustry");

        // All three methods open the buffer under the same user code and key, so a message written
        // by upIndustry or addIndustry is readable here; try-with-resources closes it on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAOptions")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.buffer(buff);
            search.action("TFrmHWAOptions");

            DataRow dataIn = new DataRow();
            // 默认搜索
            dataIn.setValue("Code_", "*");
            // These defaults are put in the row before readAll, so a submitted Code_ or MaxRecord_
            // replaces them; with no submission the search sends Code_ "*" and a 500-record limit.
            dataIn.setValue("MaxRecord_", 500);
            search.dataRow(dataIn);

            // Phones get the hidden-by-default display and the plain template; any other client
            // gets the selectable display and the "_pc" template, and that value is used later
            // only for the Code_ field.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("大类名称", "Name_"), "MaxRecord_"));

            // The industry list is requested with an empty DataSet; if it fails, the page returns
            // with only the error message and no search or results are built.
            ServiceSign svr = AdminServices.SvrPartClass.GetIndustryList.callRemote(new CenterToken(this), new DataSet());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            FormStringField fdIndustry = formStyle.getString("行业", "Industry_");
            // The first industry returned, if any, becomes the default filter. It is set before
            // readAll, so a submitted industry replaces it.
            if (ds.first())
                search.dataRow().setValue("Industry_", ds.getString("Industry_"));
            while (ds.fetch())
                fdIndustry.toMap(ds.getString("Industry_"), ds.getString("Industry_"));
            // The industry field is always shown, unlike Code_, whose visibility depends on the
            // client type chosen above.
            search.addBlock(fdIndustry).display(ViewDisplay.强制显示.ordinal());

            search.addBlock(formStyle.getString("大区代码", "Code_")).display(display);

            search.loadConfig(this);
            // Reading the request after the defaults are set is what lets submitted values
            // override them; reversing the two steps would discard the user's filters.
            search.readAll(getRequest(), "submit");

            // The whole search row goes to the remote search, including defaults and submitted
            // fields such as Industry_, Code_, Name_ and MaxRecord_; a failure stops rendering and
            // shows only the message.
            ServiceSign svr1 = AdminServices.SvrPartClass.SearchClass1.callRemote(new CenterToken(this),
                    search.dataRow());
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("行业", "Industry_"));
                // The link is built from dataOut's current record, so it carries that record's
                // Code_, Name_ and Industry_ to upIndustry, which prefills its form from those
                // parameters.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmHWAOptions.upIndustry");
                    url.putParam("Code_", dataOut.getString("Code_"));
                    url.putParam("Name_", dataOut.getString("Name_"));
                    url.putParam("Industry_", dataOut.getString("Industry_"));
                    return url.getUrl();
                }).text("修改"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("大类代码", "Code_"));
                block11.slot1(blockStyle.getRowString2("大类名称", "Name_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("更新人员", "UpdateName_"));
                block2.slot1(blockStyle.getRowString2("建档人员", "AppName_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString2("更新日期", "UpdateDate_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("建档日期", "AppDate_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, "行业", "Industry_", 4);
                new StringField(grid, "大类代码", "Code_", 2);
                new StringField(grid, "大类名称", "Name_", 4);
                new StringField(grid, "更新人员", "UpdateName_", 4);
                new DateTimeField(grid, "更新日期", "UpdateDate_", 6);
                new StringField(grid, "建档人员", "AppName_", 4);
                new DateTimeField(grid, "建档日期", "AppDate_", 6);
                OperaField fd = new OperaField(grid);
                fd.setValue("修改");
                // The callback gets the record for the row being drawn and passes the same three
                // parameters as the phone link, so both layouts open upIndustry with identical
                // prefill.
                fd.createUrl((record, url) -> {
                    url.setSite("TFrmHWAOptions.upIndustry");
                    url.putParam("Code_", record.getString("Code_"));
                    url.putParam("Name_", record.getString("Name_"));
                    url.putParam("Industry_", record.getString("Industry_"));
                });
            }
            // A non-empty message left by a successful save is shown on this page and then
            // blanked, so reloading the list does not show it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The first visit without "opera" only renders a form prefilled from the Code_, Name_ and
     * Industry_ query parameters; a request carrying "opera" sends the form row to Modify.
     */
    public IPage upIndustry() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu("TFrmHWAOptions", "系统参数管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统参数管理修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAOptions")) {
            String code = getRequest().getParameter("Code_");
            String name = getRequest().getParameter("Name_");
            String industry = getRequest().getParameter("Industry_");

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmHWAOptions.upIndustry");
            form.setId("upIndustry");

            StringField fdIndustry = new StringField(form, "行业", "Industry_");
            // Prefill values are written before readAll, so posted values take their place when
            // the form is submitted.
            form.current().setValue(fdIndustry.getField(), industry);

            StringField fdCode = new StringField(form, "大类代码", "Code_");
            // Code_ is read-only on this form, so the user cannot change the code of the record
            // sent to Modify.
            fdCode.setReadonly(true);
            form.current().setValue(fdCode.getField(), code);

            StringField fdName = new StringField(form, "大类名称", "Name_");
            form.current().setValue(fdName.getField(), name);
            form.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // Without an "opera" parameter the method only displays the form; nothing is saved.
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            {
                // The form's current row, with the industry, code and name it holds after readAll,
                // is what Modify receives; on failure the same form is returned with the service
                // message, keeping the entered values.
                ServiceSign svr = AdminServices.SvrPartClass.Modify.callRemote(new CenterToken(this), form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // The message must go into the buffer because the redirect starts a new request,
                // and only the buffer carries it across to execute.
                buff.setValue("msg", "修改成功!");
                return new RedirectPage(this, "TFrmHWAOptions");
            }
        }

    }

    /**
     * Same flow as upIndustry, but every field is editable, the industry starts as "渔具用品" until
     * the request supplies one, and the row goes to Append.
     */
    public IPage addIndustry() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu("TFrmHWAOptions", "系统参数管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统参数管理增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAOptions")) {

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmHWAOptions.addIndustry");
            form.setId("addIndustry");

            StringField fdIndustry = new StringField(form, "行业", "Industry_");
            form.current().setValue(fdIndustry.getField(), "渔具用品");

            new StringField(form, "大类代码", "Code_");
            new StringField(form, "大类名称", "Name_");
            form.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            if (getRequest().getParameter("opera") == null)
                return jspPage;

            {
                // Append gets the row as read from the request; a failure keeps the user on the
                // filled-in form with the service message.
                ServiceSign svr = AdminServices.SvrPartClass.Append.callRemote(new CenterToken(this), form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // Stored before the redirect so the list page can show it once and then clear it.
                buff.setValue("msg", "添加成功!");
                return new RedirectPage(this, "TFrmHWAOptions");
            }
        }
    }

    /**
     * Dispatch by function id is left entirely to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
