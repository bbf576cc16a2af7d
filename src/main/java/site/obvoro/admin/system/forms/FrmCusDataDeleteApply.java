/*
 * Shows a page that lists data-deletion applications and lets users confirm or void pending ones.
 * execute builds a search form (company, date range, status) and sends the whole search row to the
 * remote search service. It then renders one grid row per application, with an icon for each
 * deletion-scope flag that is set. delete and invalid take a deleteNo request parameter and call a
 * remote service. They store a result message in the per-user MemoryBuffer under "msg" and
 * redirect back, and execute shows that message once and then clears it.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.system.entity.CorpDateDeleteEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 公司系统数据删除申请列表界面
 */
@Webform(module = "admin", name = "系统数据删除申请", group = MenuGroupEnum.其它工具)
@Permission("service.data.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-30")
public class FrmCusDataDeleteApply extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.setPageTitle("系统数据删除申请");
        jspPage.addScriptFile("js/FrmCusDataDeleteApply.js");

        var section = new UISheetHelp(toolbar);
        {
            section.addLine("删除所有单据：删除所有的单据记录，包括所有的采购单、订货单、入出库单据等");
            section.addLine("删除所有商品：删除所有的商品基本资料，包括商品资料等相关资料");
            section.addLine("删除所有财务：删除财务相关基本资料，主要是会计科目等资料");
            section.addLine("删除所有供应商：删除所有的供应商基本资料，包括联系人等资料");
            section.addLine("删除所有客户：删除所有的客户基本资料，包括联系人等资料");
            section.addLine("删除所有其他：删除所有的其他资料，恢复到系统初始化状态");
        }


        // The buffer is keyed by user code and form name, the same key that delete and invalid
        // open. This is how their messages survive the redirect. try-with-resources closes the
        // buffer when the method leaves the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusDataDeleteApply")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones keep the status field hidden by default and use the base template id. PCs
            // switch to 选择显示 and a separate "_pc" template, so each layout is configured on its
            // own.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("公司别", "CorpNo_").autofocus(true)));
            search.addBlock(formStyle.getDateRange("日期范围", "Start_Date", "End_Date")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // These defaults (first day of the current month up to today) are set before readAll
            // reads the submitted values.
            search.dataRow().setValue("Start_Date", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("End_Date", new FastDate());
            // The map keys are enum ordinals turned into strings, and the labels are the enum
            // names, in declaration order. They match the ordinal stored as the default Status_
            // below.
            LinkedHashMap<String, String> deleteStatuMap = new LinkedHashMap<>();
            for (var item : CorpDateDeleteEntity.DeleteStatusEnum.values()) {
                deleteStatuMap.put(item.ordinal() + "", item.name());
            }
            search.addBlock(formStyle.getString("删除状态", "Status_")
                    .toMap(deleteStatuMap)).display(display);
            // The default filter is 未删除. A first visit therefore lists pending applications, which
            // get the delete and void actions at the branch further down.
            search.dataRow().setValue("Status_", CorpDateDeleteEntity.DeleteStatusEnum.未删除.ordinal());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // headIn is the same row sent to the search service. Its Status_ also decides which
            // action or audit columns the grid gets.
            DataRow headIn = search.dataRow();
            //系统数据删除申请查询
            ServiceSign svr = AdminServices.SvrSystemDataDelete.search.callRemote(new CenterToken(this), headIn);

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "公司别", "CorpNo_", 4);
            StringField col2 = new StringField(grid, "公司简称", "ShortName_", 4);
            col2.setShortName("");
            // This flag column and the other Chk columns below follow one rule: an icon when the
            // row's boolean is true, and an empty cell otherwise.
            AbstractField col3 = new StringField(grid, "删除所有单据", "ChkTran_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkTran_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            StringField col4 = new StringField(grid, "删除单据日期", "TranDate_", 4);
            AbstractField col5 = new StringField(grid, "删除所有商品", "ChkPart_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkPart_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            AbstractField col6 = new StringField(grid, "删除所有财务", "ChkAC_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkAC_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            AbstractField col7 = new StringField(grid, "删除所有供应商", "ChkSup_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkSup_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            AbstractField col8 = new StringField(grid, "删除所有客户", "ChkCus_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkCus_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            AbstractField col9 = new StringField(grid, "删除所有其他", "ChkOther_", 4).setAlign("center")
                    .createText((row, html) -> {
                        if (row.getBoolean("ChkOther_")) {
                            html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
                        } else {
                            html.print("");
                        }
                    });
            AbstractField col16 = new StringField(grid, "删除所有车队长","ChkCaptain",4).setAlign("center")
                    .createText((ds,html)->{
                        if(ds.getBoolean("ChkCaptain")){
                            html.print("<img src='%s' style='width:2rem;'/>",ImageConfig.jayun_ScanSuc());
                        }else {
                            html.print("");
                        }
                    });
            AbstractField col17 = new StringField(grid, "删除所有司机","ChkDriver",4).setAlign("center")
                    .createText((ds,html)->{
                        if(ds.getBoolean("ChkDriver")){
                            html.print("<img src='%s' style='width:2rem;'/>",ImageConfig.jayun_ScanSuc());
                        }else {
                            html.print("");
                        }
                    });
            AbstractField col18 = new StringField(grid, "删除所有车辆","ChkCar",4).setAlign("center")
                    .createText((ds,html)->{
                        if(ds.getBoolean("ChkCar")){
                            html.print("<img src='%s' style='width:2rem;'/>",ImageConfig.jayun_ScanSuc());
                        }else {
                            html.print("");
                        }
                    });

            // The status column shows each row's Status_ using the DeleteStatusEnum values.
            RadioField col10 = new RadioField(grid, "删除状态", "Status_", 4);
            col10.add(CorpDateDeleteEntity.DeleteStatusEnum.values());
            StringField col11 = new StringField(grid, "申请删除帐号", "AppUser_", 4);
            DateField col12 = new DateField(grid, "申请删除时间", "AppDate_");

            OperaField isDelete = null;
            OperaField isCancel = null;
            StringField col13 = null;
            DateField col14 = null;
            // When filtering on 未删除, each row gets 删除 and 作废 actions. For any other status it gets
            // executor account and time columns instead. In each case the other pair of variables
            // stays null.
            if (headIn.getEnum("Status_", CorpDateDeleteEntity.DeleteStatusEnum.class) == CorpDateDeleteEntity.DeleteStatusEnum.未删除) {
                isDelete = new OperaField(grid);
                // The link calls the page script's deleteData with a label "ShortName(CorpNo)" and
                // the DeleteNo_. Each value goes through jsString first, so quotes inside the data
                // cannot end the single-quoted JavaScript literals.
                isDelete.setValue("删除").createUrl((row, url) -> {
                    url.setSite(String.format("javascript:deleteData('%s(%s)','%s')", jsString(row.getString("ShortName_")),
                            jsString(row.getString("CorpNo_")), jsString(row.getString("DeleteNo_"))));
                });

                isCancel = new OperaField(grid);
                // Voiding links straight to the invalid entry point with deleteNo as a parameter,
                // with no script in between.
                isCancel.setValue("作废").createUrl((row, url) -> {
                    url.setSite("FrmCusDataDeleteApply.invalid");
                    url.putParam("deleteNo", row.getString("DeleteNo_"));
                });
            } else {
                col13 = new StringField(grid, "执行帐号", "UpdateUser_", 4);
                col14 = new DateField(grid, "执行时间", "UpdateDate_");
            }

            // An explicit multi-line layout is built only for phone clients, pairing the columns
            // two per line under a header line of company name and actions.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, isDelete, isCancel);
                grid.addLine().addItem(col1, col10).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col16).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                // This repeats the status check made earlier, so col13 and col14 are added only in
                // the case where they were created.
                if (headIn.getEnum("Status_", CorpDateDeleteEntity.DeleteStatusEnum.class) != CorpDateDeleteEntity.DeleteStatusEnum.未删除) {
                    grid.addLine().addItem(col13, col14).setTable(true);
                }
            }

            // A message left by delete or invalid is shown once and then cleared, so a reload does
            // not show it again.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads deleteNo from the request and asks the remote confirmDelete service to carry out the
     * deletion for that application.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusDataDeleteApply")) {
            var deleteNo = getRequest().getParameter("deleteNo");

            // 确认删除数据
            ServiceSign svrDelete = AdminServices.SvrSystemDataDelete.confirmDelete.callRemote(new CenterToken(this), DataRow.of("DeleteNo_", deleteNo));
            // On failure, the service's own message is stored for execute to display. Otherwise a
            // fixed success text is stored.
            buff.setValue("msg", svrDelete.isFail() ? svrDelete.dataOut().message() : "删除成功！");

            // Redirecting to the list page makes execute run again, which reads and clears the
            // stored message.
            return new RedirectPage(this, "FrmCusDataDeleteApply");
        }
    }

    /**
     * Same flow as delete, but it calls the remote invalid service, which voids the application
     * instead of deleting data.
     */
    public IPage invalid() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusDataDeleteApply")) {
            var deleteNo = getRequest().getParameter("deleteNo");

            // 申请删除数据作废
            ServiceSign svrDelete = AdminServices.SvrSystemDataDelete.invalid.callRemote(new CenterToken(this), DataRow.of("DeleteNo_", deleteNo));

            buff.setValue("msg", svrDelete.isFail() ? svrDelete.dataOut().message() : "该申请记录已作废！");

            return new RedirectPage(this, "FrmCusDataDeleteApply");
        }
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


}
