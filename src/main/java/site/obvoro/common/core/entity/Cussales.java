package site.obvoro.common.core.entity;

/**
 * 客户资源授权（表 cussales）：客户 CusCode_ 授权给业务人员 SalesCode_
 */
public class Cussales {

    /** 授权状态，序号即 Status_ 的值 */
    public enum CusSalesStatus {
        未授权,
        已授权,
        已停用;
    }

    /** 授权来源，序号即 Source_ 的值 */
    public enum CusSalesSource {
        使用人员;
    }
}
