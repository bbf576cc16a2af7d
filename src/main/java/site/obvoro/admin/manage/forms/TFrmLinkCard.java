/*
 * Admin web form for listing, creating, editing, activating and deleting link cards, each pairing
 * an upstream account set (SupCode_) with a downstream one (CusCode_). Every read goes through the
 * remote TAdminLinkCard.download service, and writes go through TAppLinkCard. State passes between
 * requests in two per-user MemoryBuffers: "TFrmLinkCard" feeds the list page and
 * "TFrmLinkCard.modify" feeds the edit page. Each action stores a result text under "msg" and
 * redirects, and the target page shows that text once and then clears it. deleteCard and
 * updateFinal receive no card number in their request, so they depend on modify having run first
 * and left "cardNo" in its buffer.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "互联卡管理", group = MenuGroupEnum.日常操作)
@Permission("service.charge.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-19")
public class TFrmLinkCard extends CustomForm {

    /**
     * List page: builds a search form with defaults, merges in the submitted values, downloads the
     * matching cards and renders them as cards on phones or as a grid on desktops.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("互联卡管理");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmLinkCard.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接修改互联卡信息。");

        // append and deleteCard write their result "msg" into this same buffer key, and the
        // message is consumed at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            // The criteria row starts empty, and the defaults below are written before loadConfig
            // and readAll, so those later calls are the ones that can replace them.
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_"));
            // On phones the optional filters start hidden and use the plain template, while
            // desktops use the selectable display mode and the "_pc" template. The date range
            // takes neither mode because it is pinned with fixed().
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getString("互联卡号", "CardNo_"))
                    .display(display);
            // CardNo_ starts as "*" in the criteria row.
            search.dataRow()
                    .setValue("CardNo_", "*");

            search.addBlock(style.getDateRange("建档日期", "AppDate_From", "AppDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .fixed(search);
            // The default range runs from the first day of the current month up to today.
            search.dataRow()
                    .setValue("AppDate_From", new FastDate().toMonthBof());
            search.dataRow()
                    .setValue("AppDate_To", new FastDate());

            search.addBlock(style.getCodeName("上游商家", "SupCode_", "showsaOurInfoDialog")
                            .placeholder("请点击获取上游商家")
                            .readonly(true))
                    .display(display);

            search.addBlock(style.getCodeName("下游商家", "CusCode_", "showsaOurInfoDialog")
                            .placeholder("请点击获取下游商家")
                            .readonly(true))
                    .display(display);
            // The empty key means no filter, and "true"/"false" select effective or not yet
            // effective cards.
            search.addBlock(style.getString("是否生效", "Final_")
                    .toMap("", "全部")
                    .toMap("true", "是")
                    .toMap("false", "否"))
                    .display(display);

            // Caps the download at 500 rows unless the request supplies another MaxRecord_.
            search.dataRow()
                    .setValue("MaxRecord_", 500);

            // Config is loaded before readAll so that request values, read second, are applied on
            // top of it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            ServiceSign svr = AdminServices.TAdminLinkCard.download.callRemote(new CenterToken(this),
                    search.dataRow());
            // The early return skips the message handoff at the end, so any pending "msg" stays in
            // the buffer for the next render.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone layout: each VuiBlock holds one line of the card, filled by its slot calls in
            // order.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getRowString2("互联卡号 ", "CardNo_"));
                // The URL is built from whatever record is current in dataOut when the lambda
                // runs, not from a value captured here.
                block11.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmLinkCard.modify");
                    url.putParam("cardNo", dataOut.getString("CardNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // CardType_ is an index into this list, so 0 shows the blue card label and 3 the
                // black one. This order must match the options used in append and modify.
                block2.slot0(chunkStyle.getRowNumber("互联类型", "CardType_").toList(new String[]{"蓝卡（普通）", "绿卡（对等）", "红卡（受控）", "黑卡（备用）"}));
                block2.slot1(chunkStyle.getRowBoolean("是否生效", "Final_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("上游帐套", "SupCode_"));
                block3.slot1(chunkStyle.getRowString2("帐套简称", "SupName"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("下游帐套", "CusCode_"));
                block4.slot1(chunkStyle.getRowString2("帐套简称", "CusName"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString2("授权开始日期", "AccStartDate_"));
                block5.slot1(chunkStyle.getString2("授权结束日期", "AccEndDate_"));
            } else {
                // Desktop layout: the numeric arguments are column widths, and the row number
                // comes from ItField.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                new StringField(grid, "互联卡号 ", "CardNo_", 4);
                new StringField(grid, "上游帐套 ", "SupCode_", 4);
                StringField col3 = new StringField(grid, "帐套简称 ", "SupName", 6);
                // The short name is the narrow-header label for the two columns that share the
                // title "帐套简称".
                col3.setShortName("简称 ");
                new StringField(grid, "下游帐套 ", "CusCode_", 4);
                StringField col5 = new StringField(grid, "帐套简称 ", "CusName", 6);
                col5.setShortName("简称 ");
                // The radio labels map CardType_ 0 to 3 in the same order as the phone list and
                // the option fields.
                RadioField col6 = new RadioField(grid, "互联类型", "CardType_", 4);
                col6.add("蓝卡（普通）", "绿卡（对等）", "红卡（受控）", "黑卡（备用）");
                col6.setAlign("center");
                DateField col7 = new DateField(grid, "授权开始日期", "AccStartDate_");
                col7.setAlign("center");
                DateField col8 = new DateField(grid, "授权结束日期", "AccEndDate_");
                col8.setAlign("center");
                new BooleanField(grid, "是否生效", "Final_", 4);

                // Each row links to modify with its own CardNo_, which modify then keeps in its
                // buffer.
                OperaField opera = new OperaField(grid);
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmLinkCard.modify");
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
            }

            // One-shot message: after append succeeds with Num_ 3, the buffer holds "批次创建3张互联卡成功",
            // which is shown here once and reset to "" so a refresh does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Runs in two phases. Without an "opera" parameter it only renders the form. With one, it
     * calls batchAppend, stores the outcome in the list buffer and redirects to the list.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLinkCard", "互联卡管理");
        header.setPageTitle("新增互联卡");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("注册上下游互联卡对接");
        section1.addLine("默认建立蓝卡");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmLinkCard.append");
            search.setId("append");
            DoubleField fdNum = new DoubleField(search, "互联卡数量", "Num_");
            // Defaults are one card and type 0, the blue card named in the help text.
            search.current().setValue(fdNum.getField(), 1);

            OptionField fdType = new OptionField(search, "互联卡类型", "Type_");
            fdType.put("0", "蓝卡（普通）");
            fdType.put("1", "绿卡（对等）");
            fdType.put("2", "红卡（受控）");
            fdType.put("3", "黑卡（备用）");
            search.current().setValue(fdType.getField(), 0);

            // Only the upstream side is chosen here, and CusCode_ is never sent. Because of this,
            // new cards count as unused in updateFinal until a downstream set is attached.
            CodeNameField fdSupCode = new CodeNameField(search, "上游代码", "SupCode_");
            fdSupCode.setReadonly(true);
            fdSupCode.setRequired(true);
            fdSupCode.setDialog("showsaOurInfoDialog");

            // Pulls the posted values into the fields, so the getString calls below see what the
            // user submitted.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // A missing or empty "opera" means a first visit rather than a save.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            String cardType = fdType.getString();
            String supCode = fdSupCode.getString();
            // num is kept as text and reused in the success message, so Num_ 5 gives
            // "批次创建5张互联卡成功".
            String num = fdNum.getString("1");

            DataRow headIn = new DataRow();
            headIn.setValue("CardType_", cardType);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Num_", num);

            // Both success and failure end in the redirect, and the list page shows whichever
            // message was stored.
            ServiceSign svr = AdminServices.TAppLinkCard.batchAppend.callRemote(new CenterToken(this), headIn);
            buff.setValue("msg", svr.isOk() ? String.format("批次创建%s张互联卡成功", num) : svr.dataOut().message());
            return new RedirectPage(this, "TFrmLinkCard");
        }
    }

    /**
     * Edit page for one card. It keeps its own buffer key, so the card number it uses stays
     * available to deleteCard and updateFinal.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmLinkCard", "互联卡管理");
        header.setPageTitle("修改互联授权");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmLinkCard.modify");
            search.setId("modify");

            // 取出互联卡号
            String cardNo = jspPage.getValue(buff, "cardNo");
            // An empty card number leaves nothing to load, so the page shows an error instead of
            // querying.
            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号为空，无法修改");
                return jspPage;
            }

            // 查询对应的互联卡号信息
            ServiceSign svr1 = AdminServices.TAdminLinkCard.download.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo));
            // A failed lookup returns early, which skips the pending-message handoff below.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // Only the current row of the result is used as the record that every field below
            // reads and writes.
            DataRow head = svr1.dataOut().current();

            // 渲染维护表头信息
            search.setRecord(head);

            StringField fdCardNo = new StringField(search, "互联卡号", "CardNo_");
            fdCardNo.setReadonly(true);

            OptionField fdType = new OptionField(search, "互联卡类型", "CardType_");
            fdType.put("0", "蓝卡（普通）");
            fdType.put("1", "绿卡（对等）");
            fdType.put("2", "红卡（受控）");
            fdType.put("3", "黑卡（备用）");

            // Shows the code together with its name column and allows changes only through the
            // picker dialog.
            CodeNameField fdSup = new CodeNameField(search, "上游帐套", "SupCode_");
            fdSup.setNameField("SupName");
            fdSup.setReadonly(true);
            fdSup.setDialog("showsaOurInfoDialog");

            CodeNameField fdCus = new CodeNameField(search, "下游帐套", "CusCode_");
            fdCus.setNameField("CusName");
            fdCus.setReadonly(true);
            fdCus.setDialog("showsaOurInfoDialog");

            // Both dates are required and must match yyyy-MM-dd.
            DateField fdDateFrom = new DateField(search, "开始日期", "AccStartDate_");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            DateField fdDateTo = new DateField(search, "结束日期", "AccEndDate_");
            fdDateTo.setRequired(true);
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");

            new StringField(search, "备注信息", "Remark_");

            // Activation codes are displayed but cannot be edited here.
            StringField fdSupPwd = new StringField(search, "上游激活码", "SupPassword_");
            fdSupPwd.setReadonly(true);
            StringField fdCusPwd = new StringField(search, "下游激活码", "CusPassword_");
            fdCusPwd.setReadonly(true);

            // After this call, search.current() holds the loaded record with any posted edits laid
            // over it, and the save sends that row.
            search.readAll();

            // 渲染操作按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The delete link carries no parameter, so deleteCard takes the card number from this
            // page's buffer.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName("删除互联授权");
            url1.setSite("TFrmLinkCard.deleteCard");

            // Final_ picks the button. An effective card gets revoke with fnl=true, and its inputs
            // are locked and the picker images removed by script. Otherwise it gets activate with
            // fnl=false, and updateFinal stores the opposite of fnl.
            boolean fnl = search.current().getBoolean("Final_");
            if(fnl) {
                footer.addButton("撤销", "TFrmLinkCard.updateFinal?fnl=" + fnl);
                jspPage.addScriptCode(html -> {
                    html.println("$('form input').attr('readonly', true);");
                    html.print("$('form span img').remove();");
                });
            } else {
                footer.addButton("生效", "TFrmLinkCard.updateFinal?fnl=" + fnl);
            }

            // Submits the form by its id "modify", with "modify" as the second argument.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));

            String submit = getRequest().getParameter("opera");
            // Sends the whole current row to Modify. On failure it returns before the buffer
            // message is read, so that message stays pending.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr2 = AdminServices.TAppLinkCard.Modify.callRemote(new CenterToken(this), search.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                } else {
                    jspPage.setMessage(String.format("互联卡 %s 的相关信息已修改完成", cardNo));
                }
            }

            // This is set after the save result, so when both exist the buffered message is the
            // last one set.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads the card number from the modify buffer and deletes the card under the key LinkCard_. A
     * failure goes back to the edit page with the message in the modify buffer. Success leaves the
     * message in the list buffer and returns to the list.
     */
    public IPage deleteCard() {
        JspPage jspPage = new JspPage(this);
        // Both buffers are open because the outcome decides which page's buffer gets the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard.modify");) {
            String linkCard = jspPage.getValue(buffModify, "cardNo");

            ServiceSign svr = AdminServices.TAppLinkCard.Delete.callLocal(this,
                    DataRow.of("LinkCard_", linkCard));
            if(svr.isFail()) {
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmLinkCard.modify");
            }
            buff.setValue("msg", String.format("互联卡 %s 已删除", linkCard));
        }

        return new RedirectPage(this, "TFrmLinkCard");
    }

    /**
     * Flips the effective flag of the card held in the modify buffer. The fnl parameter carries
     * the current state, so "true" sends Final_ false and reports revocation, while any other
     * value, including a missing one, sends Final_ true. A failed lookup throws WorkingException
     * out of this method.
     */
    public IPage updateFinal() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmLinkCard.modify")) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            String fnl = getRequest().getParameter("fnl");
            DataRow item = getLinkCardInfo(cardNo);
            // A card with a null or empty CusCode_ has no downstream set and is rejected before
            // any update.
            if(item.getString("CusCode_") == null || "".equals(item.getString("CusCode_"))) {
                buff.setValue("msg", "未使用的互联卡不允许变更状态");
                return new RedirectPage(this, "TFrmLinkCard.modify");
            }

            // Only the key and the new flag are sent, so the other columns are not part of this
            // update.
            DataRow headIn = DataRow.of("CardNo_", cardNo);
            if("true".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else {
                headIn.setValue("Final_", true);
            }
            ServiceSign svr = AdminServices.TAppLinkCard.Modify.callRemote(new CenterToken(this), headIn);
            if(svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "true".equals(fnl) ? "当前记录已撤销" : "当前记录已确认");
            }
        }
        return new RedirectPage(this, "TFrmLinkCard.modify");
    }

    // 查询互联卡信息
    private DataRow getLinkCardInfo(String cardNo) throws WorkingException {
        // The remote lookup uses the same download service as the list, filtered by CardNo_, and
        // its current row is returned.
        ServiceSign svr = AdminServices.TAdminLinkCard.download.callRemote(new CenterToken(this),
                DataRow.of("CardNo_", cardNo));
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        DataSet ds = svr.dataOut();
        return ds.current();
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
