/*
 * Registers a book option whose stored value picks when income is recognised.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：收入确认，值为 IncomeEnum 的序号
 */
@Component
public class RecognitionIncome implements IBookOption {

    /**
     * Saved values are ordinals, so reordering or inserting constants would change existing
     * settings.
     */
    public enum IncomeEnum {
        发货确认, 开票确认, 收款确认;
    }

    @Override
    public String getTitle() {
        return "收入确认";
    }
}
