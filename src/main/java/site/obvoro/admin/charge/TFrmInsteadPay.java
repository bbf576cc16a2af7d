/*
 * Lets staff record payments for company account sets and manage them, over several request
 * actions on one form. execute searches accounts through the TAppCharge.Standard service and shows
 * them as a phone chunk or a desktop grid, each row linking to list with its corpNo. list shows
 * that account's payment records; append, modify and delete change them through the Append, Modify
 * and Delete services. append, delete and list share a user buffer keyed "TFrmInsteadPay.list": it
 * carries corpNo and a one-shot "msg" that append and delete write before redirecting and list
 * shows once. The upload actions hand off to FrmUploadFile under the form id "TFrmInsteadPay".
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Form page that needs the service.book.manage permission; prototype scope makes each bean lookup
 * create a new instance.
 */
@Webform(module = "McPlatformRental", name = "帐套缴费登记", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-11")
public class TFrmInsteadPay extends CustomForm {

    /**
     * Entry action: the search page listing accounts, each with a link to its payment records.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // The buffer is keyed by user code and "TFrmInsteadPay", so search conditions persist per
        // user between visits; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInsteadPay");) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 是否留存查询的痕迹
            search.buffer(buff);
            // 设置提交表单的action为当前动作
            search.action(this.getClass().getSimpleName());
            // 设定要显示的数据，可为空
            search.dataRow(new DataRow());
            // 非严格模式才能使用空的字段集合
            search.strict(false);
            // 设置默认样式
            SsrFormStyleDefault style = search.defaultStyle();
            // 将文本按钮放入表单中
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // 使用此配置id，可用于后台配置条件项
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Config must load after the blocks and templateId are set, and readAll must follow
            // both, because readAll fills search.dataRow(), which the next call sends as the
            // query.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // A failed call only sets a message; rendering continues with whatever dataOut holds.
            ServiceSign svr = AdminServices.TAppCharge.Standard.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage("未找到相应数据，请重新查找！");
            }
            DataSet dataOut = svr.dataOut();

            // 根据不同终端显示数据内容
            if (getClient().isPhone()) {
                // Phone layout: each record renders as a chunk of blocks instead of a grid row.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // Non-strict mode lets the chunk render without a declared field set.
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("企业简称", "ShortName_").hideTitle(true));
                // The link reads CorpNo_ from dataOut's current record when the URL is built, and
                // passes it to list as corpNo.
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmInsteadPay.list");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    return url.getUrl();
                }).text("缴费"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // Status_ is rendered through the list of corp-number status names from TypeSet.
                block2.slot0(chunkStyle.getRowNumber("当前状态", "Status_").toList(TypeSet.getCorpNoStatus().values().toArray(new String[0])));
            } else {
                // Desktop layout: a grid with the same fields plus the account number column.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "帐套", "CorpNo_", 3);
                StringField col1 = new StringField(grid, "企业简称", "ShortName_", 8);
                col1.setShortName("");
                RadioField col3 = new RadioField(grid, "当前状态", "Status_", 4);
                col3.add(TypeSet.getCorpNoStatus().values().toArray(new String[0]));
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue("缴费");
                // Each grid row builds its own link, carrying that row's CorpNo_ to list.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmInsteadPay.list");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // 添加帮助信息
            section1.addLine("缴费登记");
            return jspPage;
        }
    }

    /**
     * Payment records for one account, with links to add, edit and delete them.
     */
    public IPage list() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmInsteadPay", "缴费登记");
        UIFooter footer = jspPage.getFooter();

        // Same buffer key as append and delete, so their "msg" and corpNo reach this page after a
        // redirect to "TFrmInsteadPay.list" that carries no parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmInsteadPay.list")) {
            // Redirects from append and delete carry no corpNo, so the value is recovered through
            // this shared buffer.
            String corpNo = jspPage.getValue(buff, "corpNo");
            header.setPageTitle(String.format("【%s】缴费登记明细", OurInfoList.getShortName(corpNo)));
            footer.addButton("增加", "TFrmInsteadPay.append?corpNo=" + encodeParam(corpNo));

            // Records are queried by CorpNo_; on failure the page shows the service's own message
            // and no grid.
            ServiceSign svr = AdminServices.TAppCharge.SearchPay.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            DateField col1 = new DateField(grid, "缴费日期", "PayDate_");
            DoubleField col2 = new DoubleField(grid, "充值金额", "PayMoney_", 4);
            DoubleField col3 = new DoubleField(grid, "兑换藤币", "PayTcoin_", 4);
            RadioField col4 = new RadioField(grid, "状态", "Status_", 4);
            // Status_ is shown by position in this array: 0 pending review, 1 in effect, 2 voided.
            col4.add(new String[]{"待审核", "已生效", "已作废"});
            StringField col5 = new StringField(grid, "备注", "Remark_", 10);
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setField("opera");
            opera.setShortName("");
            opera.createText((record1, html) -> {
                // Edit and delete links appear only for pending records (Status_ 0); a record with
                // Status_ 1 or 2 gets an empty cell, so reviewed records can't be changed from
                // this page.
                if (record1.getInt("Status_") == 0) {
                    // corpNo and uid are URL-encoded so values with reserved characters don't
                    // break the query string.
                    String url = String.format("<a href=\"TFrmInsteadPay.modify?corpNo=%s&uid=%s\">修改</a>", encodeParam(record1.getString("CorpNo_")), encodeParam(record1.getString("UID_")));
                    html.print(url);
                    url = String.format(" | <a href=\"TFrmInsteadPay.delete?corpNo=%s&uid=%s\">删除</a>", encodeParam(record1.getString("CorpNo_")), encodeParam(record1.getString("UID_")));
                    html.print(url);
                }
            });

            // On phones the grid folds into three lines per record: sequence, amount and actions
            // first, then date and coin, then status and remark.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("查询缴费记录及缴费登记");

            // The message is shown once and then cleared in the buffer, so a refresh doesn't
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the new-payment form and, when it is submitted, validates it and calls Append.
     */
    public IPage append() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        // Uses the list page's buffer key so the corpNo set by list is read here and the success
        // message written below is shown by list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInsteadPay.list");) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            // 顶部显示
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmInsteadPay", "缴费登记");
            header.addLeftMenu(String.format("TFrmInsteadPay.list?corpNo=%s", encodeParam(corpNo)), String.format("【%s】缴费登记明细", OurInfoList.getShortName(corpNo)));
            header.setPageTitle("新增缴费");

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("search");
            form.setAction("TFrmInsteadPay.append");
            // QueryCharge gives the account's balance; without it the form can't be built, so
            // failure ends here.
            ServiceSign svr1 = AdminServices.TAppCharge.QueryCharge.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // create string field
            AbstractField fdEndAmount = new StringField(form, "应缴金额", "EndAmount_").setReadonly(true);
            // EndAmount_ is negated for display: a stored value of -150 shows an amount due of
            // 150.
            form.current().setValue(fdEndAmount.getField(), -ds1.getDouble("EndAmount_"));
            // create date field
            DateField fdPayDate = new DateField(form, "缴费日期", "PayDate_");
            fdPayDate.setPlaceholder("yyyy-MM-dd");
            fdPayDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The payment date defaults to today.
            form.current().setValue(fdPayDate.getField(), new FastDate());
            // create string field
            AbstractField fdPayMoney = new StringField(form, "缴费金额", "PayMoney_");
            fdPayMoney.setAutofocus(true);
            // create string field
            AbstractField fdPayTcoin = new StringField(form, "兑换藤币", "PayTcoin_");
            // create option field
            OptionField fdPayType = new OptionField(form, "缴费方式", "PayType_");
            // Payment-type options come from TypeSet's pay-type map, key as value and map entry as
            // label.
            for (String key : TypeSet.getPayType().keySet()) {
                fdPayType.put(key, TypeSet.getPayType().get(key));
            }
            // create string field
            AbstractField fdRemark = new StringField(form, "备注信息", "Remark_");

            // 判断是否需要自动缴费
            if (Boolean.parseBoolean(getRequest().getParameter("autoPayment"))) {
                // With autoPayment=true the cash amount is 0 and the coin amount covers the amount
                // due: EndAmount_ -80 gives 80 coins, while EndAmount_ 20 gives -20, which fails
                // the check, so coins are set to 0. Any other or missing parameter value parses as
                // false.
                form.current().setValue(fdPayMoney.getField(), 0);
                if (-ds1.getDouble("EndAmount_") > 0.0) {
                    form.current().setValue(fdPayTcoin.getField(), -ds1.getDouble("EndAmount_"));
                } else {
                    form.current().setValue(fdPayTcoin.getField(), 0);
                }
            }

            // 底部
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form with id "search" to the action set above.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // 添加帮助信息
            section1.addLine("尊敬的客户，请仔细填写缴费信息，一经审核后，不可修改与删除，请注意复核！");

            // A null readAll means nothing was submitted, so the empty entry form is returned.
            if (form.readAll() == null) {
                return jspPage;
            }

            // Accepts an optional sign, digits and an optional fraction: "12", "+3" and "-3.5"
            // pass; "", "1." and ".5" are rejected before any service call.
            if (!fdPayMoney.getString().matches("^(\\-|\\+)?\\d+(\\.\\d+)?$")) {
                jspPage.setMessage("缴费金额填写有误，请核对后在保存");
                return jspPage;
            }

            if (!fdPayTcoin.getString().matches("^(\\-|\\+)?\\d+(\\.\\d+)?$")) {
                jspPage.setMessage("兑换藤币填写有误，请核对后在保存");
                return jspPage;
            }

            DataRow head = new DataRow();
            head.setValue("CorpNo_", corpNo);
            head.setValue("PayDate_", fdPayDate.getDate());
            // PayProject_ is always 0 for payments entered here.
            head.setValue("PayProject_", 0);
            // Amounts are sent as the validated strings, not parsed numbers.
            head.setValue("PayMoney_", fdPayMoney.getString());
            head.setValue("PayType_", fdPayType.getString());
            head.setValue("PayTcoin_", fdPayTcoin.getString());
            head.setValue("Remark_", fdRemark.getString());

            ServiceSign svr2 = AdminServices.TAppCharge.Append.callRemote(new CenterToken(this), head);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // The message is stored before redirecting, because list reads it from this buffer and
            // clears it after showing it.
            buff.setValue("msg", "缴费登记成功！");
            return new RedirectPage(this).setUrl("TFrmInsteadPay.list");
        }
    }

    /**
     * 缴费修改
     */
    public IPage modify() throws WorkingException, ServiceExecuteException {
        // Unlike append, uid and corpNo come straight from the request, not from the buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String uid = getRequest().getParameter("uid");
        String corpNo = getRequest().getParameter("corpNo");

        header.addLeftMenu("TFrmInsteadPay", "缴费登记");
        header.addLeftMenu(String.format("TFrmInsteadPay.list?corpNo=%s", encodeParam(corpNo)), String.format("【%s】缴费登记明细", OurInfoList.getShortName(corpNo)));
        header.setPageTitle("修改缴费记录");

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setId("search");
        // The action repeats uid and corpNo so the submitted form returns to the same record.
        form.setAction(String.format("TFrmInsteadPay.modify?uid=%s&corpNo=%s", encodeParam(uid), encodeParam(corpNo)));
        ServiceSign svr1 = AdminServices.TAppCharge.QueryCharge.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.dataOut().message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();

        // Loads the record by UID_; its current row is copied into the form before the fields are
        // created, so the fields show the stored values.
        ServiceSign svr3 = AdminServices.TAppCharge.SearchPay.callRemote(new CenterToken(this), DataRow.of("UID_", uid));
        if (svr3.isFail()) {
            jspPage.setMessage(svr3.dataOut().message());
            return jspPage;
        }
        form.current().copyValues(svr3.dataOut().current());

        // create string field
        AbstractField fdEndAmount = new StringField(form, "应缴金额", "EndAmount_").setReadonly(true);
        // The amount due is set after the copy, so it reflects the current balance, negated as in
        // append.
        form.current().setValue(fdEndAmount.getField(), -ds1.getDouble("EndAmount_"));
        // create date field
        DateField fdPayDate = new DateField(form, "代缴日期", "PayDate_");
        fdPayDate.setPlaceholder("yyyy-MM-dd");
        fdPayDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
        // create string field
        AbstractField fdPayMoney = new StringField(form, "缴费金额", "PayMoney_");
        fdPayMoney.setAutofocus(true);
        // create string field
        AbstractField fdPayTcoin = new StringField(form, "兑换藤币", "PayTcoin_");
        // create pay method field
        OptionField fdPayMethod = new OptionField(form, "缴费方式", "PayType_");
        for (String key : TypeSet.getPayType().keySet()) {
            fdPayMethod.put(key, TypeSet.getPayType().get(key));
        }
        // create string field
        AbstractField fdRemark = new StringField(form, "备注信息", "Remark_");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // 添加帮助信息
        section1.addLine("尊敬的客户，请仔细填写缴费信息，一经审核后，不可修改与删除，请注意复核！");

        UISheetUrl section2 = new UISheetUrl(jspPage.getToolBar());
        // The attachment key tbNo is corpNo followed by uid; uploadFile splits it after six
        // characters, so the link only round-trips for six-character account numbers.
        section2.addUrl().setName("上传附件").setSite("TFrmInsteadPay.uploadFile").putParam("tbNo", corpNo + uid).putParam("status", "0");

        // On a valid submission the page stays in place and shows the outcome instead of
        // redirecting.
        if (form.readAll() != null) {
            if (!fdPayMoney.getString().matches("^(\\-|\\+)?\\d+(\\.\\d+)?$")) {
                jspPage.setMessage("缴费金额填写有误，请核对后在保存");
                return jspPage;
            }

            if (!fdPayTcoin.getString().matches("^(\\-|\\+)?\\d+(\\.\\d+)?$")) {
                jspPage.setMessage("兑换藤币填写有误，请核对后在保存");
                return jspPage;
            }

            DataRow head = new DataRow();
            head.setValue("UID_", uid);
            head.setValue("CorpNo_", corpNo);
            head.setValue("PayMoney_", fdPayMoney.getString());
            head.setValue("PayDate_", fdPayDate.getDate());
            head.setValue("PayType_", fdPayMethod.getString());
            head.setValue("PayTcoin_", fdPayTcoin.getString());
            head.setValue("Remark_", fdRemark.getString());

            ServiceSign svr2 = AdminServices.TAppCharge.Modify.callRemote(new CenterToken(this), head);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
            } else {
                jspPage.setMessage("修改成功！");
            }
        }
        return jspPage;
    }

    /**
     * 缴费删除
     */
    public IPage delete() {
        // Writes its result to the list page's buffer so list shows it after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInsteadPay.list");) {
            String uid = getRequest().getParameter("uid");
            String corpNo = getRequest().getParameter("corpNo");

            // A missing or empty uid skips the service call and reports the error through the same
            // message path.
            if (uid == null || "".equals(uid)) {
                buff.setValue("msg", "uid不允许为空");
                return new RedirectPage(this).setUrl("TFrmInsteadPay.list");
            }

            // Both UID_ and CorpNo_ go to the Delete service; any failure message is passed back
            // to list unchanged.
            ServiceSign svr = AdminServices.TAppCharge.Delete.callRemote(new CenterToken(this), DataRow.of("UID_", uid, "CorpNo_", corpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this).setUrl("TFrmInsteadPay.list");
        }
    }

    public IPage uploadFile() throws WorkingException, ServiceExecuteException {
        // tbNo is the key built by the modify page's attachment link.
        String tbNo = getRequest().getParameter("tbNo");
        // tbNo 由6位帐套号与uid拼接而成
        String corpNo = tbNo.substring(0, 6);
        String uid = tbNo.substring(6);

        // The breadcrumb path leads back to the account's list and to this record's modify page,
        // rebuilt from the split key.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("admin", "后台管理");
        build.addMenuPath("TFrmInsteadPay", "缴费登记");
        build.addMenuPath(String.format("TFrmInsteadPay.list?corpNo=%s", encodeParam(corpNo)), String.format("【%s】缴费登记明细", OurInfoList.getShortName(corpNo)));
        build.addMenuPath(String.format("TFrmInsteadPay.modify?corpNo=%s&uid=%s", encodeParam(corpNo), encodeParam(uid)), "修改缴费记录");
        // upload and deleteFile set the same form id, so attachments listed here are the ones they
        // add and remove.
        build.setFormId("TFrmInsteadPay");
        return build.execute();
    }

    /**
     * Receives uploaded files; the actual handling is done by FrmUploadFile.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmInsteadPay");
        return build.upload();
    }

    /**
     * Removes an attachment through FrmUploadFile under the same form id.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmInsteadPay");
        return build.deleteFile();
    }

    /**
     * Dispatches an action name to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * String.valueOf turns null into the text "null" before encoding; UTF-8 form encoding turns a
     * space into "+".
     */
    private static String encodeParam(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
