/*
 * Serves an admin area of pages for backing up data, for ERP sync status records and for pushing
 * documents to an external system. The backup page's button runs a script that navigates to
 * synchronize with the chosen dates. synchronize collects master data and document rows from nine
 * local services into one XML document and streams it back as a file download. The ERP pages list
 * sync records in a grid, and modify edits one record's status. The push flow runs syncRW to list
 * and select documents, appendToRW to queue an async task, loadSyncStatus to poll it and
 * showSyncResult to show the task output. Each page keeps a per-user MemoryBuffer keyed by the
 * class name plus the method, which holds search values and a one-shot "msg" notice.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.SyncRiWaDatabase;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the page in the menu under TWebSysDataCheck and guards it with the backup permission.
 * Prototype scope gives each lookup of this Spring bean its own instance, so per-request state on
 * the form is not shared.
 */
@Webform(module = "it", name = "系统数据备份", group = MenuGroupEnum.其它工具)
@Submenu(order = 10, parent = "TWebSysDataCheck", subname = "数据备份")
@Permission("other.system.backup")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-01")
public class TFrmDateBak extends CustomForm {

    /**
     * Extension point for plugins: every implementation found by PluginsFactory in execute
     * receives the toolbar's URL list and may add its own links to it.
     */
    public interface TFrmDateBak_executeImpl extends PluginsImpl {
        void execute_addSheetUrl(UISheetUrl sheetUrl);
    }

