/*
 * Serves the admin page for maintaining product classes, with three entry points. execute shows a
 * search form and a grid of classes from SvrPartClass.SearchClass1, and each row links to modify.
 * append registers a new class, with an optional logo upload, through SvrPartClass.Append. modify
 * loads one class by code, previews its logo, saves through SvrPartClass.Modify and then redirects
 * to itself. Per-user MemoryBuffer objects carry state between requests: execute and append share
 * the "TFrmPartClass" buffer, and modify keeps its code and one-shot message in
 * "TFrmPartClass.modify".
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.FileUpload;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 商品大类维护
 */
@Webform(module = "admin", name = "商品大类维护", group= MenuGroupEnum.基本设置)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class TFrmPartClass extends CustomForm {

    /**
     * Builds the search form first and then the result grid, so the service query uses the
     * criteria already merged from defaults, saved config and the request.
     */
    public IPage execute() throws WorkingException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品大类维护");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("行业大类维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmPartClass.append");

        // The buffer is open only inside this try block, so every read or write of the one-shot
        // message has to happen before the block ends.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartClass")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            var form = new VuiForm(jspPage.getContent());
            form.strict(false);
            form.buffer(buff);
            form.action("TFrmPartClass");
            form.dataRow(new DataRow());
            
            // Phones get the group and code fields hidden by default with the plain template;
            // other clients get the 选择显示 mode and a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // PC端默认显示
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var vForm = form.defaultStyle();
            // The name field is wrapped with a custom search button that is also given the
            // MaxRecord_ field name.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(vForm.getString("大类名称", "Name_").autofocus(true), "MaxRecord_"));
            //  获取所有行业
            var industrys = this.getIndustries();
            //数据处理
            Map<String, String> fdIndustry = new LinkedHashMap<>();
            // Key and label are the same industry text, so the dropdown shows and submits
            // identical values; LinkedHashMap keeps the order returned by the service.
            for (var industry : industrys) {
                fdIndustry.put(industry, industry);
            }
            form.addBlock(vForm.getString("大类组别", "Industry_").toMap(fdIndustry)).display(display);
            // The first industry, if any class is registered yet, becomes the default group until
            // the request supplies another.
            if (!industrys.isEmpty())
                form.dataRow().setValue("Industry_", industrys.get(0));
            // Uses the same display mode as the group field, so both stay hidden together on
            // phones.
            form.addBlock(vForm.getString("大类代码", "Code_")).display(display);
            // These defaults are set before loadConfig and readAll, so saved settings or request
            // values can replace them; with no override, the query asks for at most 500 rows.
            form.dataRow().setValue("MaxRecord_", 500); 
            
            form.loadConfig(this);
            // Only after this merge does the data row hold the final criteria that are sent to the
            // service below.
            form.readAll(this.getRequest(), "submit");

            // 请求服务
            var svr = AdminServices.SvrPartClass.SearchClass1.callRemote(new CenterToken(this), form.dataRow());
            // On failure the page shows the service message and returns with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
         
            // Each column below binds a grid heading to a field of the returned DataSet; the width
            // numbers (6, 4, 8) are passed as given.
            var dbGrid = jspPage.createGrid(jspPage.getContent(), ds);
            var it = new ItField(dbGrid);
            var col1 = new StringField(dbGrid, "行业名称", "Industry_", 6);
            var col2 = new StringField(dbGrid, "大类代码", "Code_", 4);
            var col3 = new StringField(dbGrid, "大类名称", "Name_", 6);
            col3.setShortName("");
            var col4 = new UserField(dbGrid, "更新人员", "UpdateUser_", "UpdateName_");
            var col5 = new StringField(dbGrid, "更新日期", "UpdateDate_", 8);
            var col6 = new UserField(dbGrid, "更新人员", "AppUser_", "AppName_");
            var col7 = new StringField(dbGrid, "建档日期", "AppDate_", 8);
            var opera =  new OperaField(dbGrid);            
            opera.setShortName("");
            // Every row links to modify and passes its own Code_ as the "code" parameter, which
            // modify reads to load that class.
            opera.createUrl((row, url) -> {
                url.setSite("TFrmPartClass.modify");
                url.putParam("code", row.getString("Code_"));
            });
            // 手机版
            if(this.getClient().isPhone()) {
                dbGrid.addLine().addItem(it, col3, opera);
                dbGrid.addLine().addItem(col1, col2).setTable(true);
                dbGrid.addLine().addItem(col4, col5).setTable(true);
                dbGrid.addLine().addItem(col6, col7).setTable(true);
            }
            // The message is shown once and then cleared in the buffer, so a reload does not
            // repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage append() throws FileUploadException, IOException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", "商品大类维护");
        header.setPageTitle("新增商品大类");

        var search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmPartClass.append");
        search.setId("append");
        // Multipart encoding is needed because the form carries the logo file along with the text
        // fields.
        search.setEnctype("multipart/form-data");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

        var fdIndustry = new StringField(search,"大类组别", "Industry_");
        // Pre-fills the group with the Industry_ value read through the buffer that execute's
        // search form uses, so a new class defaults to the group being browsed.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartClass")) {
            var industry = jspPage.getValue(buff, "Industry_");
            search.current().setValue(fdIndustry.getField(), industry);
        }        
        var fdName = new StringField(search,"大类名称", "Name_");
        fdName.setAutofocus(true);        
        var fdCode = new StringField(search,"大类代码", "Code_");
        new UploadField(search,"大类Logo", "Class1Logo_");
        // 读取数据
        search.readAll();

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("登记商品大类");
        section1.addLine("大类代码一经确定，不允许更改");

        var up = new FileUpload(this);
        // Declares which fields FileUpload should read from the multipart body; "opera" acts as
        // the marker of a real submission.
        up.setFieldName("opera", "Industry_", "Name_", "Code_", "Class1Logo_");
        String submit = up.getValue("opera");
        // With no "opera" value this is a first visit, so the blank form is returned without
        // uploading or calling the service.
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // Stores logos in a folder named after the current corp number, e.g. "<corp>/Class1Logo".
        up.setFolderName(String.format("%s/Class1Logo", this.getCorpNo()));
        up.setFileType(".jpg", ".jpeg", ".png");
        up.upload();
        String class1Logo = "";
        // Only the first uploaded file's address is used; when no list comes back, Class1Logo_ is
        // sent as an empty string.
        List<FileUpload.FileInfo> list = up.getFileList("Class1Logo_");
        if (list != null) {
            class1Logo = list.get(0).getAddress();
        }
        DataRow headIn = new DataRow();
        headIn.setValue("Class1Logo_", class1Logo);
        headIn.setValue("Industry_", up.getValue("Industry_"));
        headIn.setValue("Name_", up.getValue("Name_"));
        headIn.setValue("Code_", up.getValue("Code_"));
        var svr = AdminServices.SvrPartClass.Append.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage(String.format("商品大类【%s】保存成功！", headIn.getString("Name_")));
        // After a successful save, name and code are cleared while the group stays, so several
        // classes in one group can be entered one after another.
        search.current().setValue(fdName.getField(), "");
        search.current().setValue(fdCode.getField(), "");
        return jspPage;
    }

    public IPage modify() throws FileUploadException, IOException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", "商品大类维护");
        header.setPageTitle("修改商品大类");

        // modify keeps its own buffer, separate from the list page's. The redirect after saving
        // passes no code, so the page relies on this lookup to find the class again.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            // An empty code stops the page before any service call, showing only the error
            // message.
            if ("".equals(code)) {
                jspPage.setMessage("大类代码不允许为空！");
                return jspPage;
            }

            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmPartClass.modify");
            search.setId("modify");
            search.setEnctype("multipart/form-data");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // The same search service is queried with only Code_, and the current row of the
            // result is treated as the class being edited.
            var svr = AdminServices.SvrPartClass.SearchClass1.callRemote(new CenterToken(this), DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataRow head = dataSet.current();
            
            // The record is attached before the fields are created so they show the stored values;
            // readAll below then lays any submitted values over them.
            search.setRecord(head);
            new StringField(search,"行业名称", "Industry_");
            var fdName = new StringField(search,"大类名称", "Name_");
            fdName.setAutofocus(true); 
            // Code is read-only because it identifies the row sent to Modify and, as the help text
            // says, cannot change once set.
            new StringField(search,"大类代码", "Code_").setReadonly(true);
            new UploadField(search,"大类Logo", "Class1Logo_");
            // The preview box is added only when a logo address is stored; the address is turned
            // into a full file URL by ObvoroOss.
            if (!"".equals(head.getString("Class1Logo_"))) {
                UIGroupBox box =  new UIGroupBox(jspPage.getContent());
                UISpan span = new UISpan(box);
                span.setText("<img src='%s'/>", ObvoroOss.getCommonFile(head.getString("Class1Logo_")));
                span.setCssStyle("text-align: center;display: block;");
            }

            search.readAll();

            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("商品大类修改！");

            var section2 = new UISheetUrl(toolbar);
            // Links to the class attribute page for the same code.
            section2.addUrl().setName("大类属性维护").setSite("TFrmClassAttr").putParam("code", code);

            var up = new FileUpload(this);
            up.setFieldName("opera", "Industry_", "Name_", "Code_", "Class1Logo_");
            String submit = up.getValue("opera");
            if (submit != null && !"".equals(submit)) {
                up.setFolderName(String.format("%s/Class1Logo", this.getCorpNo()));
                up.setFileType(".jpg", ".jpeg", ".png");
                up.upload();
                // If no file was uploaded this time, Class1Logo_ goes to Modify as an empty
                // string.
                String class1Logo = "";
                List<FileUpload.FileInfo> list = up.getFileList("Class1Logo_");
                if (list != null) {
                    class1Logo = list.get(0).getAddress();
                }
                DataRow headIn = new DataRow();
                headIn.setValue("Class1Logo_", class1Logo);
                headIn.setValue("Industry_", up.getValue("Industry_"));
                headIn.setValue("Name_", up.getValue("Name_"));
                headIn.setValue("Code_", up.getValue("Code_"));
                var svrOut = AdminServices.SvrPartClass.Modify.callRemote(new CenterToken(this), headIn);
                if (svrOut.isFail()) {
                    jspPage.setMessage(svrOut.dataOut().message());
                    return jspPage;
                }
                // The success message is parked in the buffer and the page redirects, so a browser
                // refresh does not post the form again; the next GET shows the message once and
                // clears it.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "TFrmPartClass.modify");
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Collects the Industry_ column in service order, including any repeats it returns; on failure
     * it throws WorkingException, which aborts execute.
     */
    private List<String> getIndustries() throws WorkingException {
        List<String> items = new ArrayList<>();
        var svr = AdminServices.SvrPartClass.GetIndustryList.callRemote(new CenterToken(this), new  DataSet());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();

        while (ds.fetch()) {
            items.add(ds.getString("Industry_"));
        }
        return items;
    }

    /**
     * Routes the requested function id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
