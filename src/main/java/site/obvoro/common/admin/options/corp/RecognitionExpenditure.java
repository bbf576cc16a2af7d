/*
 * Registers a book option whose stored value picks when expenditure is recognised.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：支出确认，值为 ExpenditureEnum 的序号
 */
@Component
public class RecognitionExpenditure implements IBookOption {

    /**
     * Saved values are ordinals, so reordering or inserting constants would change existing
     * settings.
     */
    public enum ExpenditureEnum {
        收货确认, 收票确认, 付款确认;
    }

    @Override
    public String getTitle() {
        return "支出确认";
    }
}