    /**
     * Builds the backup entry page: two date inputs, a backup button, help text, plugin links and,
     * when enabled, a link to the ERP status query.
     */
    @Override
    public IPage execute() {
        // 创建pageJSP
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("系统数据备份");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmDateBak.class.getSimpleName())) {
            // The script reads the inputs by the ids DateFrom_ and DateTo_, so those ids must stay
            // equal to the DateField codes below. The backup is then a plain GET to synchronize
            // with fromDate and toDate in the query string, not a form submit.
            jspPage.addScriptFunction(html -> {
                html.println("function synchronize(){");
                html.println("var fromDate = $('#DateFrom_').val();");
                html.println("var toDate = $('#DateTo_').val();");
                html.println("window.location.href = \"TFrmDateBak.synchronize?fromDate=\" + fromDate + \"&toDate=\" + toDate;");
                html.println("  }");
            });

            // On phones the standard phone toolbar is hidden for this page.
            if (getClient().isPhone()) {
                jspPage.addScriptCode(html -> {
                    html.println("hidePhoneToolBar();");
                });
            }

            // 创建表单
            UIFormVertical form = jspPage.createForm();
            // The form posts back to this same default page, so it only redisplays and never
            // triggers a backup.
            form.setAction(TFrmDateBak.class.getSimpleName());

            // 创建表单日期输入元件
            DateField fdDateFrom = new DateField(form, "起始日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The start date defaults to the first day of the current month, and the end date
            // below to its last day.
            form.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(form, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            form.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            form.readAll();

            //创建底部
            UIFooter footer = jspPage.getFooter();
            // The footer button calls the synchronize() script function defined above. The dates
            // therefore travel as query parameters rather than as posted form fields.
            footer.addButton("备份", "javascript:synchronize()");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("按时间范围将系统数据导出备份");
            UISheetUrl urls = new UISheetUrl(toolbar);
            // Plugins add their links before the ERP link, so any plugin links appear first in the
            // list.
            List<TFrmDateBak_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmDateBak_executeImpl.class);
            pluginsList.forEach(plugins -> plugins.execute_addSheetUrl(urls));
            // The ERP status link is only offered when the EnableSyncERP option is on for this
            // company. syncERP itself does not check the option.
            boolean enableSyncERP = EnableSyncERP.isOn(this);
            if (enableSyncERP) {
                urls.addUrl().setName("ERP同步系统状态查询").setSite(TFrmDateBak.class.getSimpleName() + ".syncERP");
            }
        }

        return jspPage;
    }

    //ERP同步系统状态
    public IPage syncERP() {
        // 创建pageJSP
        UICustomPage jspPage = new UICustomPage(this);
        // Shows sync records filtered by date range, document number, status, document kind and
        // data text, in a grid with a link on each row to modify. The breadcrumb leads back to the
        // backup page.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmDateBak.class.getSimpleName(), "系统数据备份");
        header.setPageTitle("ERP同步系统状态查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("ERP同步状态查询");

        // This buffer is separate from the one used by execute because its key adds ".syncERP".
        // The search form is created with it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmDateBak.class.getSimpleName() + ".syncERP")) {
            // Long sync payloads sit in two-column cells, and break-all lets them wrap inside the
            // cell instead of stretching the table.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("$('td[colspan=2]').css('word-break', 'break-all')");
            });

            // 创建表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmDateBak.class.getSimpleName() + ".syncERP");

            // 创建表单日期输入元件
            DateField fdAppDateFrom = new DateField(search, "起始日期", "AppDateFrom_");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today, so an unfiltered first visit shows only today's sync
            // records.
            search.current().setValue(fdAppDateFrom.getField(), new Datetime().getDate());

            DateField fdAppDateTo = new DateField(search, "截止日期", "AppDateTo_");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdAppDateTo.getField(), new Datetime().getDate());

            StringField fdTBNo = new StringField(search, "单据编号", "TBNo_");
            fdTBNo.setAutofocus(true);

            // Status codes 0, 1 and 2 are the values passed to the service. The empty key is the
            // option labelled as all statuses.
            OptionField fdStatus = new OptionField(search, "同步状态", "Status_");
            fdStatus.put("", "所有状态");
            fdStatus.put("0", "等待同步");
            fdStatus.put("1", "同步成功");
            fdStatus.put("2", "执行失败");

            // These document-kind codes must match the switch in the grid column below, which
            // turns the same codes back into names.
            OptionField fdProjCode = new OptionField(search, "单据类别", "ProjCode_");
            fdProjCode.put("", "所有单别");
            fdProjCode.put("TranOD", "销售订单");
            fdProjCode.put("TranBC", "销售单");
            fdProjCode.put("TranAK", "批发退货单");
            fdProjCode.put("FinishOD", "订单结案/反结案");
            fdProjCode.put("UpOutDate", "交期变更");

            StringField fdDataIn = new StringField(search, "数据查询", "DataIn_");

            ButtonField btnSearch = new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            //执行服务调取
            ServiceSign svr = StockServices.TAppSyncERPStatus.download.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            //创建tpl_form
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "单据类别", "ProjCode_", 4);
            col1.setShortName("");
            // Translates the stored code into its display name. For example TranBC shows as 销售单. A
            // code not in the list is printed as itself after escaping, so X<y prints as X&lt;y.
            col1.createText(((dataRow, html) -> {
                String projCode = dataRow.getString("ProjCode_");
                String projName;
                switch (projCode) {
                    case "TranOD":
                        projName = "销售订单";
                        break;
                    case "TranBC":
                        projName = "销售单";
                        break;
                    case "TranAK":
                        projName = "批发退货单";
                        break;
                    case "FinishOD":
                        projName = "订单结案/反结案";
                        break;
                    case "UpOutDate":
                        projName = "交期变更";
                        break;
                    default:
                        projName = escapeHtml(projCode);
                        break;
                }
                html.println(projName);
            }));

            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setShortName("");

            StringField col3 = new StringField(grid, "同步数据", "ShortDataIn_", 12);
            col3.createText((dataRow, html) -> {
                // The link toggles the element whose id is built from the record number, so the
                // third record toggles tr3_1. Its text is the short form of the data, escaped
                // before printing.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", dataRow.dataSet().recNo(), escapeHtml(dataRow.getString("ShortDataIn_")));
                html.print(url);
            });
            ExpendField expender = null;
            StringField col7 = null;
            // Phones get an explicit "more" expander column and a DataIn_ field placed in its own
            // line below. Desktop clients attach the full DataIn_ field to the grid's built-in
            // expander row instead.
            if (getClient().isPhone()) {
                expender = new ExpendField(grid, "更多", "", 3);
                expender.setShortName("");
                col7 = new StringField(grid, "", "DataIn_");
            } else {
                StringField col5 = new StringField(grid.getExpender(), "", "DataIn_");
            }
            // The labels are listed in the same order as status codes 0, 1 and 2 in the search
            // options above.
            RadioField col4 = new RadioField(grid, "同步状态", "Status_", 4).add("等待同步", "同步成功", "执行失败");
            col4.setShortName("状态");

            UserField col5 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            DateTimeField col6 = new DateTimeField(grid, "建档日期", "AppDate_");
            col6.setShortName("");

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's edit link opens modify with that record's UID_ as the uid parameter.
            opera.createUrl((dataRow, button) -> {
                button.setSite("TFrmDateBak.modify");
                button.putParam("uid", dataRow.getString("UID_"));
            });

            // Only phones get this multi-line layout, and desktop uses the columns in the order
            // they were created. On this path the expander is always set, because it was created
            // in the phone branch above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera, expender});
                grid.addLine().addItem(new AbstractField[]{col4, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                if (expender != null) {
                    grid.addLine().addItem(new AbstractField[]{col7}).setTable(true).setExpender(expender);
                }
            }

        }

        return jspPage;
    }


    //修改ERP同步状态
    public IPage modify() {
        // 创建pageJSP
        UICustomPage jspPage = new UICustomPage(this);
        // Breadcrumbs lead back to the backup page and to the status list.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmDateBak.class.getSimpleName(), "系统数据备份");
        header.addLeftMenu(TFrmDateBak.class.getSimpleName() + ".syncERP", "同步状态查询");
        header.setPageTitle("修改同步状态");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改同步状态");

        // The redirect after a save carries no uid, so the reloaded page depends on getValue
        // finding the uid through this buffer. The same buffer holds the one-shot "msg" notice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmDateBak.class.getSimpleName() + ".modify")) {
            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setAction(TFrmDateBak.class.getSimpleName() + ".modify");

            //创建底部
            UIFooter footer = jspPage.getFooter();
            // The second script argument "modify" is the value the save branch below looks for in
            // the opera parameter.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String uid = jspPage.getValue(buff, "uid");
            // An empty uid stops the page before any service call is made.
            if ("".equals(uid)) {
                jspPage.setMessage("uid 不允许为空");
                return jspPage;
            }

            //执行服务调取
            ServiceSign svr = StockServices.TAppSyncERPStatus.download.callLocal(this, new DataRow().setValue("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // No matching record turns the page into a warning that names the uid.
            if (dataOut.eof()) {
                return jspPage.showWarn(String.format("未查询到同步记录 %s", uid));
            }

            // The loaded row becomes the form record, so the fields below show its values. Kind
            // and number are read-only, and only the status can change.
            form.setRecord(dataOut.current());

            StringField fdProjCode = new StringField(form, "单据类别", "ProjCode_");
            fdProjCode.setReadonly(true);
            StringField fdTBNo = new StringField(form, "单据编号", "TBNo_");
            fdTBNo.setReadonly(true);

            OptionField fdStatus = new OptionField(form, "同步状态", "Status_");
            fdStatus.put("0", "等待同步");
            fdStatus.put("1", "同步成功");
            fdStatus.put("2", "执行失败");

            form.readAll();

            // The save runs only when opera is "modify". A GET from the list link has no opera and
            // just shows the record.
            String submit = getRequest().getParameter("opera");
            if (submit != null && "modify".equals(submit)) {
                // Only UID_ and the chosen status are sent, with the status as an integer 0, 1 or
                // 2.
                svr = StockServices.TAppSyncERPStatus.modify.callLocal(this, new DataRow()
                        .setValue("UID_", uid)
                        .setValue("Status_", fdStatus.getInt()));

                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // Post-redirect-get: the notice is parked in the buffer and the browser is
                // redirected. A page refresh then cannot resubmit the change.
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, TFrmDateBak.class.getSimpleName() + ".modify");
            }

            // Shows a pending notice once and then clears it, so a later visit does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Writes the backup straight to the response and returns nothing. It expects fromDate and
     * toDate as yyyy-MM-dd query parameters, as built by the script on the entry page.
     */
    public void synchronize() throws Exception {
        String fromDate = getRequest().getParameter("fromDate");
        String toDate = getRequest().getParameter("toDate");

        // 生成XML文档
        DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
        Document xmlDoc=documentBuilder.newDocument();

        //生成根标签
        Element backupElement = xmlDoc.createElement("backup");
        //添加备份信息节点
        Element backupinfoEle = xmlDoc.createElement("backupinfo");
        // Dates are stored with slashes, so yyyy-MM-dd becomes yyyy/MM/dd. The company, user and
        // today's date record who made the backup and when.
        backupinfoEle.setAttribute("from",fromDate.replace("-","/"));
        backupinfoEle.setAttribute("to",toDate.replace("-","/"));
        backupinfoEle.setAttribute("corpno",this.getCorpNo());
        backupinfoEle.setAttribute("appuser", this.getUserCode());
        backupinfoEle.setAttribute("appdate", new Datetime().getDate().replace("-","/"));
        backupElement.appendChild(backupinfoEle);
        //设置根标签
        xmlDoc.appendChild(backupElement);

        //创建本地服务
        createLocalService(xmlDoc,backupElement,fromDate,toDate);


        //生成文件
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer tformer = tf.newTransformer();
        // Indented output keeps the backup file readable by hand.
        tformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The file name is the company number followed by today's date as yyyyMMdd, with a .xml
        // extension. Each backup writes to its own uniquely named temporary file.
        String fileName = getCorpNo() + new Datetime().getDate().replace("-","") + ".xml";
        // The file is written into the system's temporary directory and only exists until the
        // download below has finished.
        File outFile = File.createTempFile(fileName, null);
        // The DOM is serialized into the temporary file, and that file is then copied to the
        // response.
        tformer.transform(new DOMSource(xmlDoc), new StreamResult(outFile));

        //返回文件
        this.getResponse().setContentType("application/octet-stream;charset=UTF-8");
        this.getResponse().setHeader("Content-Disposition", "attachment;filename=" + fileName);
        // The finally block deletes the temporary file even when streaming to the client fails.
        try {
            ServletOutputStream os = this.getResponse().getOutputStream();
            try (FileInputStream fis = new FileInputStream(outFile)) {
                // The buffer is sized from available(), which for a freshly opened local file is
                // its length, so the loop normally reads the whole file in one pass.
                int size = fis.available();
                byte[] bb = new byte[size];
                while (fis.read(bb) != -1) {
                    os.write(bb);
                }
            }
            // The response stream is flushed and closed here because the method returns no page
            // for the framework to render.
            os.flush();
            os.close();
        } finally {
            //文件删除
            outFile.delete();
        }
    }

    /**
     * Calls nine local services with the same TBDate_From and TBDate_To range and appends a
     * section for each that returns rows. getDataOutElseThrow turns any service failure into
     * ServiceExecuteException, which ends the whole backup. An empty result just leaves its
     * section out.
     */
    private void createLocalService(Document xmlDoc, Element backupElement, String fromDate, String toDate) throws TransformerException, ServiceExecuteException {
        //cus客商
        ServiceSign svr1 = CrmServices.TAppCusInfo.Get_CusInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut1 = svr1.getDataOutElseThrow();
        if (!dataOut1.eof()) {
            // The head value "ele" is how cusOrPartOrSupElement learns which element name to
            // create, here cusinfo.
            dataOut1.head().setValue("ele", "cusinfo");
            cusOrPartOrSupElement(xmlDoc, backupElement, dataOut1);
        }
        //sup供应商
        ServiceSign svr2 = ScmServices.TAppSupInfo.Get_SupInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut2 = svr2.getDataOutElseThrow();
        if(!dataOut2.eof()){
            dataOut2.head().setValue("ele","supinfo");
            cusOrPartOrSupElement(xmlDoc, backupElement, dataOut2);
        }
        //product商品
        ServiceSign svr3 = StockServices.TAppPartStock.Get_PartInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut3 = svr3.getDataOutElseThrow();
        if(!dataOut3.eof()){
            dataOut3.head().setValue("ele","partstock");
            cusOrPartOrSupElement(xmlDoc, backupElement, dataOut3);
        }

        //销售单
        ServiceSign svr4 = TradeServices.TAppTranB1H.Get_BCInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut4 = svr4.getDataOutElseThrow();
        if(!dataOut4.eof()){
            // A document section records its kind code and its header and body table names, which
            // document() writes as attributes of the table element.
            dataOut4.head().setValue("TB_","BC");
            dataOut4.head().setValue("Tableh_","TranB1H");
            dataOut4.head().setValue("TableB_","TranB1B");
            document(xmlDoc, backupElement, dataOut4);
        }
        //入库单
        ServiceSign svr5 = TradeServices.TAppTranB2H.Get_BEInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut5 = svr5.getDataOutElseThrow();
        if(!dataOut5.eof()){
            dataOut5.head().setValue("TB_","BE");
            dataOut5.head().setValue("Tableh_","TranB2H");
            dataOut5.head().setValue("TableB_","TranB2B");
            document(xmlDoc, backupElement, dataOut5);
        }
        //采购单
        ServiceSign svr6 = TradeServices.TAppTranB2H.Get_AGInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut6 = svr6.getDataOutElseThrow();
        if (!dataOut6.eof()) {
            // Purchase orders (AG) and purchase returns (AI) reuse the TranB2H/TranB2B table names
            // of the receipt section, and only TB_ tells them apart.
            dataOut6.head().setValue("TB_","AG");
            dataOut6.head().setValue("Tableh_","TranB2H");
            dataOut6.head().setValue("TableB_","TranB2B");
            document(xmlDoc, backupElement, dataOut6);
        }
        //采购退货单
        ServiceSign svr7 = TradeServices.TAppTranB2H.get_AIInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut7 = svr7.getDataOutElseThrow();
        if (!dataOut7.eof()) {
            dataOut7.head().setValue("TB_","AI");
            dataOut7.head().setValue("Tableh_","TranB2H");
            dataOut7.head().setValue("TableB_","TranB2B");
            document(xmlDoc, backupElement, dataOut7);
        }
        //预收款类型
        ServiceSign svr8 = TradeServices.TAppTranA2H.Get_ABInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut8 = svr8.getDataOutElseThrow();
        if (!dataOut8.eof()) {
            dataOut8.head().setValue("TB_","AB");
            dataOut8.head().setValue("Tableh_","TranA2H");
            dataOut8.head().setValue("TableB_","TranA2B");
            document(xmlDoc, backupElement, dataOut8);
        }
        //付款单
        ServiceSign svr9 = TradeServices.TAppTranB2H.Get_BGInfo.callLocal(this, new DataRow().setValue("TBDate_From",fromDate).setValue("TBDate_To",toDate));
        DataSet dataOut9 = svr9.getDataOutElseThrow();
        if (!dataOut9.eof()) {
            // Payments (BG) use the TranA2H/TranA2B tables of the advance-receipt section.
            // document() also drops UPControl_ for this kind only.
            dataOut9.head().setValue("TB_","BG");
            dataOut9.head().setValue("Tableh_","TranA2H");
            dataOut9.head().setValue("TableB_","TranA2B");
            document(xmlDoc, backupElement, dataOut9);
        }
    }

    //客商/商品 根据dataOut添加子节点
    private boolean cusOrPartOrSupElement(Document xmlDoc,Element backupElement,DataSet dataOut) throws TransformerException {
        //创建cusinfo
        Element ele = xmlDoc.createElement(dataOut.head().getString("ele"));
        //创建item
        while (dataOut.fetch()) {
            // Each fetched row becomes one item, and each allowed field becomes field code="Name_"
            // holding the value as text. Fields not on the list are dropped.
            Element itemEle = xmlDoc.createElement("item");
            //创建字段
            for (String field : dataOut.fields().names()) {
                // One whitelist serves customers, suppliers and products alike. A field missing
                // from a dataset is simply never seen in the loop, so it is not written.
                if("Code_".equals(field)||"Brand_".equals(field)||"Class1_".equals(field)||"Class2_".equals(field)||"Class3_".equals(field)||"Desc_".equals(field)||"Spec_".equals(field)||"Unit_".equals(field)||
                        "ErpCode_".equals(field)||"ShortName_".equals(field)||"Name_".equals(field)||"Contact_".equals(field)||"Address_".equals(field)||"SalesCode_".equals(field)||"ERPSalesCode_".equals(field)||"ERPCode_".equals(field)){
                    Element fieldEle = xmlDoc.createElement("field");
                    fieldEle.setTextContent(dataOut.getString(field));
                    fieldEle.setAttribute("code",field);
                    itemEle.appendChild(fieldEle);
                }
            }
            ele.appendChild(itemEle);
        }
        // The section element is attached only after all its items are built, and the method
        // always reports true.
        backupElement.appendChild(ele);

        return true;
    }

    //单据 根据dataOut添加子节点
    private boolean document (Document xmlDoc,Element backupElement,DataSet dataOut) {
        // The table element carries the kind code and the header and body table names that
        // createLocalService put into the head.
        Element tableEle = xmlDoc.createElement("table");
        tableEle.setAttribute("tb",dataOut.head().getString("TB_"));
        tableEle.setAttribute("tableh",dataOut.head().getString("Tableh_"));
        tableEle.setAttribute("tableb",dataOut.head().getString("TableB_"));

        //创建表单(订单)
        String tbNo = "";
        // Rows arrive flattened, with the header repeated on each detail row. Consecutive rows
        // with the same TBNo_ are grouped into one form holding one head and one record per row.
        // For example, rows A, A, B give form A with two records and form B with one. A number
        // that reappears later, not next to its first run, starts a second form with the same
        // tbno.
        Element formEle = null;
        while (dataOut.fetch()) {
            // Because tbNo starts as an empty string, the first row always opens a form.
            if (!tbNo.equals(dataOut.getString("TBNo_"))) {
                formEle = xmlDoc.createElement("form");
                formEle.setAttribute("tbno",dataOut.getString("TBNo_"));
                Element headEle = xmlDoc.createElement("head");
                boolean hasDeptCode = false;
                for (String field : dataOut.fields().names()) {
                    // Header fields are taken only from the row that opens the form. Later rows of
                    // the same document contribute only record fields.
                    if ("TBDate_".equals(field) || "CusCode_".equals(field)||"TOriAmount_".equals(field)
                            ||"UpdateUser_".equals(field)||"UpdateDate_".equals(field)||"AppUser_".equals(field)||"AppDate_".equals(field)
                            ||"ERPCode_".equals(field)||"ERPSalesCode_".equals(field)||"DeptCode_".equals(field)||"SupCode_".equals(field)||"Remark_".equals(field)){
                        Element fieldEle = xmlDoc.createElement("field");
                        if ("TBDate_".equals(field)){
                            // TBDate_ is reduced to its date part and written with slashes, for
                            // example yyyy/MM/dd.
                            fieldEle.setTextContent(dataOut.getFastDate(field).getDate().replace("-","/"));
                        }else {
                            if ("AppDate_".equals(field)||"UpdateDate_".equals(field)) {
                                // AppDate_ and UpdateDate_ keep their full text, and only the
                                // dashes change. So yyyy-MM-dd HH:mm:ss becomes yyyy/MM/dd
                                // HH:mm:ss.
                                fieldEle.setTextContent(dataOut.getString(field).replace("-","/"));
                            }else {
                                fieldEle.setTextContent(dataOut.getString(field));
                            }
                        }
                        fieldEle.setAttribute("code", field);
                        headEle.appendChild(fieldEle);
                        if ("DeptCode_".equals(field)) {
                            hasDeptCode = true;
                        }
                    }
                }
                //创建空字段
                if (!hasDeptCode) {
                    Element fieldEle = xmlDoc.createElement("field");
                    fieldEle.setTextContent("");
                    fieldEle.setAttribute("code", "DeptCode_");
                    headEle.appendChild(fieldEle);
                }
                formEle.appendChild(headEle);
            }
            //创建字段
            Element recordEle = xmlDoc.createElement("record");
            for (String field : dataOut.fields().names()) {
                // For payment documents (BG), UPControl_ is left out of the records even though it
                // is on the list below.
                if ("BG".equals(dataOut.head().getString("TB_"))){
                    if ("UPControl_".equals(field)) {
                        continue;
                    }
                }
                // Remark_ is on both lists, so it appears in the head and again in every record.
                if ("PartCode_".equals(field)||"It_".equals(field)||"Desc_".equals(field)||"Spec_".equals(field)||"Unit_".equals(field)
                        ||"Num_".equals(field)||"OriUp_".equals(field)||"SpareNum_".equals(field)||"CWCode_".equals(field)||"UPControl_".equals(field)||"Remark_".equals(field)){
                    Element fieldEle = xmlDoc.createElement("field");
                    fieldEle.setTextContent(dataOut.getString(field));
                    fieldEle.setAttribute("code", field);
                    recordEle.appendChild(fieldEle);
                }
            }
            formEle.appendChild(recordEle);
            // Appending a node that is already a child moves it to the end under DOM rules.
            // Re-appending the same form on each row therefore leaves one copy in the table.
            tableEle.appendChild(formEle);
            // Remembers the current number so the next row can tell whether it continues this
            // document.
            tbNo = dataOut.getString("TBNo_");
        }
        backupElement.appendChild(tableEle);

        return true;
    }

    /**
     * Reads and edits the company's target-database setting for the external sync. The option key
     * and title come from the SyncRiWaDatabase bean, and both the read and the save go through the
     * central service with a CenterToken.
     */
    public IPage setRWDataBase() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmVineOptions.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmDateBak", "系统数据备份");
        header.addLeftMenu("TFrmDateBak.syncRW", "同步到日瓦");
        header.setPageTitle("设置同步数据库");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置同步到日瓦的数据库");

        SyncRiWaDatabase option = Application.getBean(SyncRiWaDatabase.class);
        String code = option.getKey();
        String title = option.getTitle();

        ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue
                .callRemote(new CenterToken(this),
                        new DataRow() {{
                            setValue("CorpNo_", getCorpNo());
                            setValue("Code_", code);
                        }});
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();

        //创建表单
        UIFormVertical form = jspPage.createForm();
        form.setAction(TFrmDateBak.class.getSimpleName() + ".setRWDataBase");
        // The returned option row is copied into the form, so Value_ shows the current setting.
        form.current().copyValues(dataOut.current());

        StringField fdValue = new StringField(form, title, "Value_");

        form.readAll();

        //创建底部
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        // Any non-empty opera parameter counts as a save. The value is read directly from the
        // request parameter, and a blank value is refused before anything is sent.
        if (!(submit == null || "".equals(submit))) {
            String value = getRequest().getParameter("Value_");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage("同步数据库不允许为空！");
                return jspPage;
            }

            // The option's code and title are sent again with the value, so a save can store the
            // option under the same key and name.
            svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), new DataRow() {{
                setValue("CorpNo_", getCorpNo());
                setValue("Code_", code);
                setValue("Name_", title);
                setValue("Value_", value);
            }});

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("设置成功！");
        }

        return jspPage;
    }


    /**
     * Lists documents in a date range with checkboxes so the selected ones can be sent to the
     * external system. A failure while checking permission shows only the error.
     */
    public IPage syncRW(){
        // 创建pageJSP
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmDateBak.class.getSimpleName(), "系统数据备份");
        header.setPageTitle("同步到日瓦");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("将单据同步到日瓦系统");

        try {
            DataRow headOut = AdminServices.SvrDateBak.allowSyncData.callLocal(this, new DataRow()).getHeadOutElseThrow();
            // The link to the database setting page is only offered when allowSyncData reports
            // IsAllowSync as true.
            if (headOut.getBoolean("IsAllowSync")) {
                section.addLine("若需更换同步数据库，请点击左侧链接【设置同步数据库】进行设置");
                UISheetUrl urls = new UISheetUrl(toolbar);
                urls.addUrl().setSite(TFrmDateBak.class.getSimpleName() + ".setRWDataBase").setName("设置同步数据库");
            }
        } catch (ServiceExecuteException e1) {
            jspPage.setMessage(e1.getMessage());
            return jspPage;
        }

        //创建底部
        UIFooter footer = jspPage.getFooter();
        // The check-all box targets the checkboxes named tbNos. The sync button hands the
        // appendToRW endpoint to the waitSynch script.
        footer.setCheckAllTargetId("tbNos");
        footer.addButton("同步", "javascript:waitSynch('TFrmDateBak.appendToRW', '0')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmDateBak.class.getSimpleName() + ".syncRW")) {
            jspPage.addScriptFile("js/wait/wait.js");
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");

            jspPage.addScriptCode(html -> {
                html.print("blockCheck();");
            });

            // 生成查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmDateBak.class.getSimpleName() + ".syncRW");

            DateField dateFrom = new DateField(search, "起始日期", "DateFrom_");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateFrom.setRequired(true);
            // Both dates are required and default to today.
            search.current().setValue(dateFrom.getField(), new Datetime().getDate());

            DateField dateTo = new DateField(search, "截止日期", "DateTo_");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateTo.setRequired(true);
            search.current().setValue(dateTo.getField(), new Datetime().getDate());

            ButtonField btnSearch = new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            String submit = getRequest().getParameter("submit");
            DataSet dataOut = new DataSet();
            // The search service runs only when the query button has submitted. On a first visit
            // the grid is bound to an empty DataSet and shows no rows.
            if (!Utils.isEmpty(submit)) {
                try {
                    dataOut = AdminServices.SvrDateBak.searchSyncData.callLocal(this, search.current()).getDataOutElseThrow();
                } catch (ServiceExecuteException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }

            //创建tpl_form
            UIForm form = new UIForm(jspPage.getContent());
            // The grid sits inside a form with a fixed id, so the checkboxes in its rows belong to
            // one form.
            form.setId("toAcc_form");

            DataGrid grid = jspPage.createGrid(form, dataOut);

            AbstractField it = new ItField(grid);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                // Each checkbox value joins the document number and kind with a backtick, for
                // example A001`BC. appendToRW splits on that backtick, and both parts are escaped
                // before printing.
                html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s\"/>", escapeHtml(dataRow.getString("TBNo_")), escapeHtml(dataRow.getString("TB_")));
            });

            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "单据类型", "TBName_", 4);
            StringField col4 = new StringField(grid, "对象代码", "ObjCode_", 4);
            StringField col5 = new StringField(grid, "对象简称", "ObjName_", 6);
            StringField col6 = new StringField(grid, "对象全称", "Name_", 7);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, select});
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            }

            // Shows a pending notice once and then clears it from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * JSON endpoint that queues one async task holding the selected documents. It returns a
     * message id and a polling URL for loadSyncStatus.
     */
    public IPage appendToRW() {
        JsonPage jsonPage = new JsonPage(this);

        // The values are read under the name tbNos[], not the checkbox name tbNos. An empty
        // selection is refused before any task is created.
        String[] tbNos = getRequest().getParameterValues("tbNos[]");

        if (tbNos == null || tbNos.length <= 0) {
            return jsonPage.setResultMessage(false, "请选择要同步的单据！");
        }

        AsyncService app = new AsyncService(this);
        app.setSign(AdminServices.SvrDateBak.syncToRW);
        app.setSubject("同步数据到日瓦");

        DataSet dataIn = app.dataIn();
        // Each selected value becomes one input row. A001`BC gives TBNo_ A001 and TB_ BC.
        for (String tbNo : tbNos) {
            String[] arr = tbNo.split("`");
            dataIn.append();
            dataIn.setValue("TBNo_", arr[0]);
            dataIn.setValue("TB_", arr[1]);
        }

        if (!app.exec()) {
            return jsonPage.setResultMessage(false, app.message());
        }

        // The queued task is identified by _msgId_ in the output head. Without it there is nothing
        // to poll, so the call is reported as failed.
        String messageId = app.dataOut().head().getString("_msgId_");
        if (Utils.isEmpty(messageId)) {
            return jsonPage.setResultMessage(false, "异步任务生成错误，没有返回任务执行编号");
        }

        jsonPage.put("messageId", messageId);
        // The client polls this URL with the message id to follow the task.
        UrlRecord url = UrlRecord.builder("TFrmDateBak.loadSyncStatus")
                .put("messageId", messageId).build();
        jsonPage.put("messageUrl", url.getUrl());

        return jsonPage.setResultMessage(true, "同步数据到日瓦 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
    }

    /**
     * Poll endpoint that reads the task's message record remotely and reports wait, error or done.
     * Only the done case returns success together with a result URL.
     */
    public IPage loadSyncStatus() {
        JsonPage jsonPage = new JsonPage(this);

        String messageId = getRequest().getParameter("messageId");
        if (Utils.isEmpty(messageId)) {
            return jsonPage.setResultMessage(false, "messageId 不允许为空");
        }

        ServiceSign query = AdminServices.TAppMessage.download.callRemote(
                new CenterToken(this), new DataRow().setValue("UID_", messageId));
        DataSet dataOut = query.dataOut();
        if (query.isFail()) {
            return jsonPage.setResultMessage(false, dataOut.message());
        }

        // 检查任务是否执行完成，如果任务仍然处于 “等待/处理中”，继续提醒等待
        int process = dataOut.getInt("Process_");
        // Process_ is compared against enum ordinals, so the stored integer depends on the
        // declaration order of MessageProcess. A working task is still reported to the client as
        // wait.
        if (MessageProcess.wait.ordinal() == process || MessageProcess.working.ordinal() == process) {
            jsonPage.put("process", MessageProcess.wait.name());
            return jsonPage.setResultMessage(false, "系统正在处理您的请求...");
        }

        // 检查任务是否执行完成，如果执行错误
        else if (MessageProcess.error.ordinal() == process) {
            jsonPage.put("process", MessageProcess.error.name());
            // 通知用户错误
            UrlRecord url = UrlRecord.builder("FrmMessages.show")
                    .put("msgId", messageId).build();
            jsonPage.put("messageUrl", url.getUrl());
            return jsonPage.setResultMessage(false, "同步任务执行失败请查看消息详情或联系客服协助");
        }

        // 通知用户任务执行完成，自动打开结果
        UrlRecord url = UrlRecord.builder("TFrmDateBak.showSyncResult")
                .put("messageId", messageId).build();
        jsonPage.put("resultUrl", url.getUrl());
        return jsonPage.setResultMessage(true, "同步任务执行成功，正在前往打开结果");
    }

    /**
     * Rebuilds the finished task from the message Content_ and shows its output rows, giving kind,
     * number and result for each document.
     */
    public IPage showSyncResult() throws JsonProcessingException {
        // 创建pageJSP
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmDateBak.class.getSimpleName(), "系统数据备份");
        header.addLeftMenu("TFrmDateBak.syncRW", "同步到日瓦");
        header.setPageTitle("同步结果");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("日瓦同步执行结果");

        String messageId = getRequest().getParameter("messageId");
        if (Utils.isEmpty(messageId)) {
            jspPage.setMessage("messageId 不允许为空");
            return jspPage;
        }

        ServiceSign query = AdminServices.TAppMessage.download.callRemote(
                new CenterToken(this), new DataRow().setValue("UID_", messageId));
        DataSet dataOut = query.dataOut();
        if (query.isFail()) {
            jspPage.setMessage(dataOut.message());
            return jspPage;
        }

        String content = dataOut.getString("Content_");
        // AsyncService.read restores the task from the stored content, so its dataOut holds what
        // the sync service returned.
        AsyncService task = new AsyncService(this).read(content);
        DataSet dataSet = task.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, "单别", "TB_", 4);
        TBLinkField col2 = new TBLinkField(grid, "单号", "TBNo_");
        col2.setShortName("");
        StringField col3 = new StringField(grid, "结果", "Result_", 10);

        // As on the other grids, only phones get an explicit line layout here.
        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{it, col2});
            grid.addLine().addItem(new AbstractField[]{col1}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col3});
        }

        return jspPage;
    }

    /**
     * Passes the function id straight to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters for use in element text and in quoted attributes,
     * and turns null into an empty string. For example, a<b"c becomes a&lt;b&quot;c.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The builder starts at the input's length and grows as entities such as &amp; lengthen
        // the output.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

}
