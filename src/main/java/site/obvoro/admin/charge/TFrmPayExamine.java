/*
 * Runs the admin review screen for account-book payment records. execute builds a search form and
 * sends its row to the remote ExaminePay service. It renders the results as stacked blocks on
 * phones or as a grid with per-row action links on desktop. examine approves one record through
 * Modify, cancel voids one through PayCancel, batchMakeCharge starts a recalculation through
 * AsyncCallCharge, and importExcel sends uploaded sheets to accountAdjustment. The actions that
 * return a RedirectPage store their outcome under key "msg" in the per-user MemoryBuffer named
 * "TFrmPayExamine" and then redirect to the list, which shows that message once and clears it.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.AsyncCallCharge;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Spring creates a new instance of this prototype-scoped bean for each lookup, so per-request
 * state in the form is not shared. Entry needs the service.book.manage permission.
 */
@Webform(module = "McPlatformRental", name = "帐套缴费审核", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-10")
public class TFrmPayExamine extends CustomForm {

    /**
     * Builds the list page in this order: set up the search form and its defaults, read the
     * request, query the service, render by device type, then add the flash message and the client
     * script.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("缴费审核");

        // execute, examine, cancel, batchMakeCharge and importExcel all open this same buffer
        // name, which is how their "msg" values reach this page. Try-with-resources closes it when
        // rendering finishes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPayExamine")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            search.action(this.getClass().getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_")
                    .autofocus(true));

            // On phones the filter blocks start hidden. On desktop they switch to 选择显示 and take a
            // separate template id, so the two devices do not share one search template.
            int display = ViewDisplay.默认隐藏.ordinal();
            // #region 模板编号重新定制
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // #endregion
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // #region pc端的模板编号重新定制
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                // #endregion
            }

            // The LinkedHashMap keeps insertion order, so 所有状态 (the empty key) is listed first.
            // Keys 0, 1 and 2 are the same Status_ codes that the result views label as pending,
            // effective and void.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            statusMap.put("0", "待审核");
            statusMap.put("1", "已生效");
            statusMap.put("2", "已作废");
            search.addBlock(style.getString("当前状态", "Status_")
                    .toMap(statusMap)).display(display);
            // These defaults are set before readAll further down, so values carried by the request
            // can replace them. A bare first visit asks for pending records paid today.
            search.dataRow().setValue("Status_", 0);

            search.addBlock(style.getDateRange("缴费日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(style.getDateRange("审核日期", "UpdateDate_From", "UpdateDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            // The saved configuration must load before readAll, so that values read from the
            // request are applied last.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // The whole search row is the service input. On failure the page shows the service
            // message and no result list.
            ServiceSign svr = AdminServices.TAppCharge.ExaminePay.callRemote(new CenterToken(this),
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone branch. Each lambda below reads dataOut's current record when it is called at
            // render time.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // Shows the company number and short name side by side in two spans of one custom
                // cell.
                block1.slot1(chunkCommonStyle
                        .getCustomString("", "CorpNo_",
                                () -> String.format("<span>%s</span><span>%s</span>", dataOut.getString("CorpNo_"),
                                        dataOut.getString("ShortName_"))));
                block1.slot2(chunkStyle.getOpera(() -> {
                    // 查看附件
                    UrlRecord url = new UrlRecord();
                    // tbNo joins CorpNo_ and UID_ with no separator, e.g. "C001" and "17" give
                    // "C00117". The status is passed along, and the link opens in a new window.
                    url.setSite("TFrmInsteadPay.uploadFile")
                            .putParam("tbNo", dataOut.getString("CorpNo_") + dataOut.getString("UID_"))
                            .putParam("status", dataOut.getString("Status_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }).text("查看"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The numeric PayType_ selects a label by position from the pay-type map's values,
                // in that map's iteration order.
                block2.slot0(chunkStyle.getRowNumber("缴费方式", "PayType_")
                        .toList(TypeSet.getPayType().values().toArray(new String[0])));
                // Status_ picks a label by position: 0 is pending, 1 is effective with the
                // SURE_STATUS icon, and 2 is void with the CANCLE_STATUS icon.
                block2.slot1(chunkStyle.getRowNumber("状态", "Status_").toList(new String[] { "待审核",
                        String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已生效", ImageConfig.SURE_STATUS()),
                        String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已作废",
                                ImageConfig.CANCLE_STATUS()) }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("金额", "PayMoney_").formatStyle("0.##"));
                block3.slot1(chunkStyle.getRowNumber("藤币", "PayTcoin_").formatStyle("0.##"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("登记人员", "AppName_"));
                // A reviewer name is only shown once Status_ is no longer 0. A pending record
                // shows an empty cell even if UpdateName_ holds a value.
                block4.slot1(chunkCommonStyle.getCustomRowString("审核人员", "UpdateName_", () -> {
                    if (dataOut.getInt("Status_") != 0) {
                        return dataOut.getString("UpdateName_");
                    } else {
                        return "";
                    }
                }));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // An empty PayDate_ renders as an empty string. Otherwise only the date part of
                // the stored datetime is shown.
                block5.slot0(chunkCommonStyle.getCustomRowString("缴费日期", "PayDate_",
                        () -> Utils.isNotEmpty(dataOut.getString("PayDate_")) ? dataOut.getDatetime("PayDate_").getDate()
                                : ""));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // Same rule as the payment date: an empty value stays blank, and otherwise the
                // time of day is dropped.
                block6.slot0(chunkCommonStyle.getCustomRowString("审核时间", "UpdateDate_",
                        () -> Utils.isNotEmpty(dataOut.getString("UpdateDate_"))
                                ? dataOut.getDatetime("UpdateDate_").getDate()
                                : ""));

            } else {
                // Desktop branch: a grid over the same result set with two lines per record.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, "缴费日期", "PayDate_");
                AbstractField col12 = new StringField(grid, "公司别", "CorpNo_", 3);
                col12.setShortName("");
                new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
                // col3 is also read inside the operation column to put the pay-type text into the
                // void confirmation.
                RadioField col3 = new RadioField(grid, "缴费方式", "PayType_", 6);
                col3.add(TypeSet.getPayType().values().toArray(new String[0]));
                new DoubleField(grid, "金额", "PayMoney_", 2).setFormat("0.##");
                new DoubleField(grid, "藤币", "PayTcoin_", 2).setFormat("0.##");
                RadioField col6 = new RadioField(grid, "状态", "Status_", 4);
                col6.add(new String[] { "待审核",
                        String.format("<img src='%s' /> 已生效", ImageConfig.SURE_STATUS()),
                        String.format("<img src='%s' /> 已作废", ImageConfig.CANCLE_STATUS()) });
                new StringField(grid, "登记人员", "AppName_", 4);
                AbstractField col7 = new StringField(grid, "审核人员", "UpdateName_", 4);
                // Same rule as on phones: the reviewer name is printed only when Status_ is not 0.
                col7.createText((record, html) -> {
                    if (record.getInt("Status_") != 0) {
                        html.print(record.getString("UpdateName_"));
                    }
                });

                AbstractField col8 = new StringField(grid, "审核时间", "UpdateDate_", 6);
                OperaField col13 = new OperaField(grid, "附件", 3);
                col13.setValue("查看");
                col13.setShortName("");
                // Builds the same attachment link as the phone view, keyed by CorpNo_ plus UID_.
                col13.createUrl((record, url) -> {
                    url.setSite("TFrmInsteadPay.uploadFile")
                            .putParam("tbNo", record.getString("CorpNo_") + record.getString("UID_"))
                            .putParam("status", record.getString("Status_"));
                    url.setTarget("_blank");
                });
                col8.createText((record, html) -> {
                    html.print(record.getString("UpdateDate_"));
                });
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2);

                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setShortName("");
                // msg1 summarises the record for the void confirmation, e.g. PayMoney_ 100.50
                // formats with "0.##" as "100.5" and PayTcoin_ 200.0 as "200". The review and void
                // links appear only when the user code equals "admin", ignoring case.
                opera.createText((record, html) -> {
                    String msg1 = String.format("%s【%s】以【%s】方式充值了【%s】兑换了【%s】藤币",
                            record.getFastDate("PayDate_"),
                            record.getString("ShortName_"),
                            col3.getText(),
                            Utils.formatFloat("0.##", record.getDouble("PayMoney_")),
                            Utils.formatFloat("0.##", record.getDouble("PayTcoin_")));
                    if ("admin".equalsIgnoreCase(this.getUserCode())) {
                        html.print("<a href='TFrmPayExamine.examine?corpNo=%s&uid=%s'>审核</a> | ",
                                record.getString("CorpNo_"), record.getInt("UID_"));
                    }
                    if ("admin".equalsIgnoreCase(this.getUserCode())) {
                        String href = String.format("TFrmPayExamine.cancel?corpNo=%s&uid=%s",
                                record.getString("CorpNo_"), record.getInt("UID_"));
                        // The confirmation passes msg1 through TFrmExpenseExamine.jsString before
                        // embedding it. Confirming navigates to the cancel URL built above.
                        String alert = String.format(
                                "AlertByConfig({ title: \"作废提示\", message: \"%s\", confirm: function() { location.href = \"%s\" }, cancelText: \"取消\" })",
                                TFrmExpenseExamine.jsString(msg1 + ",是否作废记录？"), href);
                        html.print(String.format("<a href='javascript:void(0);' onclick='%s'>作废</a>", alert));
                    }
                    // Recalculation is offered only for effective records (Status_ 1). It calls
                    // the batchMakeCharge script function added at the end of execute, passing the
                    // row's company number.
                    if (record.getInt("Status_") == 1) {
                        html.print(" | <a href=\"javascript:batchMakeCharge('%s')\">回算</a>", record.getString("CorpNo_"));
                    }
                });
                // Runs for each output line and hides the line when the current record's Remark_
                // is an empty string.
                grid.setBeforeOutput(line -> {
                    String innerRemark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(innerRemark));
                });
                line1.getCell(1).setColSpan(12);

                // 崁入网格块
                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("代缴审核");

            // The message left by another action is shown, then reset to empty, so it does not
            // appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The client function shows a wait notice and calls batchMakeCharge. The corpNo query
            // parameter is added only when the argument is truthy, so a call with no argument
            // sends none.
            jspPage.addScriptFunction(html -> {
                html.println("function batchMakeCharge(corpNo){");
                html.println("\t\tshowMsg('系统正在处理您的请求...');");
                html.println("\t\tvar url = 'TFrmPayExamine.batchMakeCharge';");
                html.println("\t\tif(corpNo)");
                html.println("\t\t\turl += '?corpNo='+corpNo;");
                html.println("\t\tcallForm(url);");
                html.println("\t}");
            });
        }
        return jspPage;
    }

    /**
     * Handles two passes. A plain request loads the record by uid into a form. A request with
     * opera=modify checks the submitted values and, if they pass, marks the record effective and
     * redirects to the list.
     */
    public IPage examine() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPayExamine", "缴费审核");
        header.setPageTitle("审核缴费记录");

        // corpNo and uid come from the query string of the review link built in execute.
        String corpNo = this.getRequest().getParameter("corpNo");
        String uid = this.getRequest().getParameter("uid");

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The button passes "modify", which is the opera value checked below to tell a submission
        // from a first load.
        footer.addButton("确认审核", String.format("javascript:submitForm('%s','modify')", form.getId()));

        new StringField(form, "公司别", "CorpNo_").setReadonly(true);
        new StringField(form, "企业简称", "ShortName_").setReadonly(true);
        // The short name comes from the OurInfoList cache by company number and is not taken from
        // the request.
        form.current().setValue("ShortName_", OurInfoList.getShortName(corpNo));
        form.current().setValue("CorpNo_", corpNo);

        // Shows the pay-type name by looking up PayType_ as a key in the pay-type map.
        new StringField(form, "缴费方式", "payName").setReadonly(true).createText((record, html) -> {
            html.println(TypeSet.getPayType().get(record.getString("PayType_")));
        });
        DoubleField col1 = new DoubleField(form, "充值金额", "PayMoney_").setFormat("0.##");
        DoubleField col2 = new DoubleField(form, "兑换藤币", "PayTcoin_").setFormat("0.##");

        StringField col3 = new StringField(form, "备注", "Remark_");

        // readAll has to run before the check so that col1, col2 and col3 hold the submitted
        // values.
        form.readAll();

        String subimt = this.getRequest().getParameter("opera");
        if (subimt != null && "modify".equals(subimt)) {
            // 当金额不等志时，必定填写备注
            if (col1.getDouble() == col2.getDouble() || !"".equals(col3.getString())) {
                DataRow dataIn = new DataRow();
                // The form values are copied, then UID_ from the query and Status_ 1 are added, so
                // Modify receives the record marked effective.
                dataIn.copyValues(form.current());
                dataIn.setValue("UID_", uid);
                dataIn.setValue("Status_", 1);
                ServiceSign svr = AdminServices.TAppCharge.Modify.callRemote(new CenterToken(this), dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 记录审核结果并返回列表
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPayExamine")) {
                    buff.setValue("msg", String.format("【%s】审核成功！", form.current().getString("ShortName_")));
                }
                return new RedirectPage(this, "TFrmPayExamine");
            } else {
                jspPage.setMessage("金额不相等时必须填写备注！");
            }
        }

        // Reached on a first load, or when the remark check fails. The record is fetched by UID_
        // alone, and its current row is put into the form even when the call failed and a message
        // was set.
        ServiceSign svr = AdminServices.TAppCharge.ExaminePay.callRemote(new CenterToken(this),
                DataRow.of("UID_", uid));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
        }
        form.setRecord(svr.dataOut().current());
        
        form.readAll();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sction = new UISheetHelp(toolbar);
        sction.addLine("请按要求填写");

        return jspPage;
    }

    /**
     * Voids the record given by uid and corpNo, stores either the service message or a success
     * note for the list, and redirects there whatever the outcome.
     */
    public IPage cancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPayExamine")) {
            String uid = this.getRequest().getParameter("uid");
            String corpNo = this.getRequest().getParameter("corpNo");
            ServiceSign svr = AdminServices.TAppCharge.PayCancel.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid, "CorpNo_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "缴费记录作废成功！");
            }
        }
        return new RedirectPage(this, "TFrmPayExamine");
    }

    /**
     * corpNo may be absent when the client script was called without an argument. It is passed to
     * callCharge as read, and the stored note tells the user that the result arrives later as a
     * message.
     */
    public IPage batchMakeCharge() throws DataValidateException, WorkingException, ServiceExecuteException {
        String corpNo = this.getRequest().getParameter("corpNo");
        AsyncCallCharge app = new AsyncCallCharge(this);
        app.callCharge(corpNo);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPayExamine")) {
            buff.setValue("msg", "回算申请正在执行中，回算完成后系统会自动发送消息给您，谢谢！");
        }
        return new RedirectPage(this, "TFrmPayExamine");
    }

    /**
     * Renders the upload form and also handles its submissions. The exportTemplate and importFile
     * buttons each carry the data "true", and the head of the import data set shows which one was
     * pressed.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("帐套余额调整");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 注意
        new UISheetHelp(toolbar).addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        // 渲染表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 文件上传
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 下载模板
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入文件
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 提示
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" showMsg('系统正在调整相关帐套请稍等...');");
            html.print("});");
        });

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId(TFrmPayExamine.class.getSimpleName() + ".importExcel");
            imp.init();
            // After exportTemplate, which holds the response, the method returns null so that no
            // page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {// 下载模板
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                // An empty data set means no file was chosen. Otherwise each record is passed to
                // readFileData, and its rows go to excelAppend as one batch.
                if (dset.eof()) {// 没有选择文件
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        this.excelAppend(data, form, objType);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure is shown inside the form as its message text instead of
            // propagating.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 增加数据
    private void excelAppend(DataSet data, UIForm form, String objType) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        Map<String, List<String>> msgMap = new HashMap<String, List<String>>();
        msgMap.put("success", new ArrayList<String>());
        msgMap.put("fail", new ArrayList<String>());
        ServiceSign svr = AdminServices.TAppCharge.accountAdjustment.callRemote(new CenterToken(this), data);
        if (svr.isFail()) {
            msgMap.get("fail").add(svr.dataOut().message());
        } else { // 将日志保存起来
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("success") == true) {
                    msgMap.get("success").add(dataOut.getString("msg"));
                } else {
                    msgMap.get("fail").add(dataOut.getString("msg"));
                }
            }

        }
        new UIText(form).setText("<p>导入成功</p>");
        new UIText(form).setText(
                "<textarea rows='5' style='width: 60%' readonly='readonly'>" + getListString(msgMap.get("success"))
                        + "</textarea>");
        new UIText(form).setText("<p>导入失败</p>");
        new UIText(form).setText(
                "<textarea rows='5' style='width: 60%' readonly='readonly'>" + getListString(msgMap.get("fail"))
                        + "</textarea>");
    }

    /**
     * Joins the entries with newlines and no trailing separator, e.g. ["a","b","c"] gives
     * "a\nb\nc" and an empty list gives "". A separator is added only once the text built so far
     * is non-empty, so ["", "b"] gives "b".
     */
    private String getListString(List<String> list) {
        String item = "";
        for (String str : list) {
            if (item.length() > 0) {
                item = item + "\n" + str;
            } else {
                item = item + str;
            }
        }
        return item;
    }

    /**
     * Dispatch of a function id is left to the parent's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
