/*
 * Web form for closing and reopening accounting periods by year-month. execute first runs the
 * InitYM service, then lists periods from a chosen start month, as cards on phones or as a grid
 * elsewhere, and each period links to detail. detail loads one period into an editable form whose
 * lock and unlock buttons post to acLockedModify. acLockedModify turns the checkboxes into flags,
 * calls the Modify service and redirects back. All three methods open a per-user MemoryBuffer
 * keyed by the form name, which carries the one-shot "msg" text from a redirecting action to the
 * page that shows it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

// 设置账期是否关闭，并可以重新开启
@Webform(module = "it", name = "系统关账设置", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name="李明", date="2023-09-06")
public class TFrmACLockedSet extends CustomForm {

    /**
     * Builds the period list. The rows shown depend on the start year-month read from the search
     * form, which is bound to the user buffer and defaults to three months back.
     */
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("用于对系统的相关单据进行锁账及解锁操作");

        // The buffer is opened in try-with-resources so it is closed on every return path,
        // including the early error returns below.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmACLockedSet").dataRow(new DataRow()).strict(false);
            var searchStyle = search.defaultStyle();
            search.templateId( this.getClass().getSimpleName() + "_" + "execute_search");
            // The pattern accepts exactly six digits, four for the year then two for the month,
            // such as 202305, and the field must be filled in.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getDate("起始年月", "YMFrom")
                .setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}") // pattern 正则表达式
                .placeholder("yyyyMM").required(true)));
            // Sets the default start month to three months before the current month. In May this
            // is February of the same year; in January it is October of the year before. It is set
            // before loadConfig and readAll run.
            search.dataRow().setValue("YMFrom", new Datetime().inc(Datetime.DateType.Month, -3).getYearMonth());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 初始化
            ServiceSign initSvr = FinanceServices.TAppACLockedSet.InitYM.callLocal(this, new DataSet());
            if (initSvr.isFail()) {
                jspPage.setMessage(initSvr.dataOut().message());
                return jspPage;
            }
            // 下载数据
            DataRow dataIn = new DataRow();
            String YM = search.dataRow().getString("YMFrom");
            // An empty start month adds no YM field to the Download input, rather than sending an
            // empty one.
            if (!"".equals(YM)) {
                dataIn.setValue("YM",YM);
            }
            ServiceSign downloadSvr = FinanceServices.TAppACLockedSet.Download.callLocal(this, dataIn);
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // Phones get a card layout showing the same fields as the desktop grid, so a column
            // added in one branch needs a matching entry in the other.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var style = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("年月", "YM_"));
                // The lambda reads YM_ from dataOut's current row when it runs, not when it is
                // built, so the link follows the row being rendered.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmACLockedSet.detail");
                    url.putParam("ym", dataOut.getString("YM_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(style.getBoolean("业务关账", "Locked_"));
                block2.slot1(style.getBoolean("财务子系统关帐", "AcLocked_"));
                block2.slot2(style.getBoolean("总帐关帐", "GaccLocked_"));
                
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(style.getBoolean("同步警告", "CostWarning_"));
                // The displayed text is the user name, but the link carries the user code from
                // UpdateUser_ here and from AppUser_ below.
                block3.slot1(style.getString2("更新人员", "UpdateName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("UpdateUser_"));
                    return url.getUrl();
                }));
                block3.slot2(style.getString2("建档人员", "AppName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style.getRowString2("更新日期", "UpdateDate_"));
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style.getRowString2("建档日期", "AppDate_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField itField = new ItField(grid);

                StringField col1 = new StringField(grid, "年月", "YM_", 4);
                col1.setAlign("center");
    
                BooleanField col2 = new BooleanField(grid, "业务关帐", "Locked_", 6);
                BooleanField col3 = new BooleanField(grid, "财务子系统关帐", "AcLocked_", 6);
                BooleanField col4 = new BooleanField(grid, "总帐关帐", "GaccLocked_", 6);

                BooleanField col5 = new BooleanField(grid, "同步警告", "CostWarning_", 5);

                new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                new DateTimeField(grid, "更新日期", "UpdateDate_");
            
                new UserField(grid, "建档人员", "AppUser_", "AppName");
                new DateTimeField(grid, "建档日期", "AppDate_");
                
                OperaField opera = new OperaField(grid);
                // The operation column gets an empty short name. Each row's link opens detail with
                // that row's YM_ as the ym parameter.
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmACLockedSet.detail");
                    url.putParam("ym", record.getString("YM_"));
                });
            }

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            
            return jspPage;
        }
    }

    /**
     * Shows one period for editing. acLockedModify redirects here without adding a ym parameter,
     * so the period is whatever getValue returns for ym from the request and this buffer.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmACLockedSet", "系统关账设置");
        header.setPageTitle("修改关账状态");
        var footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("请勾选财务子系统关帐或业务关帐后再执行锁定操作");
        section.addLine("注意：");
        section.addLine("① 总帐关帐时需先检查本期是否还存在草稿单");
        section.addLine("② 总帐关帐时需先检查本期是否损益结转");
        section.addLine("③ 总帐关帐时需先检查存货成本是否计算");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {

            String ym = jspPage.getValue(buff, "ym");
            // The input key is YM_ here, where execute passes YM. The form below uses only
            // dataOut's current row.
            var svr = FinanceServices.TAppACLockedSet.Download.callLocal(this, DataRow.of("YM_", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmACLockedSet.acLockedModify");
            search.setId("modify");
            search.setRecord(dataOut.current());
            
            // The period, creator and creation date are read-only; only the three lock flags below
            // are editable.
            StringField strYM = new StringField(search, "关账年月", "YM_");
            strYM.setReadonly(true);
            
            UserField user = new UserField(search, "建档人员", "AppUser_", "AppName");
            user.setReadonly(true);
            
            StringField strDate = new StringField(search, "建档日期", "AppDate_");
            strDate.setReadonly(true);

            BooleanField locked = new BooleanField(search, "业务关帐", "Locked_");

            BooleanField acLocked = new BooleanField(search, "财务子系统关帐", "AcLocked_");

            BooleanField gAccLocked = new BooleanField(search, "总帐关帐", "GaccLocked_");
            gAccLocked.setMark(new UIText().setText("注意：① 总帐关帐时需先检查本期是否还存在草稿单 ② 总帐关帐时需先检查本期是否损益结转"));

            // Both buttons submit the same form with either lock or unlock. acLockedModify
            // compares its opera parameter against these same two words.
            var url = String.format("javascript:submitForm('%s','lock')", search.getId());
            footer.addButton("锁定", url);
            var url2 = String.format("javascript:submitForm('%s','unlock')", search.getId());
            footer.addButton("解除锁定", url2);
            // 数据读取
            search.readAll();
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmProfitLossCarry").setName("损益结转").setTarget("FrmProfitLossCarry");
            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Applies the checkbox state to one period and always leaves a message in the buffer. When
     * refused or when Modify fails it redirects to detail; otherwise it redirects to the list.
     */
    public IPage acLockedModify() {

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            DataRow headIn = new DataRow();
            String ym = getRequest().getParameter("YM_");
            headIn.setValue("YM_", ym);

            // An unchecked box sends no parameter, so null or empty means false and any other
            // value means true. For example, Locked_=on with the other two absent gives true,
            // false, false.
            String locked = getRequest().getParameter("Locked_");
            if (locked == null || "".equals(locked)) {
                headIn.setValue("Locked_", false);
            } else {
                headIn.setValue("Locked_", true);
            }

            String acLocked = getRequest().getParameter("AcLocked_");
            if (acLocked == null || "".equals(acLocked)) {
                headIn.setValue("AcLocked_", false);
            } else {
                headIn.setValue("AcLocked_", true);
            }

            String gAccLocked = getRequest().getParameter("GaccLocked_");
            if (gAccLocked == null || "".equals(gAccLocked)) {
                headIn.setValue("GaccLocked_", false);
            } else {
                headIn.setValue("GaccLocked_", true);
            }
            String submit = getRequest().getParameter("opera");
            // Locking is refused only when none of the three parameters is present at all.
            // Otherwise ATag_ true marks the request as a lock.
            if (submit != null && "lock".equals(submit)) {
                if (locked == null && acLocked == null && gAccLocked == null) {
                    buff.setValue("msg", "请勾选总帐关账，财务子系统关帐或业务关帐后再执行锁定操作！");
                    return new RedirectPage(this, "TFrmACLockedSet.detail");
                } else {
                    headIn.setValue("ATag_", true);
                }
            }
            if (submit != null && "unlock".equals(submit)) {
                // Unlocking is refused while all three parameters are present. If at least one box
                // is cleared, ATag_ false marks an unlock. For example, Locked_ and AcLocked_
                // checked with GaccLocked_ cleared passes.
                if (locked != null && acLocked != null && gAccLocked != null) {
                    buff.setValue("msg", "请取消勾选总帐关账，财务子系统关帐或业务关帐后再执行解冻操作！");
                    return new RedirectPage(this, "TFrmACLockedSet.detail");
                } else {
                    headIn.setValue("ATag_", false);
                }
            }

            // Any other opera value, including none, reaches Modify with no ATag_ field.
            var svr = FinanceServices.TAppACLockedSet.Modify.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmACLockedSet.detail");
            }
            // Every outcome other than lock, including a missing opera, gets the unlock success
            // message.
            if (submit != null && "lock".equals(submit)) {
                buff.setValue("msg", "已成功锁定当前年月！");
            } else {
                buff.setValue("msg", "已成功解冻当前年月！");
            }
        }
        // On success it returns to the list page, whose execute shows the stored message.
        return new RedirectPage(this, "TFrmACLockedSet");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
