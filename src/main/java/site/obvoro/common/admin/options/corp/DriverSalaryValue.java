/*
 * Registers a book option whose stored value picks the source of driver salary totals.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：司机薪资汇总来源，值为 SalaryValue 的序号
 */
@Component
public class DriverSalaryValue implements IBookOption {

    /**
     * Saved values are ordinals, so changing the order of constants would change existing
     * settings.
     */
    public enum SalaryValue {
        规划数据, 实际数据;
    }

    @Override
    public String getTitle() {
        return "司机薪资汇总来源";
    }
}
