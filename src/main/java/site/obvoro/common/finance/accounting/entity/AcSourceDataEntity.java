/*
 * Holds the voucher transfer state used by source documents of accounting vouchers.
 */
package site.obvoro.common.finance.accounting.entity;

/**
 * 会计凭证的来源单据
 */
public class AcSourceDataEntity {

    /** 抛转凭证的状态，以序号保存于来源单据的 to_acc_ */
    public enum StateEnum {
        /**
         * Ordinal 0 means not transferred, and 1 means transferred.
         */
        未抛转,
        已抛转
    }
}
