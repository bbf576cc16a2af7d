package site.obvoro.common.core;

/**
 * 单据类别：名称与查看单据的页面
 */
public enum TBType {
    AB("进货单", "TFrmTranAB.modify"),
    AC("会计凭证", "TFrmTranAC.modify"),
    AD("进货退回单", "TFrmTranAD.modify"),
    BU("报工单", "TFrmTranBU.modify"),
    BX("费用报销单", "TFrmTranBX.modify"),
    BY("平台费用单", "TFrmExpenseNew.modify"),
    CR("对账单", "TFrmTranCR.modify"),
    PN("请购单", "TFrmTranPN.modify"),
    TQ("调拨单", "TFrmTranTQ.modify");

    private final String title;
    private final String detailUrl;

    TBType(String title, String detailUrl) {
        this.title = title;
        this.detailUrl = detailUrl;
    }

    public String title() {
        return title;
    }

    /** 查看单据的页面，参数 tbNo 为单号 */
    public String detailUrl() {
        return detailUrl;
    }

    public static TBType of(String name) {
        return valueOf(name);
    }
}
