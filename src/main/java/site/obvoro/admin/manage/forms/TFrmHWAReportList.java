/*
 * Admin pages for the list of system print reports, with three entry points. execute builds a
 * search form on Code_ and Public_, sends it to the report-list search service, and renders the
 * rows as stacked blocks on a phone or as a grid elsewhere. modify loads one report by class, file
 * name and file type, lets the page name, public flag and remark be edited, and saves them. detail
 * lists the accounts that use one report code. Each entry point opens a per-user MemoryBuffer and
 * uses its "msg" value to carry a notice across a redirect; the buffer is shown once and then
 * cleared.
 */
package site.obvoro.admin.manage.forms;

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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/* 系统报表列表 */
@Webform(module = "admin", name = "系统报表管理", group = MenuGroupEnum.基本设置)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class TFrmHWAReportList extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护系统的打印报表信息");
        // 界面内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAReportList")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.action("TFrmHWAReportList");
            search.buffer(buff);
            // The template id comes from the runtime class name, which gives
            // "TFrmHWAReportList_execute_search" here.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            // The report-code field is wrapped in the custom search button block and takes focus
            // when the page opens.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("报表编号", "Code_").autofocus(true)));
            search.addBlock(style.getBoolean("只查询公开报表", "Public_"));
            // The saved config is loaded before the request is read, so values submitted with the
            // request are applied on top of it.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // The search form's data row holds the Code_ and Public_ filters entered by the user
            // and is passed to the service as is.
            ServiceSign svr = AdminServices.SvrReportListManage.search.callLocal(this, search.dataRow());
            // On failure the page shows the service's message and skips the result view and the
            // pending-message check below.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataSet);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 itemBlock = new VuiBlock310101(chunk);
                itemBlock.slot0(blockStyle.getIt());
                itemBlock.slot1(blockStyle.getRowString2("帐套代码", "CorpNo_"));
                // The lambda reads from dataSet itself, not from a row argument. Its class, file
                // name and file type values therefore come from whichever record is current when
                // the URL is built.
                itemBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmHWAReportList.modify");
                    url.putParam("class", dataSet.getString("Class_"));
                    url.putParam("fileName", dataSet.getString("FileName_"));
                    url.putParam("fileType", dataSet.getString("FileType_"));
                    return url.getUrl();
                }));

                VuiBlock2101 corpBlock = new VuiBlock2101(chunk);
                corpBlock.slot0(blockStyle.getRowString2("公司名称", "ShortName_"));
                corpBlock.slot1(blockStyle.getRowString2("报名编号", "Code_"));

                VuiBlock2101 classBlock = new VuiBlock2101(chunk);
                classBlock.slot0(blockStyle.getRowString2("报名类名", "Class_"));
                classBlock.slot1(blockStyle.getRowString2("报表文件", "FileName_"));

                VuiBlock2101 nameBlock = new VuiBlock2101(chunk);
                nameBlock.slot0(blockStyle.getRowString2("报表名称", "ReportName_"));
                nameBlock.slot1(blockStyle.getRowString2("纸张名称", "PageName_"));

            } else {
                // The desktop grid shows more columns than the phone view, including usage count,
                // paper size, description and output type.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, "帐套代码", "CorpNo_", 4).setAlign("center");
                new StringField(grid, "公司名称", "ShortName_", 8);
                new StringField(grid, "报名编号", "Code_", 6);
                // The usage count links to detail only when the row has a report code. With an
                // empty Code_ the URL is left unset.
                new StringField(grid, "已使用", "Total_", 3).createUrl((row, url) -> {
                    String code = row.getString("Code_");
                    if (!Utils.isEmpty(code)) {
                        url.setSite("TFrmHWAReportList.detail");
                        url.putParam("code", code);
                    }
                });
                new StringField(grid, "报名类名", "Class_", 8);
                new StringField(grid, "报表文件", "FileName_", 12);
                new StringField(grid, "报表名称", "ReportName_", 8);
                new StringField(grid, "纸张名称", "PageName_", 8);
                new BooleanField(grid, "公用", "Public_", 3).setBooleanText("是", "").setAlign("center");
                new StringField(grid, "纸宽(mm)", "Width_", 4).setAlign("right");
                new StringField(grid, "纸高(mm)", "Height_", 4).setAlign("right");
                new StringField(grid, "报表描述", "Remark_", 8);
                // FileType_ is shown as a label: 0 gives "远程", 1 gives "本地PDF", and any other
                // value, such as 2, gives "Report".
                new StringField(grid, "输出", "FileType_", 3).createText((record, html) -> {
                    if (record.getInt("FileType_")==0){
                        html.print("远程");
                    }else if (record.getInt("FileType_")==1) {
                        html.print("本地PDF");
                    }else{
                        html.print("Report");
                    }
                });
                // The edit link passes the three key values that modify requires. Its parameter
                // names match those modify reads.
                new OperaField(grid).createUrl((row, url) -> {
                    url.setSite("TFrmHWAReportList.modify");
                    url.putParam("class", row.getString("Class_"));
                    url.putParam("fileName", row.getString("FileName_"));
                    url.putParam("fileType", row.getString("FileType_"));
                }).setAlign("center");
            }
            // 是否存在提示信息存储，存在就显示后删除之
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message is shown once and then blanked in the buffer, so a page refresh
            // does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更打印报表的基本信息");
        // 界面内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAReportList.modify")) {
            // 获取预设值
            String clazz = jspPage.getValue(buff, "class");
            // The class, file name and file type are all needed to locate the report. If any of
            // them is empty, the page returns with a message before the service is called.
            if ("".equals(clazz)) {
                jspPage.setMessage("class 报表类名不允许为空");
                return jspPage;
            }
            String fileName = jspPage.getValue(buff, "fileName");
            if ("".equals(fileName)) {
                jspPage.setMessage("class 报表类名不允许为空");
                return jspPage;
            }
            String fileType = jspPage.getValue(buff, "fileType");
            if ("".equals(fileType)) {
                jspPage.setMessage("class 报表类名不允许为空");
                return jspPage;
            }

            // The service is asked for the single report that matches the three values, and the
            // form is bound to its current record.
            ServiceSign svr = AdminServices.SvrReportListManage.download.callLocal(this,
                    DataRow.of("Class_", clazz, "FileName_", fileName, "FileType_", fileType));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmHWAReportList.modify");
            form.setId("modify");
            form.setRecord(dataSet.current());
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form by its id. With id "modify" the script becomes
            // submitForm('modify','modify').
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // These fields are read-only. Only the page name, public flag and remark below can be
            // changed by the user.
            new StringField(form, "帐套代码", "CorpNo_", 4).setReadonly(true);
            new StringField(form, "报名编号", "Code_", 6).setReadonly(true);
            new StringField(form, "报名类名", "Class_", 8).setReadonly(true);
            new StringField(form, "报表文件", "FileName_", 12).setReadonly(true);
            new StringField(form, "报表名称", "ReportName_", 8).setReadonly(true);
            new StringField(form, "纸宽(mm)", "Width_", 4).setReadonly(true);
            new StringField(form, "纸高(mm)", "Height_", 4).setReadonly(true);
            new StringField(form, "更新人员", "UpdateUser_").setReadonly(true);
            new StringField(form, "更新时间", "UpdateDate_").setReadonly(true);


            new StringField(form, "纸张名称", "PageName_", 8);
            new BooleanField(form, "公开", "Public_", 3);
            new StringField(form, "报表描述", "Remark_", 8);

            // This runs before the save check, so form.current() holds the posted values when it
            // is passed to the modify service.
            form.readAll();

            // 数据修改
            String submit = getRequest().getParameter("opera");
            // A save happens only when an "opera" parameter is present and non-empty. Without it
            // the page just shows the record.
            if (submit != null && !"".equals(submit)) {
                ServiceSign saveSvr = AdminServices.SvrReportListManage.modify.callLocal(this, form.current());
                if (saveSvr.isFail()) {
                    // Success or failure is stored as a message rather than shown directly,
                    // because the response is a redirect.
                    buff.setValue("msg", saveSvr.message());
                } else {
                    buff.setValue("msg", "修改成功！");
                }
                // After the redirect, the new request to modify finds the message in the buffer
                // and shows it once.
                return new RedirectPage(this, "TFrmHWAReportList.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 根据报表编号查询使用该报表的帐套列表
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询使用当前报表的帐套列表");
        // 界面内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmHWAReportList")) {
            // The code normally arrives from the usage-count link in the execute grid.
            String code = jspPage.getValue(buff, "code");
            ServiceSign svr = AdminServices.SvrReportListManage.detail.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                // On failure the message is read from the service's output data set, as in
                // execute.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            // Each row shows the report code and the account's code and short name.
            new StringField(grid, "报名编号", "RptCode_", 6).setAlign("center");
            new StringField(grid, "帐套代码", "CorpNo_", 4).setAlign("center");
            new StringField(grid, "公司名称", "ShortName_", 8);

            // 是否存在提示信息存储，存在就显示后删除之
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Function ids are dispatched through the base form's default call handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
