/*
 * Serves the admin pages that register, list, edit and delete consumption records for company
 * account sets, each backed by a remote TAppCharge service called with a CenterToken built from
 * this form. execute lists account sets and links each one to list with its corpNo; list queries
 * that company's records and offers modify and delete links on pending rows. append and modify
 * post form values to the matching service and report the outcome on the same page. delete writes
 * its outcome under "msg" in the buffer keyed "TFrmExpense.list" and redirects, and list shows
 * that message once and then clears it, so both methods must keep using the same buffer key.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each lookup its own instance, so request-bound state such as getRequest()
 * is not shared between users.
 */
@Webform(module = "McPlatformRental", name = "帐套消费登记", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-10")
public class TFrmExpense extends CustomForm {

    /**
     * Entry page: reads a free-text search, asks TAppCharge.Standard for matching account sets,
     * and renders them as phone blocks or as a desktop grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user and page name, so the search text survives between visits;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpense")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            // Starts empty; readAll fills it from the request and buffer, and this same row is
            // then sent unchanged as the service input.
            search.dataRow(new DataRow());
            search.strict(false);
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // 数据查询
            ServiceSign svr = AdminServices.TAppCharge.Standard.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the service message is shown, and no grid or toolbar help is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据显示
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("公司简称", "ShortName_").hideTitle(true));
                // The lambda reads CorpNo_ from dataOut's current record at the moment it runs, so
                // each block's link carries that record's company.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmExpense.list");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    return url.getUrl();
                }).text("消费登记"));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The status labels come from TypeSet.getCorpNoStatus() in the map's value order,
                // which is how the stored Status_ value is shown as text.
                block2.slot0(chunkStyle.getRowNumber("帐套状态", "Status_").toList(TypeSet.getCorpNoStatus().values().toArray(new String[0])));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
                // Same label list as the phone view, so both layouts show the same text for a
                // given status.
                var col3 = new RadioField(grid, "帐套状态", "Status_", 4);
                col3.add(TypeSet.getCorpNoStatus().values().toArray(new String[0]));
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setShortName("");
                opera.setValue("消费登记");
                // Each row's link is built from its own record, giving for example
                // TFrmExpense.list?corpNo= plus that row's CorpNo_.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmExpense.list");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });
            }
            
            // 添加说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sction = new UISheetHelp(toolbar);
            sction.addLine("消费登记");
        }
        return jspPage;
    }

    /**
     * Record list for one company: builds the search form, queries ExpenseSearch with the criteria
     * plus CorpNo_, and renders the results with edit and delete links for pending rows.
     */
    public IPage list() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmExpense", "消费登记");
        header.setPageTitle("消费登记列表");
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpense.list")) {
            // corpNo is read through the page buffer; delete redirects here with no corpNo
            // parameter, so this lookup is what keeps the same company selected afterwards.
            String corpNo = jspPage.getValue(buff, "corpNo");
            
            // The add button passes the same corpNo on, so a new record belongs to the company
            // being listed.
            footer.addButton("新增消费", String.format("TFrmExpense.append?corpNo=%s", corpNo));

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "企业简称", "ShortName_").setReadonly(true);
            search.current().setValue("ShortName_", OurInfoList.getShortName(corpNo));

            DateField fdDateFrom = new DateField(search, "消费起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today before readAll, so a first visit lists only today's
            // records until the user widens the range.
            search.current().setValue(fdDateFrom.getField(), new FastDate());

            DateField fdDateTo = new DateField(search, "消费截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // The empty key means no status filter; "0", "1" and "2" are the same codes that the
            // grid labels and the pending-row check below use.
            OptionField fdStatus = new OptionField(search, "当前状态", "Status_");
            fdStatus.put("", "所有状态");
            fdStatus.put("0", "待审核");
            fdStatus.put("1", "已生效");
            fdStatus.put("2", "已作废");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 数据查询
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.current());
            // Set after copyValues, so the company always comes from corpNo and not from any
            // submitted CorpNo_ value.
            dataIn.setValue("CorpNo_", corpNo);
            ServiceSign svr = AdminServices.TAppCharge.ExpenseSearch.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new DateField(grid, "消费日期", "ExpenseDate_");
            AbstractField col2 = new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
            var col3 = new RadioField(grid, "消费项目", "ExpenseProject_", 6);
            col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));
            AbstractField col4 = new DoubleField(grid, "消费金额", "ExpenseTcoin_", 4).setFormat("0.##");
            var col6 = new RadioField(grid, "当前状态", "Status_", 4);
            // Labels are listed in code order 0, 1, 2; the effective and voided ones prepend a
            // status icon image.
            col6.add("待审核", String.format("<img src='%s'> 已生效", ImageConfig.SURE_STATUS()), String.format("<img src='%s'> 已作废", ImageConfig.CANCLE_STATUS()));
            AbstractField col5 = new StringField(grid, "备注", "Remark_", 6);
            AbstractField col7 = new StringField(grid, "登记人员", "AppName_", 6);
            AbstractField col8 = new StringField(grid, "修改人员", "UpdateName_", 6);
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setShortName("");
            // Runs per row; only records with Status_ 0 (pending) get modify and delete links, and
            // other rows get an empty cell.
            opera.createText((record, html) -> {
                // Builds the confirm text; for example, an amount of 12.0 is formatted as "12" and
                // 12.5 as "12.5" by the "0.##" pattern.
                String msg = String.format("%s登记【%s】在【%s】中消费了【%s藤币】", record.getFastDate("ExpenseDate_"), record.getString("ShortName_"), col3.getText(), Utils.formatFloat("0.##",record.getDouble("ExpenseTcoin_")));
                if(record.getInt("Status_") == 0) {
                    html.print("<a href='TFrmExpense.modify?corpNo=%s&uid=%s'>修改</a> | ", record.getString("CorpNo_"), record.getInt("UID_"));
                    html.print("<a href='TFrmExpense.delete?corpNo=%s&uid=%s' ", record.getString("CorpNo_"), record.getInt("UID_"));
                    // The message is escaped by toJsLiteral because it sits inside a single-quoted
                    // JavaScript string within a double-quoted onclick attribute, and a quote in
                    // ShortName_ would otherwise end either one.
                    html.print("onclick=\"return confirm('%s,是否删除该记录？');\">删除</a>", toJsLiteral(msg));
                }
            });
            // 移动版表格式显示
            if (getClient().isPhone()) {
                // On phones the same columns are regrouped into stacked lines, with the later
                // lines shown as small tables.
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("消费登记列表");

            // Clearing the buffered message after showing it makes the delete result appear only
            // once and not on later visits.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Add page: renders an empty form for corpNo and, when posted with opera "append", sends the
     * form row to ExpenseAppend.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmExpense", "消费登记");
        header.addLeftMenu("TFrmExpense.list", "消费登记列表");
        header.setPageTitle("新增消费");
        // corpNo comes only from the request, so this page relies on the link from list to supply
        // it.
        String corpNo = getRequest().getParameter("corpNo");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The button passes "append", which is the value checked against the opera parameter
        // below.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        form.setAction("TFrmExpense.append");
        new StringField(form, "公司别", "CorpNo_").setReadonly(true);
        form.current().setValue("CorpNo_", corpNo);
        OptionField col1 = new OptionField(form, "消费项目", "ExpenseProject_");
        for (String key : TypeSet.getExpenseProject().keySet()) {
            col1.put(key, TypeSet.getExpenseProject().get(key));
        }
        AbstractField col2 = new StringField(form, "消费金额", "ExpenseTcoin_");
        col2.setRequired(true).setPlaceholder("不能为空（币种：藤币）");
        new StringField(form, "备注", "Remark_");
        
        form.readAll();
        String submit = getRequest().getParameter("opera");
        // Without opera=append the request only renders the form, so opening the page never saves
        // anything.
        if (submit != null && "append".equals(submit)) {
            // Only an empty amount is rejected here; any other validation of the amount is left to
            // the service.
            if ("".equals(col2.getString())) {
                jspPage.setMessage("消费金额不允许为空！");
                return jspPage;
            }
            // The whole form row is posted: CorpNo_, ExpenseProject_, ExpenseTcoin_ and Remark_.
            ServiceSign svr = AdminServices.TAppCharge.ExpenseAppend.callRemote(new CenterToken(this), form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("保存成功！");
        }

        // 添加说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sction = new UISheetHelp(toolbar);
        sction.addLine("请按要求填写");
        sction.addLine("消费金额币种为藤币");
        return jspPage;
    }

    /**
     * Edit page: when posted with opera "modify" it saves through ExpenseModify, and in every case
     * it then reloads the record by uid so the form shows stored values.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmExpense", "消费登记");
        header.addLeftMenu("TFrmExpense.list", "消费登记列表");
        header.setPageTitle("修改消费");
        String corpNo = getRequest().getParameter("corpNo");
        String uid = getRequest().getParameter("uid");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        new StringField(form, "公司别", "CorpNo_").setReadonly(true);
        form.current().setValue("CorpNo_", corpNo);
        OptionField col1 = new OptionField(form, "消费项目", "ExpenseProject_");
        for (String key : TypeSet.getExpenseProject().keySet()) {
            col1.put(key, TypeSet.getExpenseProject().get(key));
        }
        // Unlike the add page, the amount is a DoubleField formatted with "0.##", so a stored 12.0
        // is shown as "12".
        AbstractField col2 = new DoubleField(form, "消费金额", "ExpenseTcoin_").setFormat("0.##");
        col2.setRequired(true).setPlaceholder("不能为空（币种：藤币）");
        new StringField(form, "备注", "Remark_");
        
        form.readAll();
        String submit = getRequest().getParameter("opera");
        if (submit != null && "modify".equals(submit)) {
            if ("".equals(col2.getString())) {
                jspPage.setMessage("消费金额不允许为空！");
                return jspPage;
            }
            // The form has no UID_ field, so the record id is added from the uid request parameter
            // before posting.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(form.current());
            dataIn.setValue("UID_", uid);
            ServiceSign svr = AdminServices.TAppCharge.ExpenseModify.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("保存成功！");
        }

        // Runs after a save as well, so the form always shows what the service now holds and not
        // the values just typed.
        ServiceSign svr = AdminServices.TAppCharge.ExpenseSearch.callRemote(new CenterToken(this), DataRow.of("UID_", uid));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        // setRecord binds the fetched row, and the second readAll applies the request onto that
        // record.
        form.setRecord(svr.dataOut().current());
        form.readAll();

        // 添加说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sction = new UISheetHelp(toolbar);
        sction.addLine("请按要求填写");
        sction.addLine("消费金额币种为藤币");
        return jspPage;
    }

    /**
     * Delete action: renders no page of its own; it calls ExpenseDelete with uid and corpNo and
     * redirects back to list.
     */
    public IPage delete() {
        // Uses list's buffer key so that the message written here is the one list reads and
        // clears.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpense.list")) {
            String uid = getRequest().getParameter("uid");
            String corpNo = getRequest().getParameter("corpNo");
            ServiceSign svr = AdminServices.TAppCharge.ExpenseDelete.callRemote(new CenterToken(this), DataRow.of("UID_", uid, "CorpNo_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        // The redirect carries no parameters, so list finds its company through the buffer.
        return new RedirectPage(this, "TFrmExpense.list");
    }

    /**
     * Dispatches the requested function code through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    private static String toJsLiteral(String value) {
        // Sized to the input length, since the output is at least that long.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

}
