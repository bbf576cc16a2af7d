/*
 * Shows one row per shop with its order, offline and online payment, withdrawal and available
 * amounts, plus totals of those five amounts in the toolbar. ShopList supplies the rows and also
 * resolves shop names for display. OurInfoList turns each corp number into a short name. SumRecord
 * adds up each amount column across the rows.
 */
package site.obvoro.admin.cmall;

import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "电商销售汇总", group = MenuGroupEnum.管理报表)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class FrmMoneyAnalysis extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("汇总所有的店铺销售、收款金额。");

        // One ShopList serves as the grid's data source, the shop-name lookup inside the cell
        // renderer, and the totals source.
        ShopList shopList = new ShopList(this);

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), shopList.getShopCorpList());
        new ItField(grid);
        // The cell prints the corp's short name instead of the raw corp_no_. The shop column does
        // the same with the name resolved from the corp and shop codes.
        new StringField(grid, "帐套名称", "corp_no_", 6).createText((record, html) -> {
            String corpNo = record.getString("corp_no_");
            html.print(OurInfoList.getShortName(corpNo));
        });
        new StringField(grid, "店铺名称", "shop_code_", 6).createText((record, html) -> {
            html.print(shopList.getShopName(record.getString("corp_no_"), record.getString("shop_code_")));
        });
        new DoubleField(grid, "订单总额", "total_amount_");
        new DoubleField(grid, "线下付款", "offline_amount_");
        new DoubleField(grid, "线上付款", "online_amount_");
        new DoubleField(grid, "提现总额", "withdrawal_");
        new DoubleField(grid, "可用金额", "balance_");

        // The totals are summed row by row over the list from getShopCorpList. For example, two
        // shops with total_amount_ of 100 and 50 give 150 under the first toolbar item.
        SumRecord sum = new SumRecord(shopList.getShopCorpList());
        sum.addField("total_amount_", "offline_amount_", "online_amount_", "withdrawal_", "balance_");
        sum.run();

        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("订单总额").setValue(sum.getDouble("total_amount_"));
        new StrongItem(section2).setName("线下付款").setValue(sum.getDouble("offline_amount_"));
        new StrongItem(section2).setName("线上付款").setValue(sum.getDouble("online_amount_"));
        new StrongItem(section2).setName("提现总额").setValue(sum.getDouble("withdrawal_"));
        new StrongItem(section2).setName("可用金额").setValue(sum.getDouble("balance_"));

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
