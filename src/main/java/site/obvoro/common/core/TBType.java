/*
 * Document types: each constant carries a display name and the page that shows one document.
 */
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
    /**
     * Some titles repeat across constants, such as 调拨单 for TQ and AH, so a title cannot identify a
     * type.
     */
    PN("请购单", "TFrmTranPN.modify"),
    TQ("调拨单", "TFrmTranTQ.modify"),
    DA("采购订单", "TFrmTranDA.modify"),
    DB("委外采购订单", "TFrmTranDB.modify"),
    BG("进货退回单", "TFrmTranBG.modify"),
    OD("销售订单", "TFrmTranOD.modify"),
    BC("销售单", "TFrmTranBC.modify"),
    AG("销售退货单", "TFrmTranAG.modify"),
    BE("零售单", "TFrmTranBE.modify"),
    AI("零售退货单", "TFrmTranAI.modify"),
    AH("调拨单", "TFrmTranAH.modify"),
    AL("拆装单", "TFrmTranAL.modify"),
    AE("盘点单", "TFrmTranAE.modify"),
    BR("报损单", "TFrmTranBR.modify"),
    AP("付款单", "TFrmTranAP.modify"),
    AR("收款单", "TFrmTranAR.modify"),
    RA("应收增加", "TFrmTranRA.modify"),
    RB("应收减少", "TFrmTranRB.modify"),
    PA("应付增加", "TFrmTranPA.modify"),
    PB("应付减少", "TFrmTranPB.modify"),
    FY("营业费用单", "TFrmTranFY.modify"),
    BM("转账单", "TFrmTranBM.modify"),
    VR("销项发票", "TFrmTranVR.modify"),
    VP("进项发票", "TFrmTranVP.modify"),
    CA("信用额度申请单", "TFrmTranCA.modify"),
    ER("费用报销单", "TFrmTranER.modify"),
    PF("付款申请单", "TFrmTranPF.modify"),
    TZ("运单变更单", "TFrmTranTZ.modify"),
    BA("生产领料单", "TFrmTranBA.modify"),
    AM("生产领料退回单", "TFrmTranAM.modify"),
    MK("生产订单", "TFrmTranMK.modify"),
    OP("报工单", "TFrmTranOP.modify"),
    AO("其它入库单", "TFrmTranAO.modify"),
    BO("其它出库单", "TFrmTranBO.modify"),
    BI("杂项领料单", "TFrmTranBI.modify"),
    ML("杂项需求单", "TFrmTranML.modify"),
    OS("出库单", "TFrmTranOS.modify");

    private final String title;
    private final String detailUrl;

    /**
     * Both values are fixed per constant.
     */
    TBType(String title, String detailUrl) {
        this.title = title;
        this.detailUrl = detailUrl;
    }

    public String title() {
        return title;
    }

    /** 查看单据的页面，参数 tbNo 为单号 */
    public String detailUrl() {
        // Example: AB gives "TFrmTranAB.modify".
        return detailUrl;
    }

    public static TBType of(String name) {
        // valueOf matches the constant name exactly and is case-sensitive: an unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return valueOf(name);
    }
}
