/*
 * Builds a static page of hardware purchase advice in two layouts from hard-coded device, price,
 * use and model data. The desktop entry point fills an HTML table in which the first row of each
 * device group carries a cell spanning the whole group, and the rows after it leave that column
 * out. The phone entry point fills UIHardwarePhone blocks, one per group, each entry being a list
 * of label/value rows plus a model link routed through a callBrowser script call. Both layouts
 * attach components to the page content in call order, so rows appear exactly in the order of the
 * calls.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITable;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UITh;
import cn.cerc.ui.vcl.UITr;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.BlockHeader;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.other.UIHardwarePhone;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring's prototype scope gives each lookup of this form a fresh instance, so no state carries
 * over between page builds.
 */
@Webform(module = "my", name = "硬件配置", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
@Permission("guest")
public class TFrmHardware extends CustomForm {

    /**
     * Desktop layout: a header, a help line, an intro text, the device table, a closing note and,
     * for guests only, a footer, all added in that order.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmHardware-pc.css");

        // For a visitor who is not logged in, the session's user name becomes a single space and
        // the page hides the user area on the client side.
        if (!this.getSession().logon()) {
            this.getSession().setProperty("user_name", " ");
            // The registered line is jQuery that hides every element with class user_right once
            // the script runs.
            jspPage.addScriptCode((html) -> {
                html.println("$('.user_right').hide();");
            });
        }

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("硬件配置");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("硬件配置");

        UIDiv div1 = new UIDiv(jspPage.getContent());
        div1.setText("系统使用设备购买建议:");

        // The header row has five columns. Group rows that follow the first row of their group
        // supply only four cells, because the first column is filled by the spanning cell above
        // them.
        UITable table = new UITable(jspPage.getContent());
        UITr thTr = new UITr(table);
        new UITh(thTr).setText("设备");
        new UITh(thTr).setText("设备类别");
        new UITh(thTr).setText("价格");
        new UITh(thTr).setText("适用于");
        new UITh(thTr).setText("建议购买型号(点击直接跳转到相应购买网址)");

        // A rowspan of 1 fits this group, since the computer group has this single row and the
        // next call starts a new group.
        setWareTrFristTd(
                table,
                "电脑",
                "台式机",
                "3500元",
                "前台作业人员",
                "LenovoC260r12 J2900 4G50VW(黑)",
                "注：方便节约前台空间",
                "http://appserver.lenovo.com.cn/Lenovo_Product_Detail.aspx?CategoryCode=A18B07&gdsid=A1800022709",
                1);

        // Rowspan 4 covers this row plus the three setWareTrTd rows after it (dot-matrix, receipt
        // and barcode printers). Adding or removing a row in this group means changing this
        // number, or the later cells shift into the wrong columns.
        setWareTrFristTd(
                table,
                "打印机",
                "喷墨打印机",
                "1280元",
                "使用普通A4纸，适用于所有报表打印输出，带复印功能",
                "爱普生L358，USB接口",
                "注：此机可换原装墨水，打印成本低",
                "http://detail.tmall.com/item.htm?id=41732295417",
                4);

        setWareTrTd(
                table,
                "针式打印机",
                "1598元",
                "适用于多联式销售单、快递单、物流单打印",
                "爱普生 735K USB接口",
                "",
                "http://detail.tmall.com/item.htm?id=8379216656");

        setWareTrTd(
                table,
                "小票打印机",
                "158元",
                "适用于零售小票打印",
                "爱宝A-58T小票据打印机 USB接口",
                "",
                "http://detail.tmall.com/item.htm?id=12917880215");

        setWareTrTd(
                table,
                "条码打印机",
                "345元",
                "适用于打印商品条码标签",
                "佳博GP3120TL条码打印机 USB接口",
                "注：要配5*4及4*3条码标签纸。",
                "http://detail.tmall.com/item.htm?id=15715469410");

        // Rowspan 2 covers this row plus the one wireless scanner row that follows.
        setWareTrFristTd(
                table,
                "扫描枪",
                "无线条码扫描枪",
                "1980元",
                "",
                "霍利维尔 Honeywell,1202G",
                "",
                "http://item.jd.com/1632588526.html",
                2);

        setWareTrTd(
                table,
                "无线条码扫描枪",
                "299元",
                "",
                "爱宝（Aibao）WI-80S 无线扫描枪",
                "",
                "http://item.jd.com/1105042.html?jd_pop=a1f19c68-718d-4a48-a49a-3b5e67d50cc5&abt=0");

        // Rowspan 7 covers this row plus the six setWareTrTd rows after it, from the cash register
        // through to the USB hub.
        setWareTrFristTd(
                table,
                "其他设备",
                "USB扫描枪",
                "68元",
                "适用于商品条码扫描、单据条码扫描",
                "华尚光电激光条码扫描枪 USB接口",
                "",
                "http://detail.tmall.com/item.htm?id=36855380571",
                7);

        setWareTrTd(
                table,
                "收银机",
                "1888元",
                "适用于收银操作",
                "爱宝7100收银机触摸屏",
                "注：请选择该网址的套餐2",
                "https://detail.tmall.com/item.htm?id=22579427509");

        setWareTrTd(
                table,
                "三代采集器",
                "2280元",
                "适用于扫码销售，盘点，与电脑信息完全相同，实现同步变更",
                "需华软代购",
                "",
                "");

        setWareTrTd(
                table,
                "无线路由器",
                "499元",
                "适用于3台电脑+3台手机上网",
                "TL-WVR450G 450M企业级无线路由器",
                "",
                "http://detail.tmall.com/item.htm?id=35477257067");

        setWareTrTd(
                table,
                "路由器",
                "249元",
                "适用于10个设备上网（含手机）",
                "友讯（D-Link）DI-7001 上网行为管理路由器",
                "",
                "http://item.jd.com/349826.html");

        setWareTrTd(
                table,
                "顾客显示屏",
                "120元",
                "适用于扫描商品时顾客查看商品价格",
                "吉成GS-LED8N顾客显示屏",
                "",
                "https://detail.tmall.com/item.htm?spm=a1z10.5-b.w4011-3275643738.22.a5ruE7&id=17933891353&rn=7ca1815ac28ead0d74651d629d4e6438&abbucket=10");

        setWareTrTd(
                table,
                "USB HUB",
                "69元",
                "扩展电脑USB接口",
                "USB2.0HUB集线器带电源",
                "注：要配5*4及4*3条码标签纸。",
                "http://detail.tmall.com/item.htm?id=22106448842");

        UIDiv div2 = new UIDiv(jspPage.getContent());
        div2.setText("注：小票打印机视自己的店铺的定位与需要购买，非必需设备。");

        // The footer is added last, so for guests it comes after the closing note.
        if (!this.getSession().logon()) {
            new UIFoot(this, jspPage.getContent());
        }
        return jspPage;
    }

    /**
     * Phone layout: a block header and intro text, then four UIHardwarePhone groups. Each group is
     * filled through setHardwareList and shows in the order it is created. Unlike execute, this
     * path does not check the login state.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmHardware-phone.css");

        BlockHeader blockHeader = new BlockHeader(jspPage.getContent());
        blockHeader.setHeader("硬件配置");

        UIDiv div = new UIDiv(jspPage.getContent());
        div.setText("系统使用设备购买建议:");

        // 电脑类设备
        UIHardwarePhone computerHard = new UIHardwarePhone(jspPage.getContent()).init(ImageConfig.DianNao(), "电脑");
        // Each call appends one entry to the computerHard block. Its arguments are category,
        // price, applicability, model, link target and an optional note, where null leaves the
        // note out.
        setHardwareList(computerHard, "台式机", "3500元", "前台工作人员",
                "LenovoC260r12 J2900 4G50W(黑)",
                "http://appserver.lenovo.com.cn/Lenovo_Product_Detail.aspx?CategoryCode=A18B07&gdsid=A1800022709",
                "注：方便节约前台空间");
        // 打印机类设备
        UIHardwarePhone printerHard = new UIHardwarePhone(jspPage.getContent()).init(ImageConfig.Dayin(), "打印机");
        setHardwareList(printerHard, "喷墨打印机", "1200元", "普通A4纸，所有报表打印输出，待复印 功能",
                "爱普生L358，USB接口", "http://detail.tmall.com/item.htm?id=41732295417",
                "注：此机可换原装墨水，打印成本低");
        setHardwareList(printerHard, "针式打印机", "1590元", "多联式销售单、快递单、物流打印单",
                "爱普生 375K USB接口", "http://detail.tmall.com/item.htm?id=8379216656", null);
        setHardwareList(printerHard, "小票打印机", "158元", "适用于零售小票打印",
                "爱宝A-58T小票据打印机 USB接口", "http://detail.tmall.com/item.htm?id=12917880215", null);
        setHardwareList(printerHard, "条码打印机", "345元", "适用于打印商标条码biaoqian",
                "佳博GP3120TL条码打印机 USB接口", "http://detail.tmall.com/item.htm?id=15715469410", null);
        // 扫描枪
        UIHardwarePhone scanningHard = new UIHardwarePhone(jspPage.getContent()).init(ImageConfig.Dayin(), "扫描枪");
        // Passing null here, and "" on the next call, relies on the Utils.isEmpty check in
        // setHardwareList to leave out the applicability row.
        setHardwareList(scanningHard, "无线条码扫描枪", "299元", null, "爱宝（Aibao）WI-80S 无线扫描枪",
                "http://item.jd.com/1105042.html?jd_pop=a1f19c68-718d-4a48-a49a-3b5e67d50cc5&abt=0", null);
        setHardwareList(scanningHard, "无线条码扫描枪", "1980元", "", "霍利韦尔Honeywell,1202G",
                "http://item.jd.com/1632588526.html", null);
        // 其他设备
        UIHardwarePhone otherHard = new UIHardwarePhone(jspPage.getContent()).init(ImageConfig.Qita(), "其他设备");
        setHardwareList(otherHard, "USB扫描枪", "68元", "适用于商品条码扫描、单据条码扫描",
                "华尚光电激光条码扫描枪 USB接口", "http://detail.tmall.com/item.htm?id=36855380571", null);
        setHardwareList(otherHard, "收银机", "1888元", "收银操作", "爱宝7100收银机触摸屏",
                "https://detail.tmall.com/item.htm?id=22579427509", "注：请选择该网址的套餐2");
        // This link target is wrapped in callBrowser like every other url. The result is
        // callBrowser("javascript:void(0);").
        setHardwareList(otherHard, "三代采集器", "2280元", "适用于扫描销售，盘点，与电脑信息完全相同，实现同步变更",
                "需要华软代购", "javascript:void(0);", null);
        setHardwareList(otherHard, "无线路由器", "499元", "适用于3台电脑+3台手机上网", "TL-WVR450G 450M企业级无线路由器",
                "http://detail.tmall.com/item.htm?id=35477257067", null);
        setHardwareList(otherHard, "路由器", "249元", "适用于10个设备上网（含手机）",
                "友讯（D-Link）DI-7001 上网行为管理路由器", "http://item.jd.com/349826.html", null);
        setHardwareList(otherHard, "顾客显示屏", "120元", "适用于扫描商品时顾客查看商品价格",
                "吉成GS-LED8N顾客显示屏",
                "https://detail.tmall.com/item.htm?spm=a1z10.5-b.w4011-3275643738.22.a5ruE7&id=17933891353&rn=7ca1815ac28ead0d74651d629d4e6438&abbucket=10",
                null);
        setHardwareList(otherHard, "USB HUB", "69元", "扩展电脑USB接口", "USB2.0HUB集线器带电源",
                "http://detail.tmall.com/item.htm?id=22106448842", null);

        return jspPage;
    }

    /**
     * 创建有链接的信息条目
     * 
     * @param hardware 设备
     * @param category 类型
     * @param price    价格
     * @param details  适用
     * @param model    型号
     * @param url      链接地址
     * @param explain  说明
     */
    private void setHardwareList(UIHardwarePhone hardware, String category, String price, String details, String model,
            String url, String explain) {
        // The list is created with no owner and is placed into the hardware block by addContent
        // only after all its rows are built.
        UIUl ul = new UIUl(null);
        // Every entry gets a category row and a price row. The applicability row and the note are
        // optional.
        setBlockColumn(ul, "设备类型", category);
        // The &ensp; padding stretches two- and three-character labels to the width of
        // four-character ones such as 设备类型 and 建议类型, keeping the values aligned.
        setBlockColumn(ul, "价 &ensp;&ensp;&ensp;格", price);

        // When details is empty, the entry shows only category, price and model.
        if (!Utils.isEmpty(details)) {
            setBlockColumn(ul, "适&ensp;用&ensp;于", details);
        }

        // 设置model
        UIDiv modelDiv = new UIDiv(ul);
        modelDiv.setCssClass("hasBei");
        UISpan span = new UISpan(modelDiv);
        span.setText("建议类型");
        UIUrl uiUrl = new UIUrl(modelDiv);
        uiUrl.setText(model);
        String hrefUrl = String.format("javascript:callBrowser(\"%s\")", url);
        uiUrl.setHref(hrefUrl);
        // The note sits inside modelDiv after the link, so it shows under the model rather than as
        // a separate row.
        if (!Utils.isEmpty(explain)) {
            UIDiv div = new UIDiv(modelDiv);
            div.setText(explain);
        }

        // 传到主界面中
        hardware.addContent(ul);
    }

    /**
     * 创建没有链接的信息条目
     * 
     * @param ul      设备列表
     * @param message 信息名
     * @param details 信息内容
     */
    private void setBlockColumn(UIUl ul, String message, String details) {
        // Each call appends one wrapper div to the list holding two child divs, the label first
        // and then the value.
        UIDiv table = new UIDiv(ul);
        UIDiv label = new UIDiv(table);
        label.setText(message);
        UIDiv text = new UIDiv(table);
        text.setText(details);
    }

    /**
     * 设置电脑端的第一个td
     */
    private void setWareTrFristTd(UITable table, String equipment, String category, String price, String suit,
            String model, String label, String url, int rowspan) {
        // Builds the first row of a desktop device group, with five cells. The equipment cell
        // spans rowspan rows, so the caller must pass the number of rows in the group, counting
        // this one.
        UITr tr = new UITr(table);
        UITd equipmentTd = new UITd(tr);
        equipmentTd.setText(equipment);
        equipmentTd.setRowspan(rowspan);
        UITd categoryTd = new UITd(tr);
        categoryTd.setText(category);
        UITd priceTd = new UITd(tr);
        priceTd.setText(price);
        UITd suitTd = new UITd(tr);
        suitTd.setText(suit);

        UITd modelTd = new UITd(tr);
        UIUrl uiUrl = new UIUrl(modelTd);
        uiUrl.setText(model);
        uiUrl.setHref(url);

        // The label is added even when it is an empty string, so every model cell holds a link
        // followed by a label element.
        UILabel uiLabel = new UILabel(modelTd);
        uiLabel.setText(label);
    }

    /**
     * Builds a row that follows a group's first row, with four cells: category, price,
     * applicability, and model link plus note. It has no equipment cell, so it relies on the
     * spanning cell from the row that opened its group.
     */
    private void setWareTrTd(UITable table, String category, String price, String suit, String model, String label,
            String url) {
        UITr tr = new UITr(table);
        UITd categoryTd = new UITd(tr);
        categoryTd.setText(category);
        UITd priceTd = new UITd(tr);
        priceTd.setText(price);
        UITd suitTd = new UITd(tr);
        suitTd.setText(suit);
        UITd modelTd = new UITd(tr);

        // The url is set as the href unchanged here, unlike the phone layout's callBrowser
        // wrapping. An empty url, as in the 三代采集器 row, still produces a link element.
        UIUrl uiUrl = new UIUrl(modelTd);
        uiUrl.setText(model);
        uiUrl.setHref(url);

        UILabel uiLabel = new UILabel(modelTd);
        uiLabel.setText(label);
    }

    /**
     * Passes every funcId unchanged to the superclass's callDefault and returns its result.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
