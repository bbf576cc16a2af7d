// Replacement of the cn.cerc web framework's class of the same name: weeks of a date, Monday
// being the first day (ISO weeks).
package cn.cerc.db.core;

import java.time.DayOfWeek;
import java.time.temporal.IsoFields;

public class WeekDate {

    /** date 所在一周的星期一 */
    public static FastDate firstDayOfWeek(Datetime date) {
        return new FastDate(date.asLocalDateTime().toLocalDate().with(DayOfWeek.MONDAY));
    }

    /** date 所在一周的星期日 */
    public static FastDate lastDayOfWeek(Datetime date) {
        return new FastDate(date.asLocalDateTime().toLocalDate().with(DayOfWeek.SUNDAY));
    }

    /** date 是其年份的第几周 */
    public static int weekOfYear(Datetime date) {
        return date.asLocalDateTime().toLocalDate().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }
}
