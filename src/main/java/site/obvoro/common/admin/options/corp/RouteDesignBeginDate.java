/*
 * Registers the account-book option for the waybill route-planning start date, and offers a static
 * check that a stored value is a valid date.
 */
package site.obvoro.common.admin.options.corp;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：运单执行线路规划的开始日期，格式为 yyyy-MM-dd
 */
@Component
public class RouteDesignBeginDate implements IBookOption {

    @Override
    public String getTitle() {
        return "运单执行线路规划的开始日期";
    }

    /** value 是否为 yyyy-MM-dd 格式的有效日期 */
    public static boolean isTrueValue(String value) {
        try {
            // Null, or any length other than ten, returns false before parsing. A ten-character
            // value that names no real day, such as the thirtieth of February, makes parse throw,
            // which also returns false.
            return value != null && value.length() == 10 && LocalDate.parse(value) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
