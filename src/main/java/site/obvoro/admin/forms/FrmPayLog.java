/*
 * Builds a report page of user payment records. A search form bound to a per-user memory buffer
 * gets default criteria and request values, and its row goes to the remote pay-log search service.
 * Rows that come back are summed on Fee_ for a total in the toolbar. They are listed as stacked
 * blocks on phones or as a two-line grid elsewhere. If the service call fails, the page returns
 * early with its message and without the total or list. The buffer stays open only for the body of
 * execute.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in the management-report group and gated by the service.book.manage
 * permission; prototype scope makes the container create a new instance for each lookup.
 */
@Webform(module = "McPlatformRental", name = "充值记录查询", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmPayLog extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用户充值记录");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("用户充值统计。");


        // Keyed by the user code plus "FrmPayLog", so each user has separate search state;
        // try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPayLog")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same form, so a submit runs execute again with the new
            // criteria.
            search.action("FrmPayLog")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // Phones keep the compact template with the order-number field hidden by default;
            // other clients switch to the PC template and show that field as a selectable option.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();


            // The account input binds to CorpNo_ in the criteria row, has autofocus and carries
            // the search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("用户帐号", "CorpNo_").autofocus(true)));
            //  交易平台
            search.addBlock(formStyle.getString("交易平台", "Platform_")
                    .toMap("0", "公众号")
                    .toMap("1", "微信")
                    .toMap("2", "支付宝"));
            // Defaults are written before loadConfig and readAll, so values supplied by those
            // calls replace them; platform 0 is the first mapped option.
            search.dataRow().setValue("Platform_", 0);
            //  日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "PayStartDate_", "PayEndDate_")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // Defaults to the current month: the start is the month's beginning and the end is the
            // date part of its last day, so a mid-month run covers day 1 through the last day.
            search.dataRow().setValue("PayStartDate_", new Datetime().toMonthBof());
            search.dataRow().setValue("PayEndDate_", new Datetime().toMonthEof().getDate());
            // 交易状态
            search.addBlock(formStyle.getString("交易状态", "Status_")
                    .toMap("1", "成功")
                    .toMap("0", "预付款")
                    .toMap("2", "失败"));
            // Status 1 is the value mapped to success, so the default query asks for successful
            // payments.
            search.dataRow().setValue("Status_", 1);
            //订单号
            search.addBlock(formStyle.getString("订单号", "TransactionId_"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole criteria row is sent under a token built from this form.
            ServiceSign svr = AdminServices.TAppPayLog.search.callRemote(
                    new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Adds Fee_ across every row of dataOut; for example, rows of 10.00 and 25.50 give
            // 35.50 as the total shown in the toolbar.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Fee_").run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(new UIComponent(section2))
                    .setName("总收款")
                    .setValue(sr.getDouble("Fee_"));

            if (getClient().isPhone()) {
                //手机端
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                // Blocks are attached to the chunk in the order they are built: index and account,
                // company and platform, amount and status, then one row each for the remaining
                // fields.
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                //用户帐号
                block4.slot0(blockStyle.getIt());
                block4.slot1(blockStyle.getRowString2("用户帐号", "UserCode_"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                //公司别
                block11.slot0(blockStyle.getRowString2("公司别", "CorpNo_"));
                // platform and status are display columns from the result rows, separate from the
                // Platform_ and Status_ codes used as filters.
                block11.slot1(blockStyle.getRowString2("支付平台", "platform"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                //付款金额
                block21.slot0(blockStyle.getRowNumber("付款金额", "Fee_"));
                //付款状态
                block21.slot1(blockStyle.getRowString2("付款状态", "status"));

                //商户订单
                VuiBlock1101 block32 = new VuiBlock1101(chunk);
                block32.slot0(blockStyle.getRowString2("商户订单", "TradeNo_"));

                VuiBlock1101 block42 = new VuiBlock1101(chunk);
                block42.slot0(blockStyle.getRowString2("商户ID", "MchId_"));

                //创建时间
                VuiBlock1101 block53 = new VuiBlock1101(chunk);
                block53.slot0(blockStyle.getRowString2("创建时间", "AppDate_"));

                //平台流水单号
                VuiBlock1101 block61 = new VuiBlock1101(chunk);
                block61.slot0(blockStyle.getRowString2("平台流水单号", "TransactionId_"));


                VuiBlock1201 block72 = new VuiBlock1201(chunk);
                block72.slot0(blockStyle.getString2("微信用户openid", "OpenId_"));

            } else {
                //pc端
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                //公司别
                new StringField(grid, "公司别", "CorpNo_", 4);
                //用户帐号
                new StringField(grid, "用户帐号", "UserCode_", 4);
                //交易平台
                StringField col3 = new StringField(grid, "支付平台", "platform", 4);
                col3.setAlign("center");
                //商户订单
                new StringField(grid, "商户订单", "TradeNo_", 6);
                //收款金额
                new DoubleField(grid, "付款金额", "Fee_", 4);
                //交易状态
                StringField col6 = new StringField(grid, "付款状态", "status", 4);
                col6.setAlign("center");
                //商户ID
                new StringField(grid, "商户ID", "MchId_", 6);
                //创建时间
                new StringField(grid, "创建时间", "AppDate_", 8);

                // A second grid line under each record holds the flow number and openid; the
                // leading blank cell sits under the index column, and the two value cells each
                // span four columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "平台流水单号", "TransactionId_", 6);
                new StringField(line1, "微信用户openid", "OpenId_", 6);
                line1.getCell(1).setColSpan(4);
                line1.getCell(2).setColSpan(4);
            }
        }
        return jspPage;
    }


    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
