/*
 * Serves the pages and actions for platform expense documents: a searchable list, creating a
 * document, editing its head and detail lines, changing its status, and editing or deleting a
 * single line. Each page calls a remote or local SvrExpenseNew service and renders the result as
 * block chunks on phones or as a data grid otherwise. Actions that redirect pass feedback through
 * a per-user MemoryBuffer. They write a "msg" value under the target page's key, and that page
 * shows it once and then clears it. The modify page's scripts post to saveData and its line links
 * open modifyBody, which can delete the line and return to modify.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIBottom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.ExpenserecordHEntity;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a prototype-scoped Spring bean, so each lookup creates a new form instance; the
 * "service.book.manage" permission guards the whole form.
 */
@Webform(module = "McPlatformRental", name = "平台费用单", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmExpenseNew extends CustomForm {

    /**
     * Builds the list page. Search criteria are read into a DataRow and sent to the remote search
     * service, and the rows that come back are rendered. The buffer here is keyed by the simple
     * class name, which is also where append stores its failure message before redirecting back to
     * this page.
     */
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("平台费用单");

        UIFooter footer = page.getFooter();
        // The simple class name is "TFrmExpenseNew", the same literal that append, the modify
        // header menu and the redirects use. Buffer keys and action names therefore line up across
        // methods.
        String pageKey = TFrmExpenseNew.class.getSimpleName();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), pageKey)) {
            // The footer button targets "TFrmExpenseNew.append", which creates a document and
            // redirects to its modify page.
            footer.addButton("增加", String.format("%s.append", pageKey));

            DataRow searchRow = new DataRow();
            // The default range runs from the first day of the current month to today; for
            // example, on day 17 of a month it covers days 1 to 17.
            searchRow.setValue("tb_date_from", new FastDate().toMonthBof());
            searchRow.setValue("tb_date_to", new FastDate());
            // The status default is the literal "-2", shown through TBStatusEnum.statusMap by the
            // status block added below.
            searchRow.setValue("status_", "-2");
            searchRow.setValue("search_text_", "");

            // 查询条件区域
            VuiForm form = new VuiForm(page.getContent());
            form.action(pageKey);
            form.buffer(buff);
            form.dataRow(searchRow);
            form.strict(false);
            // The template id becomes "TFrmExpenseNew_execute_search", which joins the page key,
            // the method and the section.
            form.templateId(pageKey + "_execute_" + "search");
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getSearchTextButton()
                    .field("search_text_")
                    .title("单号，备注")
                    .autofocus(true));
            // The corp code field is read-only, so a user can set it only through the dialog that
            // DialogConfig names.
            form.addBlock(style.getCodeName("帐套简称", "cus_corp_no_",
                    new String[]{DialogConfig.showsaOurInfoDialog()})
                    .readonly(true)).fixed(form);
            // The date range is required, so both tb_date_from and tb_date_to always reach the
            // search service.
            form.addBlock(style
                    .getDateRange("单据日期", "tb_date_from", "tb_date_to")
                    .required(true));
            form.addBlock(style.getString("状态", "status_").toMap(TBStatusEnum.statusMap));

            form.loadConfig(this);
            // readAll must run before the copy below. Otherwise headIn would carry only the
            // defaults set above and not what the user submitted.
            form.readAll(this.getRequest(), "submit");
            //查询
            DataRow headIn = new DataRow();
            // Only these five fields are sent to the search service; anything else the form reads
            // stays on the page.
            headIn.copyValues(searchRow, new String[]{"cus_corp_no_", "tb_date_from", "tb_date_to", "status_", "search_text_"});
            ServiceSign svr = AdminServices.SvrExpenseNew.search.callRemote(new CenterToken(this), headIn);
            // A failed search only sets the page message, and rendering goes on with whatever
            // dataOut holds.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a stack of block rows for each record, and other clients get a grid with
            // the same columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                // 行0
                VuiBlock2101 block0 = new VuiBlock2101(chunk);
                block0.slot0(chunkStyle.getIt());
                // The link lambda reads dataOut.getString, so it takes tb_no_ from whichever
                // record of dataOut is current when the chunk renders that row.
                block0.slot1(commonStyle.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(pageKey + ".modify").putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                // 行1
                VuiBlock2201 block1 = new VuiBlock2201(chunk);
                block1.slot0(chunkStyle.getString2("客户简称", "cus_name_"));
                block1.slot1(chunkStyle.getString2("帐套简称", "cus_corp_name_"));

                // 行2
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "tb_date_"));
                block2.slot1(chunkStyle.getNumber("消费项目", "expense_project_"));

                // 行3
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                // "0.##" keeps at most two decimals and drops trailing zeros; for example, 12.50
                // shows as 12.5 and 3.00 as 3.
                block3.slot0(chunkStyle.getNumber("金额", "amount_").formatStyle("0.##"));
                block3.slot1(chunkStyle.getNumber("积分", "integral_").formatStyle("0.##"));

                // 行4
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getString2("创建人员", "create_name_"));
                block4.slot1(chunkStyle.getString2("修改人员", "update_name_"));

                // 行5
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                // Each grid row's number links to the modify page with tbNo set to that row's
                // tb_no_.
                new TBNoFieldNew(grid, "单号", "tb_no_", "status_").createUrl((record, url) ->
                        url.setSite(pageKey + ".modify").putParam("tbNo", record.getString("tb_no_")));
                new StringField(grid, "客户简称", "cus_name_", 6);
                new StringField(grid, "帐套简称", "cus_corp_name_", 6);
                new DateField(grid, "单据日期", "tb_date_");
                // The radio field shows the stored expense_project_ value through the labels of
                // ExpenseProjectEnum.
                new RadioField(grid, "消费项目", "expense_project_", 4)
                        .add(ExpenserecordHEntity.ExpenseProjectEnum.values());
                new DoubleField(grid, "金额", "amount_", 4).setFormat("0.##");
                new DoubleField(grid, "积分", "integral_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
                new StringField(grid, "创建人员", "create_name_", 4);
                new StringField(grid, "修改人员", "update_name_", 4);
            }
            // 操作说明
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("登记帐套的平台费用使用明细");

            // 显示保存成功
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Creates a new document for a corp. The corp comes from the cusCorpNo parameter or, when that
     * is empty, from the cus_corp_no_ held in the list page's buffer. On failure the message goes
     * to the list buffer and the user returns to the list. On success the new tb_no_ from the
     * service head picks the modify page to open.
     */
    public IPage append() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew")) {
            String cusCorpNo = getRequest().getParameter("cusCorpNo");
            if (Utils.isEmpty(cusCorpNo)) {
                // This fallback reads the list buffer, which is also the buffer the list page's
                // search form uses.
                cusCorpNo = buff.getString("cus_corp_no_");
            }
            ServiceSign svr = AdminServices.SvrExpenseNew.append.callRemote(new CenterToken(this), DataRow.of("cus_corp_no_", cusCorpNo));
            if (svr.isFail()) {
                // The list page shows this message once after the redirect and then clears it.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmExpenseNew");
            } else {
                // This buffer is keyed by "TFrmExpenseNew.modify", so the message block at the end
                // of modify picks up "增加成功" after the redirect.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
                    buff2.setValue("msg", "增加成功");
                    return new RedirectPage(this, UrlRecord.builder("TFrmExpenseNew.modify")
                            .put("tbNo", svr.dataOut().head().getString("tb_no_")).build().getUrl());
                }
            }
        }
    }

    /**
     * Shows one document for editing. The head and lines are loaded from the download service. Any
     * posted status button is applied, and the document is reloaded when the change succeeds. The
     * final status_ then decides which buttons remain, whether grid columns are read-only and
     * whether lines can be added.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmExpenseNew", "平台费用单列表");
        header.setPageTitle("修改");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看和修改帐套的平台费用使用明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
            // 引入脚本
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/TFrmExpenseNew.js");
            //执行自动保存
            page.addScriptCode(html -> html.println("initTran('%s');", TranAutoSave.getSecond(this)));

            // 设置弹窗form
            page.appendContent(html -> {
                UIForm form = new UIForm();
                form.setId("appendBodyHtml").setCssStyle("display: none");
                new DateField(new UILi(form), "账单日期：", "Bill_date_").setValue(new FastDate().toString());
                new StringField(new UILi(form), "摘&emsp;&emsp;要：", "Subject_");
                new StringField(new UILi(form), "消费金额：", "Amount_");
                new StringField(new UILi(form), "消费积分：", "Integral_");
                new StringField(new UILi(form), "备&emsp;&emsp;注：", "Remark_");
                UILi uiLi = new UILi(form);
                new BooleanField(uiLi, "消费否", "Finish_");
                new ButtonField(form, "确认", "Submit").setOnclick("javascript:submitAppendBody()");
                html.println(form.toString());
            });
            //获取单号
            String tbNo = page.getValue(buff, "tbNo");
            ServiceSign svr = AdminServices.SvrExpenseNew.download.callRemote(new CenterToken(this), DataRow.of("tb_no_", tbNo));
            // On failure only the message is set, so the head below may be empty and the fields
            // then render blank.
            if (svr.isFail()) {
                page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            UISheetHelp fsRecord = new UISheetHelp(toolbar);
            fsRecord.setCaption("操作记录");
            fsRecord.addLine("修改人员：%s", head.getString("update_name_"));
            fsRecord.addLine("修改时间：%s", head.getString("update_time_"));
            fsRecord.addLine("创建人员：%s", head.getString("create_name_"));
            fsRecord.addLine("创建时间：%s", head.getString("create_time_"));

            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            //隐藏状态值
            AbstractField tbField = new StringField(search, "单别", "tb_").setHidden(true);
            head.setValue(tbField.getField(), TBType.BY.name());
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "单号", "tb_no_").setReadonly(true);
            // Customer and corp are read-only code and name pairs, and the corp dialog receives
            // the head's customer code as its argument.
            new CodeNameField(search, "客户简称", "cus_code_").setNameField("cus_name_").setDialog("clickShowCusDialog").setReadonly(true);
            new CodeNameField(search, "帐套简称", "cus_corp_no_")
                    .setNameField("cus_corp_name_").setDialog(DialogConfig.showsaOurInfoDialog(), head.getString("cus_code_"))
                    .setReadonly(true);
            //单据日期
            new DateField(search, "单据日期", "tb_date_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            //消费项目
            new OptionField(search, "消费项目", "expense_project_").copyValues(ExpenserecordHEntity.ExpenseProjectEnum.values());
            new DoubleField(search, "金额", "amount_").setReadonly(true);
            new DoubleField(search, "积分", "integral_").setReadonly(true);
            //生成方式
            new RadioField(search, "生成方式", "record_type_", 0).add(ExpenserecordHEntity.RecordTypeEnum.values()).setReadonly(true);
            //收费标准年月
            String standardYm = head.hasValue("expense_standard_ym_") ?
                    new UISpan().setText("收费标准年月").setUrl(UrlRecord.builder("TFrmCharges.list").put("corpNo", head.getString("cus_corp_no_")).put("StartYM_", head.getString("expense_standard_ym_")).build().getUrl()).toString() :
                    "收费标准年月";
            new StringField(search, standardYm, "expense_standard_ym_").setReadonly(true);
            //对账单号
            String fdBillNo = (head.getEnum("to_bill_", IBillSource.ToBillTypeEnum.class) == IBillSource.ToBillTypeEnum.已抛转) ?
                    new UISpan().setText("对账单号").setUrl(UrlRecord.builder(TBType.CR.detailUrl()).put("tbNo", head.getString("bill_no_")).build().getUrl()).toString() : "对账单号";
            new StringField(search, fdBillNo, "bill_no_").setReadonly(true);
            //凭证单号
            String fdToAcc = (head.getEnum("to_acc_", AcSourceDataEntity.StateEnum.class) == AcSourceDataEntity.StateEnum.已抛转) ?
                    new UISpan().setText("凭证单号").setUrl(UrlRecord.builder(TBType.AC.detailUrl()).put("tbNo", head.getString("to_acc_no_") + "-1").build().getUrl()).toString() : "凭证单号";
            new StringField(search, fdToAcc, "to_acc_no_").setReadonly(true);
            //备注
            new StringField(search, "备注", "remark_");

            //编辑保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmExpenseNew.saveData',this)");
            // 按钮1,生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            // 如果当前单据状态为未生效显示作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // 按钮3,撤消
            ButtonField bt3;
            // The undo button sends the 已送签 ordinal when the document is currently 已送签, and the
            // 未生效 ordinal in every other case.
            if (head.getEnum("status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 检查是否有按钮点击使单据状态发生变化
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign updateSvr = AdminServices.SvrExpenseNew.updateStatus.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                if (updateSvr.isFail()) {
                    // The failure message names the clicked button and gives the service's reason.
                    page.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), updateSvr.message()));
                } else {
                    if (updateSvr.dataOut().head().getBoolean("work_flow_")) {
                        page.setMessage(String.format("单据%s成功！", submit.getName()));
                    } else {
                        page.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                    // 更新后重新载入最新的资源
                    svr = AdminServices.SvrExpenseNew.download.callRemote(new CenterToken(this), DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        page.setMessage(svr.message());
                    }
                    dataOut = svr.dataOut();
                    head = dataOut.head();
                    head.setValue(tbField.getField(), TBType.BY.name());
                }
            }
            // The record is bound after any reload, so the form always shows the latest head.
            search.setRecord(head);
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);
            // Only a 未生效 document keeps save, 生效 and 作废 and drops undo. Every other status keeps
            // only undo, and 已作废 keeps no buttons.
            if (status == TBStatusEnum.未生效) {
                search.getButtons().remove(bt3);
            } else {
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);//去除撤销按钮
                }
            }
            // The lambda captures status, which is assigned once and is therefore effectively
            // final; page_main receives its ordinal.
            page.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
            });

            //body form
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("form2");
            acForm.addHidden("tbNo", tbNo);
            acForm.addHidden("billDate", "");
            acForm.addHidden("subject", "");
            acForm.addHidden("amount", "");
            acForm.addHidden("integral", "");
            acForm.addHidden("remark", "");
            acForm.addHidden("finish", "");

            // The grid columns are read-only whenever the status is anything but 未生效; for example,
            // an 已生效 document shows its lines without editors.
            boolean wirte = (status != TBStatusEnum.未生效);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);

                DataSet dataSet = chunk.dataSet();
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                // 行0
                VuiBlock310101 block0 = new VuiBlock310101(chunk);
                block0.slot0(chunkStyle.getIt());
                block0.slot1(chunkStyle.getString2("", "subject_"));
                // The phone row's link, labelled "删除", opens modifyBody for this tb_no_ and it_,
                // and the delete action is offered on that page.
                block0.slot2(chunkStyle.getOpera(() -> UrlRecord.builder("TFrmExpenseNew.modifyBody")
                        .put("tbNo", dataSet.getString("tb_no_"))
                        .put("it", dataSet.getString("it_")).build().getUrl()).text("删除"));
                // 行1
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("日期", "bill_date_"));

                // 行2
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getNumber("消费金额", "amount_"));
                block2.slot1(chunkStyle.getNumber("消费积分", "integral_"));

                // 行3
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getBoolean("消费否", "finish_"));

                // 行4
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                //序
                StringField it = new StringField(grid, "序", "it_", 3);
                it.setAlign("center");
                new StringField(grid, "日期", "bill_date_", 4)
                        .setOnclick("clickShowDateDialog(this)")
                        .setReadonly(wirte);
                new StringField(grid, "摘要", "subject_", 6).setReadonly(wirte);
                DoubleField amountField = new DoubleField(grid, "消费金额", "amount_", 4);
                amountField.setFormat("0.##").setReadonly(wirte);
                // Editing the amount or points cell calls onGridEdit.
                amountField.getEditor().setOnUpdate("onGridEdit()");
                DoubleField integral = new DoubleField(grid, "消费积分", "integral_", 4);
                integral.setFormat("0.##").setReadonly(wirte);
                integral.getEditor().setOnUpdate("onGridEdit()");
                new BooleanField(grid, "消费否", "finish_", 3).setReadonly(wirte);
                new StringField(grid, "备注", "remark_", 6)
                        .setReadonly(wirte);
                OperaField fdDelete = null;
                // Each grid row gets a link to modifyBody with that row's tb_no_ and it_.
                fdDelete = new OperaField(grid);
                fdDelete.setField("modify_body_").setValue("内容").setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite("TFrmExpenseNew.modifyBody")
                        .putParam("tbNo", record.getString("tb_no_"))
                        .putParam("it", record.getString("it_")));
            }

            UIFooter footer = page.getFooter();
            // New lines can be added only while the document is 未生效.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("增加明细", "javascript:appendBody()");
            }

            // 合计明细
            if (dataOut.size() > 0) {
                UISheetLine totalSection = new UISheetLine(toolbar);
                totalSection.setCaption("数据合计");
                // Keys are created only when a line falls on that side, so getOrDefault shows 0.0
                // for a side with no lines.
                Map<String, Double> map = new HashMap<>();
                dataOut.forEach((item) -> {
                    double amount = item.getDouble("amount_");
                    double integralValue =  item.getDouble("integral_");
                    if (item.getBoolean("finish_")) {
                        map.put("already_amount_", map.getOrDefault("already_amount_", 0.0) + amount);
                        map.put("already_integral_", map.getOrDefault("already_integral_", 0.0) + integralValue);
                    } else {
                        map.put("stay_amount_", map.getOrDefault("stay_amount_", 0.0) + amount);
                        map.put("stay_integral_", map.getOrDefault("stay_integral_", 0.0) + integralValue);
                    }
                });
                new StrongItem(totalSection).setName("已消费金额").setValue(map.getOrDefault("already_amount_", 0.0));
                new StrongItem(totalSection).setName("待消费金额").setValue(map.getOrDefault("stay_amount_", 0.0));
                new StrongItem(totalSection).setName("已使用积分").setValue(map.getOrDefault("already_integral_", 0.0));
                new StrongItem(totalSection).setName("待使用积分").setValue(map.getOrDefault("stay_integral_", 0.0));
            }
            // 显示保存成功
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Adds one line to a document from request parameters. It builds a DataSet whose head holds
     * tb_no_ and whose single record holds the raw parameter strings, then sends it to the local
     * modify service. The outcome message goes to the modify buffer, and the user is redirected to
     * modify for the same tbNo in both cases.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String billDate = getRequest().getParameter("billDate");
            String subject = getRequest().getParameter("subject");
            String amount = getRequest().getParameter("amount");
            String integral = getRequest().getParameter("integral");
            String finish = getRequest().getParameter("finish");
            String remark = getRequest().getParameter("remark");
            DataSet dataSet = new DataSet();
            DataRow dataRow = dataSet.head();
            dataRow.setValue("tb_no_", tbNo);
            // append must come before the setValue calls, so that the values land in the new
            // record and not in the head.
            dataSet.append();
            dataSet.setValue("bill_date_", billDate);
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);
            dataSet.setValue("integral_", integral);
            dataSet.setValue("finish_", finish);
            dataSet.setValue("remark_", remark);
            // The values are passed as the raw request strings; this method does not parse or
            // check them.
            ServiceSign svr = AdminServices.SvrExpenseNew.modify.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
            return new RedirectPage(this, UrlRecord.builder("TFrmExpenseNew.modify").put("tbNo", tbNo).build().getUrl());
        }
    }

    /**
     * JSON endpoint for saveTran. It parses the "data" parameter as a DataSet, requires tb_no_,
     * copies the head fields that are present plus the listed line fields, and calls the local
     * modify service. Any exception, from validation or from the service, becomes a failure
     * message in the ResultMessage instead of an error page.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet().setJson(getRequest().getParameter("data"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
            DataRow head = dataSet.head();
            String tbNo = head.getString("tb_no_");
            // stopRun throws when tbNo is empty, and the catch below turns that into
            // "修改单据失败：单号不允许为空！".
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

            DataSet dataIn = new DataSet();
            // remark_ is always copied even when blank. The other head fields are copied only when
            // present, so a field left out of the JSON is not sent as empty.
            dataIn.head().setValue("tb_no_", tbNo).setValue("remark_", head.getString("remark_"));
            if (head.hasValue("tb_date_")) {
                dataIn.head().setValue("tb_date_", head.getFastDate("tb_date_"));
            }
            if (head.hasValue("cus_corp_no_")) {
                dataIn.head().setValue("cus_corp_no_", head.getString("cus_corp_no_"));
            }
            if (head.hasValue("expense_project_")) {
                dataIn.head().setValue("expense_project_",head.getEnum("expense_project_", ExpenserecordHEntity.ExpenseProjectEnum.class));
            }
            // Each line is copied into a new record of dataIn with only these seven fields; any
            // other fields in the posted lines are dropped.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), new String[]{"it_", "bill_date_", "subject_", "amount_", "integral_", "finish_", "remark_"});
            }
            ServiceSign modify = AdminServices.SvrExpenseNew.modify.callLocal(this, dataIn);
            // getDataOutElseThrow throws when the service fails, so the success message below is
            // set only after a successful modify.
            modify.getDataOutElseThrow();
            rm.setMessage("修改成功！");
            rm.setResult(true);
            //刷新
            rm.setData("reload");
            rm.setUrl(UrlRecord.builder("TFrmExpenseNew.modify").put("tbNo", tbNo).build().getUrl());

        } catch (Exception e) {
            rm.setMessage(String.format("修改单据失败：%s", e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    /**
     * JSON endpoint that deletes one line by tbNo and it. Both parameters are required, and an
     * empty one ends in a "删除失败：" message in place of a thrown error.
     */
    public IPage deleteBody() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(it));
            // A service failure throws from getDataOutElseThrow and is reported through the same
            // catch.
            ServiceSign modify = AdminServices.SvrExpenseNew.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            modify.getDataOutElseThrow();
            rm.setMessage("删除成功！");
            rm.setResult(true);
        } catch (Exception e) {
            rm.setMessage(String.format("删除失败：%s", e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    /**
     * Shows one line for editing. tbNo and it are read through the page and this method's own
     * buffer, and the downloaded line's final_ flag decides whether editing is allowed. A posted
     * "save" updates the line in place. A posted "delete" removes it and returns to modify.
     */
    public IPage modifyBody() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmExpenseNew.modify", "平台费用单列表");
        header.setPageTitle("修改明细");
        //操作说明
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modifyBody")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = page.getValue(buff, "it");
            ServiceSign svr = AdminServices.SvrExpenseNew.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                page.setMessage(svr.message());
            }
            DataRow head = svr.dataOut().head();
            // When final_ is true every editable field is read-only, and both buttons are disabled
            // below.
            boolean final_ = head.getBoolean("final_");
            //form
            UIFormVertical form = page.createForm();
            form.setAction("TFrmExpenseNew.modifyBody");
            form.setRecord(head);
            new StringField(form, "单据编号", "tb_no_").setReadonly(true);
            new StringField(form, "单序", "it_").setReadonly(true);
            // A final line shows its date as a read-only string instead of a date editor.
            if (final_) {
                new StringField(form, "账单日期", "bill_date_").setReadonly(true);
            } else {
                new DateField(form, "账单日期", "bill_date_");
            }
            new StringField(form, "摘要", "subject_").setReadonly(final_);
            new DoubleField(form, "金额", "amount_").setReadonly(final_);
            new DoubleField(form, "积分", "integral_").setReadonly(final_);
            new BooleanField(form, "消费否", "finish_").setReadonly(final_);
            new StringField(form, "备注", "remark_").setReadonly(final_);
            UIFooter footer = page.getFooter();
            UIBottom button1 = footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            UIBottom button2 = footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", form.getId()));
            // The buttons are disabled through pointer-events, and scripts gray the links under
            // the ids button1 and button2.
            if (final_) {
                button1.setCssStyle("pointer-events:none;");
                page.addScriptCode((html) -> {
                    html.println("$('#button1>a').css('color', 'gray');");
                });
                button2.setCssStyle("pointer-events:none;");
                page.addScriptCode((html) -> {
                    html.println("$('#button2>a').css('color', 'gray');");
                });
            }
            //提交事件
            String submit = form.readAll();
            if (Utils.isNotEmpty(submit)) {
                if ("save".equals(submit)) {
                    // form.current() is the record readAll filled, so the saved line carries the
                    // values the user submitted.
                    ServiceSign saveSvr = AdminServices.SvrExpenseNew.modifyBody.callLocal(this, form.current());
                    if (saveSvr.isFail()) {
                        page.setMessage(saveSvr.message());
                    } else {
                        page.setMessage("保存成功");
                    }
                } else if ("delete".equals(submit)) {
                    // A failed delete stays on this page with the reason; a successful one
                    // redirects away, because the line can no longer be shown here.
                    ServiceSign deleteSvr = AdminServices.SvrExpenseNew.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
                    if (deleteSvr.isFail()) {
                        page.setMessage(deleteSvr.message());
                    } else {
                        // The message goes to the modify page's buffer so that it is shown after
                        // the redirect.
                        try (MemoryBuffer msgBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmExpenseNew.modify")) {
                            msgBuff.setValue("msg", "删除成功");
                        }
                        return new RedirectPage(this, UrlRecord.builder("TFrmExpenseNew.modify").put("tbNo", tbNo).build().getUrl());
                    }
                }
            }
            return page;
        }
    }

    /**
     * Dispatching of func codes is left to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 自动生成账单
    public IPage auto() throws IOException {
        String corp = getRequest().getParameter("corp");
        DataRow dataRow = new DataRow();
        // ym_ is taken from the first day of the current month, so any day within a month yields
        // that month's year-month.
        dataRow.setValue("ym_", new Datetime().toMonthBof().getYearMonth()).setValue("cus_corp_no_", corp);
        ServiceSign svr = AdminServices.TAppTaskChargeNew.autoMakeCharging.callLocal(this, dataRow);
        if (svr.isFail()) {
            getResponse().getWriter().print("自动生成账单失败，失败原因：" + svr.message());
        } else {
            getResponse().getWriter().print("自动生成账单成功");
        }
        return null;
    }
}
