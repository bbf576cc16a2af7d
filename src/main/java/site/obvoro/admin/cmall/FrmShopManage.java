/*
 * Builds the admin pages for listing mall shops and for editing one shop's deposit, withdrawal fee
 * and display order. `execute` reads a search form, calls the local shop search service and shows
 * the rows in a grid. Each grid row links to `modify`, passing the shop code and account set.
 * `modify` loads that shop from the remote download service into a mostly read-only form and, when
 * posted with opera=modify, validates the numbers and sends them to the remote admin modify
 * service. Both pages keep per-user form state in a MemoryBuffer keyed by the user code and the
 * form name.
 */
package site.obvoro.admin.cmall;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.mall.entity.ShopStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "商城店铺管理", group = MenuGroupEnum.日常操作)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class FrmShopManage extends CustomForm {

    /**
     * Renders the shop list, returning early with the service's message when the search fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商城店铺管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护商城店铺保证金、提现手续费");
        UISheetUrl sectionUrl = new UISheetUrl(toolbar);
        sectionUrl.addUrl().setName("提现审核").setSite("FrmMoneyReview");
        sectionUrl.addUrl().setName("销售汇总").setSite("FrmMoneyAnalysis");

        // 记忆表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmShopManage")) {
            // The search form is bound to the memory buffer, so the user's last search text and
            // options can be restored on a later visit.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmShopManage").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString("按显示次序", "IsSortShow_").toMap("true", "是").toMap("false", "否"));
            // These defaults are written before loadConfig and readAll, which then read the saved
            // config and the submitted request over this row.
            search.dataRow().setValue("IsSortShow_", true);
            search.dataRow().setValue("MaxRecord_", 500);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service receives a copy of the search row plus a fixed platform and account set,
            // so its filters always include those two values.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.dataRow());
            dataIn.setValue("PlatForm_", OrderChannel.OBVORO_C_MALL.name());
            dataIn.setValue("CorpNo_", "000000");
            ServiceSign svr = AdminServices.SvrLinkShop.search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Blank sort_ values become 999, so unsorted shops show a number that is larger than
            // any ordinary display order.
            while (dataOut.fetch()) {
                if (Utils.isEmpty(dataOut.getString("sort_"))) {
                    dataOut.setValue("sort_", 999);
                }
            }
            // The fetch loop leaves the cursor past the last row, so it is reset before the grid
            // reads the data set.
            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "帐套编号", "corp_no_", 4);
            new StringField(grid, "店铺编号", "shop_code_", 4).setAlign("center");
            // The raw platform code is shown through the OrderChannel item map instead of being
            // printed as stored.
            new OptionField(grid, "所在平台", "platform_", 3).createText((record, html) -> {
                String platform = record.getString("platform_");
                html.println(OrderChannel.getItems().get(platform));
            }).setAlign("center");
            new StringField(grid, "店铺代码", "owner_id_", 4);
            new StringField(grid, "店铺名称", "shop_name_", 6);
            // Status codes are shown the same way, through the ShopStatus item map.
            new StringField(grid, "店铺状态", "status_", 3).createText((record, html) -> {
                String status = record.getString("status_");
                html.println(ShopStatus.getItems().get(status));
            }).setAlign("center");
            new DoubleField(grid, "保证金", "margin_");
            new DoubleField(grid, "提现手续费", "withdrawal_fee_", 5);
            new StringField(grid, "显示次序", "sort_", 3).setAlign("center");
            new StringField(grid, "店铺备注", "remark_", 8);

            // The two parameters named here are the ones `modify` reads back through getValue.
            new OperaField(grid).setValue("管理").createUrl((record, url) -> {
                url.setSite("FrmShopManage.modify");
                url.putParam("shop_code", record.getString("shop_code_"));
                url.putParam("corpNo", record.getString("corp_no_"));
            });
        }
        return jspPage;
    }

    /**
     * Shows one shop for editing and, on submit, saves it through a post-redirect-get cycle that
     * uses the buffer to carry the result message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmShopManage", "商城店铺管理");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("设置店铺保证金与提现手续费");

        // 记忆表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmShopManage.modify")) {
            String shop_code = jspPage.getValue(buff, "shop_code");
            String corpNo = jspPage.getValue(buff, "corpNo");
            // A missing shop code stops the page before any remote call is made.
            if (Utils.isEmpty(shop_code)) {
                jspPage.setMessage("店铺编码不允许为空");
                return jspPage;
            }

            // 通过店铺编码与账套看获取账户信息
            ServiceSign svrDownload = AdminServices.SvrLinkShop.download
                .callRemote(new RemoteToken(this, corpNo), DataRow.of("shop_code_", shop_code));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.dataOut().message());
                return jspPage;
            }
            DataRow headOut = svrDownload.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmShopManage.modify");
            // The form starts from the downloaded head, and readAll below can then replace these
            // values with the ones that were posted.
            form.current().copyValues(headOut);

            new StringField(form, "店铺编号", "shop_code_").setReadonly(true);
            new OptionField(form, "所在平台", "platform_").copyValues(OrderChannel.getItems())
                .setReadonly(true);
            new OptionField(form, "店铺状态", "status_").copyValues(ShopStatus.getItems())
                .setReadonly(true);
            StringField fdOwner_id = new StringField(form, "店铺代码", "owner_id_");
            fdOwner_id
                .setMark(new UIText().add("1、代理模式对应的是电商平台的店铺代码").add("2、直营模式对应的是授权以后电商的店铺代码"));
            fdOwner_id.setReadonly(true);
            StringField fdOwner_name = new StringField(form, "店铺名称", "shop_name_");
            fdOwner_name
                .setMark(new UIText().add("1、代理模式对应的是电商平台的店铺名称").add("2、直营模式对应的是授权以后电商的店铺名称"));
            fdOwner_name.setReadonly(true);

            new DoubleField(form, "保证金", "margin_");
            new DoubleField(form, "提现手续费", "withdrawal_fee_");
            StringField sortField = new StringField(form, "显示次序", "sort_");
            sortField.setHtmType("number");
            sortField.setMark(new UIText().add("店铺在示例商城的优先级次序显示。数字也小优先级也大，如果为空优先级最小！"));
            new StringField(form, "店铺备注", "remark_").setReadonly(true);
            // Only margin_, withdrawal_fee_ and sort_ are left editable, so they are the only
            // values the save step reads from the request.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            // The footer button submits with opera=modify. Any other request only displays the
            // form.
            if ("modify".equals(submit)) {
                double margin;
                double fee;
                try {
                    margin = Double.parseDouble(getRequest().getParameter("margin_"));
                    fee = Double.parseDouble(getRequest().getParameter("withdrawal_fee_"));
                } catch (NumberFormatException e) {
                    jspPage.setMessage("保证金与提现手续费必须为数字");
                    return jspPage;
                }
                String sortStr = getRequest().getParameter("sort_");

                // An empty sort stays null, meaning the lowest priority. Anything else must parse
                // and be above zero, so "5" becomes 5, while "0" and "abc" are rejected with the
                // same message.
                Integer sort = null;
                if (!Utils.isEmpty(sortStr)) {
                    try {
                        sort = Integer.parseInt(sortStr);
                    } catch (NumberFormatException e) {
                        jspPage.setMessage("显示次序只能输入大于0的整数");
                        return jspPage;
                    }
                    if (sort <= 0) {
                        jspPage.setMessage("显示次序只能输入大于0的整数");
                        return jspPage;
                    }
                }
                // The shop code comes from the form row, which was filled by the download and then
                // by readAll.
                String shopCode = form.current().getString("shop_code_");

                DataRow headIn = new DataRow();
                headIn.setValue("shop_code_", shopCode);
                headIn.setValue("margin_", margin);
                headIn.setValue("withdrawal_fee_", fee);
                headIn.setValue("sort_", sort);

                ServiceSign svr = AdminServices.SvrLinkShop.adminModify
                    .callRemote(new RemoteToken(this, corpNo), headIn);

                // The outcome is stored in the buffer rather than shown here, because the redirect
                // that follows builds a new page.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                // Redirecting after the save means a browser refresh does not post the change
                // again.
                return new RedirectPage(this, "FrmShopManage.modify");
            }
            // The message left by the last save is shown once and then cleared, so it does not
            // appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
