/*
 * Lets staff review shop withdrawal requests and mark them as transferred. execute builds a search
 * form and calls SvrMoneyReview.search with the form row. It lists the results with an amount
 * total and adds a "已转账" link only on rows still in the 待转账 status. The link calls transfer, which
 * checks its two parameters, calls SvrMoneyReview.transfer, and writes the result message into the
 * buffer before redirecting back. Both methods open the buffer under the same key, which is how
 * that message reaches execute, where it is shown and cleared.
 */
package site.obvoro.admin.cmall;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.ui.BalanceStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "电商提现审核", group = MenuGroupEnum.日常操作)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class FrmMoneyReview extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmShopManage", "商城店铺");
        header.setPageTitle("提现审核");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、转账前请先人工联系对方财务");
        section.addLine("2、转账成功以后再手动确认状态");

        // This key must match the one in transfer, or the messages transfer leaves here would
        // never be shown.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmMoneyReview"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmMoneyReview");
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new StringField(search, "提现单号", "order_sn_");
            OptionField fdStatus = new OptionField(search, "提现状态", "status_");
            // The blank key is the "all statuses" choice. The remaining options are copied from
            // BalanceStatus.
            fdStatus.put("", "所有状态");
            fdStatus.copyValues(BalanceStatus.getItems());
            // The status defaults to 待转账 by ordinal, so the page opens on requests still waiting
            // for transfer. readAll runs afterwards, so a submitted status can replace it.
            search.current().setValue(fdStatus.getField(), BalanceStatus.待转账.ordinal());

            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // The load count defaults to 500 before the request is read.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The whole current search row is passed as the query, so any field added to the form
            // is sent to the service as well.
            ServiceSign svr = AdminServices.SvrMoneyReview.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            ShopList shopList = new ShopList(this);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "帐套", "corp_no_", 6).createText((record3, html) -> {
                String corpNo = record3.getString("corp_no_");
                html.print(OurInfoList.getShortName(corpNo));
            });
            new StringField(grid, "店铺", "shop_code_", 6).createText((record3, html) -> {
                html.print(shopList.getShopName(record3.getString("corp_no_"), record3.getString("shop_code_")));
            });
            new StringField(grid, "时间", "app_date_", 5);
            new StringField(grid, "单号", "order_sn_", 6);
            new DoubleField(grid, "金额", "amount_", 4);
            new DoubleField(grid, "手续费", "fee_", 4);
            new RadioField(grid, "状态", "status_", 3).add(BalanceStatus.getNames()).setAlign("center");
            new StringField(grid, "备注", "remark_", 6);
            // The operation cell is empty unless status_ equals the ordinal of 待转账. For example,
            // if 待转账 is ordinal 0, only rows with status_ 0 get a link.
            new OperaField(grid).createText((record3, html) -> {
                int status = record3.getInt("status_");
                UrlRecord url = new UrlRecord();
                if (BalanceStatus.待转账.ordinal() == status) {
                    url.setName("已转账");
                    url.setSite("FrmMoneyReview.transfer");
                    url.putParam("shop_code", record3.getString("shop_code_"));
                    // The link carries the row's shop code and order number, which transfer
                    // requires to be non-empty.
                    url.putParam("order_sn", record3.getString("order_sn_"));
                    html.print("<a href='%s'>%s</a>", url.getUrl(), url.getName());
                }
            });

            // The total adds amount_ only over the rows this search loaded. It ignores fee_ and
            // anything beyond the loaded set.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("amount_"));

            String msg = jspPage.getValue(buff, "msg");
            // The message transfer left before its redirect is shown once. It is then blanked so a
            // refresh does not show it again.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Marks one withdrawal as transferred. Every path ends by redirecting to the list with a
     * message in the buffer.
     */
    public IPage transfer() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmMoneyReview"})) {
            String shop_code = getRequest().getParameter("shop_code");
            // Missing parameters stop the process before the service is called, and the reason is
            // stored as the message the list will show.
            if (Utils.isEmpty(shop_code)) {
                buff.setValue("msg", "店铺代码不允许为空");
                return new RedirectPage(this, "FrmMoneyReview");
            }

            String order_sn = getRequest().getParameter("order_sn");
            if (Utils.isEmpty(order_sn)) {
                buff.setValue("msg", "提现单号不允许为空");
                return new RedirectPage(this, "FrmMoneyReview");
            }

            ServiceSign svr = AdminServices.SvrMoneyReview.transfer.callLocal(this, DataRow.of(
                    "shop_code_", shop_code,
                    "order_sn_", order_sn
            ));
            // On success a fixed confirmation is stored. On failure the service's own message is
            // passed along instead.
            if (svr.isOk()) {
                buff.setValue("msg", "订单状态改为已转账");
            } else {
                buff.setValue("msg", svr.dataOut().message());
            }
        }
        // The buffer is closed after the try block, before the redirect sends the user back to
        // execute.
        return new RedirectPage(this, "FrmMoneyReview");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
