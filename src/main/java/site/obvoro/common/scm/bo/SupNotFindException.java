/*
 * Checked exception for a supplier code that has no record; its message embeds the code.
 */
package site.obvoro.common.scm.bo;

/**
 * 找不到指定代码的供应商
 */
public class SupNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        super(String.format("供应商 %s 不存在", supCode));
    }
}
