/*
 * Builds a platform payment history page and two payment-instruction pages. In execute, a search
 * form tied to a per-user memory buffer collects a payment project and a date range, which
 * defaults to the current month. Those values and the corp number go to the remote PaymentList
 * service, and the rows come back as stacked blocks on phones or as a grid elsewhere. The two menu
 * actions redirect to collet with channel 1 or 2, and collet picks the collection image from that
 * parameter. A message stored in the buffer under "msg" is shown once and then cleared.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "it", name = "平台缴费管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
public class TFrmPayment extends CustomForm {

    @Submenu(parent = "", subname = "缴费历史", order = 2)
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询缴费记录及缴费登记");
        section1.addLine("您可以直接使用系统App或者微信公众号进行使用费充值");

        // The buffer is keyed by user code plus this form's name, so each user keeps their own
        // saved search and message. Try-with-resources closes it on every exit, including the
        // early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmPayment"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmPayment").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The blank option comes first, and codes 0 to 3 are what gets stored in PayProject_
            // and later sent to the service as payproject.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("缴费项目", "PayProject_")
                    .toMap("", "请选择")
                    .toMap("0", "平台使用费")
                    .toMap("1", "客制报表费")
                    .toMap("2", "短信费")
                    .toMap("3", "其他")));
            search.addBlock(style.getDateRange("缴费日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            // The defaults span the first to the last day of the current month. They are written
            // before loadConfig and readAll run, so submitted values can take their place.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service expects its own field names, so the form fields are copied across:
            // PayProject_ becomes payproject, TBDate_From becomes date and TBDate_To becomes
            // date2. The caller's corp number is added so only that account's payments are
            // requested.
            DataRow headIn = new DataRow();
            headIn.setValue("payproject", search.dataRow().getString("PayProject_"));
            headIn.setValue("date", search.dataRow().getString("TBDate_From"));
            headIn.setValue("date2", search.dataRow().getString("TBDate_To"));
            headIn.setValue("CorpNo_", getCorpNo());
            ServiceSign svr = AdminServices.TAppCharge.PaymentList.callRemote(new CenterToken(this), headIn);
            // If the call fails, the service's message replaces the list and nothing else is
            // rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout with one chunk per record. Other clients get the grid
            // below, which shows the same fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("缴费日期", "PayDate_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber("充值金额", "PayMoney_"));
                block2.slot1(chunkStyle.getRowNumber("兑换藤币", "PayTcoin_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The project and pay-type labels come from the values of the TypeSet maps. The
                // order of those maps therefore decides which label a stored code shows, and the
                // grid columns at 119 and 121 use the same source.
                block3.slot0(chunkStyle.getRowNumber("缴费项目", "PayProject_").toList(TypeSet.getExpenseProject().values().toArray(new String[0])));
                block3.slot1(chunkStyle.getRowNumber("支付方式", "PayType_").toList(TypeSet.getPayType().values().toArray(new String[0])));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Status labels are listed in the same order as in the grid at 123, so both
                // layouts show a given Status_ value with the same text.
                block4.slot0(chunkStyle.getRowNumber("状态", "Status_").toList("待审核", "已生效", "已作废"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // The grid reads svr.dataOut() directly, which is the same source the phone layout
                // gets through dataOut.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                new DateField(grid, "缴费日期", "PayDate_").setShortName("");
                new DoubleField(grid, "充值金额", "PayMoney_", 4);
                new DoubleField(grid, "兑换藤币", "PayTcoin_", 4);
                RadioField col3 = new RadioField(grid, "缴费项目", "PayProject_", 4);
                col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));
                RadioField col4 = new RadioField(grid, "支付方式", "PayType_", 6);
                col4.add(TypeSet.getPayType().values().toArray(new String[0]));
                RadioField col5 = new RadioField(grid, "状态", "Status_", 4);
                col5.add("待审核", "已生效", "已作废");
                new StringField(grid, "备注", "Remark_", 10);
            }
            // A message left in the buffer, for example by another action before a redirect here,
            // is shown once. It is then blanked so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }

    }

    @Submenu(parent = "", subname = "支付宝缴费", order = 0)
    public IPage collet_alipay() {
        // channel=1 makes collet show the Alipay image.
        return new RedirectPage(this, "TFrmPayment.collet?channel=1");
    }

    @Submenu(parent = "", subname = "微信缴费", order = 1)
    public IPage collet_wexin() {
        // channel=2 makes collet show the WeChat image.
        return new RedirectPage(this, "TFrmPayment.collet?channel=2");
    }

    /**
     * Shows the steps to confirm a payment and a collection image. It is reached through the two
     * redirects above or by a direct URL.
     */
    public IPage collet() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSys", "系统设置");
        header.addLeftMenu("TFrmPayment", "缴费管理");
        header.setPageTitle("扫码支付");

        jspPage.addCssFile("css/charge/TFrmPayment_collet.css");
        // The extra script is loaded only for phone clients.
        if (getClient().isPhone()) {
            jspPage.addScriptFile("js/em.js");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、充值完成后联系客服进行确认");
        section.addLine("2、请提供账单详情的截图给客服");
        section.addLine("3、我们会尽快确认您的到账情况");

        UIGroupBox groupBox = new UIGroupBox(jspPage.getContent());
        groupBox.setCssClass("pay-info");
        UISpan span1 = new UISpan(groupBox);
        span1.setText("1、为方便核对请您在付款备注填写您的帐套");
        UISpan span2 = new UISpan(groupBox);
        span2.setText("2、若使用手机请您截图以后再使用扫码付款");

        UIGroupBox groupImg = new UIGroupBox(jspPage.getContent());
        groupImg.setCssClass("groupBox");
        UIImage image = new UIImage(groupImg);

        String channel = getRequest().getParameter("channel");
        // Only the exact value "1" selects Alipay. Any other value, including a missing parameter,
        // falls back to the WeChat image.
        if ("1".equals(channel)) {
            image.setSrc(ImageConfig.AliPay_Collet());
        } else {
            image.setSrc(ImageConfig.WeChat_Pay_Collet());
        }
        return jspPage;

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
