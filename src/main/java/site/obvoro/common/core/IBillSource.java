/*
 * Marks documents that can be carried over into a statement.
 */
package site.obvoro.common.core;

/**
 * 可抛转为对账单的来源单据
 */
public interface IBillSource {

    /** 抛转对账单的状态，以序号保存于 to_bill_ */
    enum ToBillTypeEnum {
        未抛转,
        已抛转
    }
}
