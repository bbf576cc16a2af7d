/*
 * Renders an admin page that lists account-book consumption records and lets an operator approve
 * or void each one. execute builds a search form and sends its row to the remote ExpenseSearch
 * service. It shows the returned records either as mobile chunk blocks or as a desktop grid, each
 * with action links chosen by the record's status. Those links lead to examine and cancel, which
 * call the matching remote service, store a result message in the per-user form buffer and
 * redirect back; execute then shows that message once and clears it. jsString escapes the texts
 * placed inside the generated onclick scripts.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Exposed as a web form in the daily-operations menu group, gated by the service.book.manage
 * permission, and prototype-scoped so each request gets its own instance.
 */
@Webform(module = "McPlatformRental", name = "帐套消费审核", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-04-10")
public class TFrmExpenseExamine extends CustomForm {

    /**
     * Builds the search form, queries the records and renders them; when the search fails it
     * returns early with only the service message on the page.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer key is the user code plus this class's simple name, the same key examine and
        // cancel use, which is how their result messages reach this page; try-with-resources
        // closes the buffer when rendering ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmExpenseExamine.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            search.action(this.getClass().getSimpleName());

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style
                    .getSearchTextButton()
                    .field("SearchText_")
            );

            // On phones the status filter starts hidden and the mobile template id is used; any
            // other client gets the selectable display and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Keys are the codes found in Status_: an empty key means no status filter, and 0, 1
            // and 2 are pending, in effect and voided; LinkedHashMap keeps this order in the
            // dropdown.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<String, String>();
            statusMap.put("", "所有状态");
            statusMap.put("0", "待审核");
            statusMap.put("1", "已生效");
            statusMap.put("2", "已作废");
            search.addBlock(style
                    .getString("当前状态", "Status_")
                    .toMap(statusMap)
            ).display(display);

            search.addBlock(style.getDateRange("消费日期",
                    "TBDate_From",
                    "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
            ).fixed(search);

            // The range defaults to the first day of the current month through today, and is set
            // before readAll so that values read from the request can take its place.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The whole search row (text, status and date range) goes to the remote search, and
            // the single result dataset feeds whichever layout is built below.
            ServiceSign svr = AdminServices.TAppCharge.ExpenseSearch.callRemote(new CenterToken(this),
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // This branch checks the client object directly, while the filter layout above uses
            // isPhone; both branches show the same fields of dataOut.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                @SuppressWarnings("deprecation")
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle
                        .getString2("公司简称", "ShortName_")
                        .hideTitle(true)
                );
                // Builds the action links as raw HTML from dataOut's current record. The message
                // joins the date, short name, the project label looked up in
                // TypeSet.getExpenseProject() and the amount formatted with 0.##, so 12.50 shows
                // as 12.5.
                block11.slot2(chunkCommonStyle
                        .getCustomString("", "opera", () -> {
                            String url = "";
                            String msg1 = String.format("%s【%s】在【%s】中消费了【%s藤币】",
                                    dataOut.getFastDate("ExpenseDate_"),
                                    dataOut.getString("ShortName_"),
                                    TypeSet.getExpenseProject().get(dataOut.getString("ExpenseProject_")),
                                    Utils.formatFloat("0.##", dataOut.getDouble("ExpenseTcoin_"))
                            );
                            // Only pending records (status 0) get an approve link; its confirm
                            // dialog navigates to examine with the URL-encoded company number and
                            // the numeric uid, which needs no encoding.
                            if (dataOut.getInt("Status_") == 0) {
                                String href1 = String.format("TFrmExpenseExamine.examine?corpNo=%s&uid=%s",
                                        URLEncoder.encode(dataOut.getString("CorpNo_"), StandardCharsets.UTF_8),
                                        dataOut.getInt("UID_")
                                );
                                // Both the dialog message and the target URL go through jsString
                                // because they sit inside a JavaScript object literal that is
                                // itself inside the onclick attribute built next.
                                String alert1 = String.format("AlertByConfig({ title: \"生效提示\", message: \"%s\", confirm: function() { location.href = \"%s\" }, cancelText: \"取消\" })",
                                        jsString(msg1 + ",是否生效记录？"), jsString(href1)
                                );
                                url = String.format("<a href='javascript:void(0);' onclick='%s'>审核</a> | ", alert1);
                            }

                            // Any record not yet voided gets a void link, so status 0 shows both
                            // links joined by a bar, status 1 only the void link, and status 2
                            // returns the empty url and shows nothing.
                            if (dataOut.getInt("Status_") != 2) {
                                String href2 = String.format("TFrmExpenseExamine.cancel?corpNo=%s&uid=%s",
                                        URLEncoder.encode(dataOut.getString("CorpNo_"), StandardCharsets.UTF_8),
                                        dataOut.getInt("UID_")
                                );
                                String alert2 = String.format("AlertByConfig({ title: \"作废提示\", message: \"%s\", confirm: function() { location.href = \"%s\" }, cancelText: \"取消\" })",
                                        jsString(msg1 + ",是否作废记录？"), jsString(href2)
                                );
                                return String.format("%s<a href='javascript:void(0);' onclick='%s'>作废</a>", url, alert2);
                            }
                            return url;
                        })
                );

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkCommonStyle
                        .getCustomRowString("消费日期", "ExpenseDate_", () -> dataOut.getDatetime("ExpenseDate_").getDate())
                );

                // toList picks the label by the numeric status used as an index, so 0, 1 and 2
                // show pending, in effect with an icon, and voided with an icon.
                block2.slot1(chunkStyle.getRowNumber("当前状态", "Status_")
                        .toList(new String[]{"待审核",
                                String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已生效", ImageConfig.SURE_STATUS()),
                                String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已作废", ImageConfig.CANCLE_STATUS())
                        })
                );

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The project code is shown by its position in the values of
                // TypeSet.getExpenseProject(), so that map's order has to match the stored codes.
                block3.slot0(chunkStyle.getRowNumber("消费项目", "ExpenseProject_")
                        .toList(TypeSet.getExpenseProject().values().toArray(new String[0])));

                block3.slot1(chunkStyle.getRowNumber("消费金额", "ExpenseTcoin_").formatStyle("0.##"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("登记人员", "AppName_"));
                block4.slot1(chunkStyle.getRowString2("审核人员", "UpdateName_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // Desktop layout: one grid row per returned record, with the same fields as the
                // mobile chunks plus the same action links.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, "消费日期", "ExpenseDate_");

                new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");

                RadioField col3 = new RadioField(grid, "消费项目", "ExpenseProject_", 6);
                col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));

                new DoubleField(grid, "消费金额", "ExpenseTcoin_", 4).setFormat("0.##");

                // Same index-to-label mapping as the mobile status block, with plainer icon
                // markup.
                RadioField col6 = new RadioField(grid, "当前状态", "Status_", 4);
                col6.add(new String[]{"待审核",
                        String.format("<img src='%s'> 已生效", ImageConfig.SURE_STATUS()),
                        String.format("<img src='%s'> 已作废", ImageConfig.CANCLE_STATUS())
                });
                new StringField(grid, "备注", "Remark_", 6);
                new StringField(grid, "登记人员", "AppName_", 6);
                new StringField(grid, "审核人员", "UpdateName_", 6);

                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setShortName("");
                // Runs per row with that record and prints the same approve and void links as the
                // mobile branch straight into the cell; here the project label comes from col3's
                // text rather than a map lookup.
                opera.createText((record, html) -> {
                    String msg = String.format("%s【%s】在【%s】中消费了【%s藤币】",
                            record.getFastDate("ExpenseDate_"), record.getString("ShortName_"),
                            col3.getText(), Utils.formatFloat("0.##", record.getDouble("ExpenseTcoin_")));
                    if (record.getInt("Status_") == 0) {
                        String href = String.format("TFrmExpenseExamine.examine?corpNo=%s&uid=%s",
                                URLEncoder.encode(record.getString("CorpNo_"), StandardCharsets.UTF_8),
                                record.getInt("UID_")
                        );
                        String alert = String.format("AlertByConfig({ title: \"生效提示\", message: \"%s\", confirm: function() { location.href = \"%s\" }, cancelText: \"取消\" })",
                                jsString(msg + ",是否生效记录？"), jsString(href)
                        );
                        html.print(String.format("<a href='javascript:void(0);' onclick='%s'>审核</a> | ",
                                alert));
                    }
                    if (record.getInt("Status_") != 2) {
                        String href = String.format("TFrmExpenseExamine.cancel?corpNo=%s&uid=%s",
                                URLEncoder.encode(record.getString("CorpNo_"), StandardCharsets.UTF_8),
                                record.getInt("UID_")
                        );
                        String alert = String.format("AlertByConfig({ title: \"作废提示\", message: \"%s\", confirm: function() { location.href = \"%s\" }, cancelText: \"取消\" })",
                                jsString(msg + ",是否作废记录？"), jsString(href)
                        );
                        html.print(String.format("<a href='javascript:void(0);' onclick='%s'>作废</a>", alert));
                    }
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("消费审核");

            // Shows and then clears a message left by examine or cancel, so it appears only on the
            // first page load after the action.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Approves one record named by the uid and corpNo request parameters, stores either a success
     * text or the service's failure message, and redirects to the list.
     */
    public IPage examine() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmExpenseExamine.class.getSimpleName())) {
            // No check is made on either parameter here; both are passed to the remote call as the
            // strings received.
            String uid = this.getRequest().getParameter("uid");
            String corpNo = this.getRequest().getParameter("corpNo");
            ServiceSign svr = AdminServices.TAppCharge.ExpenseExamine.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid, "CorpNo_", corpNo)
            );
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "消费审核成功！");
            }
            // The redirect is returned from inside the try block, so the buffer holding the
            // message is closed as the method returns.
            return new RedirectPage(this, TFrmExpenseExamine.class.getSimpleName());
        }
    }

    /**
     * Voids one record the same way examine approves one, but through the cancel service and with
     * its own success text.
     */
    public IPage cancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmExpenseExamine.class.getSimpleName())) {
            String uid = this.getRequest().getParameter("uid");
            String corpNo = this.getRequest().getParameter("corpNo");
            ServiceSign svr = AdminServices.TAppCharge.ExpenseCancel.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid, "CorpNo_", corpNo)
            );
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "消费登记作废成功！");
            }
        }
        return new RedirectPage(this, TFrmExpenseExamine.class.getSimpleName());
    }

    static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            // The backslash is escaped too, since a bare one left in the text would combine with
            // the next character as an escape and could consume the closing quote.
            if (ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == '\u2028' || ch == '\u2029')
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Hands the requested function code to the inherited default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
