/*
 * Checked exception whose message places the missing account code into a fixed template.
 */
package site.obvoro.common.admin.bo;

/**
 * 找不到指定代码的帐套
 */
public class CorpNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public CorpNotFindException(String corpNo) {
        super(String.format("帐套 %s 不存在", corpNo));
    }
}
