/*
 * Thrown when a customer is missing; the message names the customer code.
 */
package site.obvoro.common.crm.bo;

/**
 * 找不到指定代码的客户
 */
public class CusNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        super(String.format("客户 %s 不存在", cusCode));
    }
}
