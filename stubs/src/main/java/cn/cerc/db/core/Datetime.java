// Replacement of the cn.cerc web framework's class of the same name: the members this program calls.
package cn.cerc.db.core;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** 日期时间，文本格式为 yyyy-MM-dd HH:mm:ss */
public class Datetime implements Serializable, Comparable<Datetime> {
    private static final long serialVersionUID = 1L;
    public static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final LocalDateTime value;
    private String dateSeparator = "-";

    /** 日期时间的单位，供增减时指定 */
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(Date date) {
        this.value = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).withNano(0);
    }

    public Datetime(LocalDateTime value) {
        this.value = value.withNano(0);
    }

    /** 由 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd 或年月 yyyyMM（该月第一天）的文本 */
    public Datetime(String text) {
        this(text.matches("\\d{6}") ? java.time.YearMonth.parse(text, DateTimeFormatter.ofPattern("yyyyMM")).atDay(1).atStartOfDay()
                : text.length() <= 10 ? java.time.LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text, FORMAT));
    }

    /** 毫秒时间戳 */
    public long getTimestamp() {
        return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** 本时间在 other 之后 */
    public boolean after(Datetime other) {
        return value.isAfter(other.value);
    }

    /** 本时间在 other 之前 */
    public boolean before(Datetime other) {
        return value.isBefore(other.value);
    }

    /** 以 java.util.Date 表示的本时间 */
    public java.util.Date asBaseDate() {
        return java.util.Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** 当日最后一秒 */
    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    /** 本月第一天 0 时 */
    public Datetime toMonthBof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    /** 本月最后一天 23:59:59 */
    public Datetime toMonthEof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(value.toLocalDate().lengthOfMonth()).atTime(23, 59, 59));
    }

    /** 日期部分（不含时间） */
    public FastDate toFastDate() {
        return new FastDate(value.toLocalDate());
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    /** 当天 0 时 */
    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    /** 自 start 至本时间相隔的 dateType 单位数（不足一个单位的不计） */
    public int subtract(DateType dateType, Datetime start) {
        return (int) unit(dateType).between(start.value, value);
    }

    /** 增减 offset 个 dateType 单位后的日期时间 */
    public Datetime inc(DateType dateType, int offset) {
        return new Datetime(value.plus(offset, unit(dateType)));
    }

    /** 本时间的年、月、日（当月第几天）、时、分或秒 */
    public int get(DateType dateType) {
        return value.get(unit(dateType) == ChronoUnit.YEARS ? java.time.temporal.ChronoField.YEAR
                : unit(dateType) == ChronoUnit.MONTHS ? java.time.temporal.ChronoField.MONTH_OF_YEAR
                : unit(dateType) == ChronoUnit.DAYS ? java.time.temporal.ChronoField.DAY_OF_MONTH
                : unit(dateType) == ChronoUnit.HOURS ? java.time.temporal.ChronoField.HOUR_OF_DAY
                : unit(dateType) == ChronoUnit.MINUTES ? java.time.temporal.ChronoField.MINUTE_OF_HOUR
                : java.time.temporal.ChronoField.SECOND_OF_MINUTE);
    }

    private static ChronoUnit unit(DateType dateType) {
        switch (dateType) {
        case Year:
            return ChronoUnit.YEARS;
        case Month:
            return ChronoUnit.MONTHS;
        case Day:
            return ChronoUnit.DAYS;
        case Hour:
            return ChronoUnit.HOURS;
        case Minute:
            return ChronoUnit.MINUTES;
        default:
            return ChronoUnit.SECONDS;
        }
    }

    /** 日期部分，yyyy-MM-dd（以 setDateSeparator 所设的分隔符） */
    public String getDate() {
        return value.format(FastDate.DATE_FORMAT).replace("-", dateSeparator);
    }

    /** 设定 getDate 中年、月、日之间的分隔符 */
    public Datetime setDateSeparator(String dateSeparator) {
        this.dateSeparator = dateSeparator;
        return this;
    }

    /** 年月，yyyyMM */
    public int getYear() {
        return value.getYear();
    }

    public String getYearMonth() {
        return value.format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    @Override
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime && ((Datetime) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** 月日，MM-dd */
    public String getMonthDay() {
        return value.format(DateTimeFormatter.ofPattern("MM-dd"));
    }

    /** 时间部分，HH:mm:ss */
    public String getTime() {
        return value.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /** 按 pattern（如 yyyy-MM-dd HH:mm）写出 */
    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    @Override
    public String toString() {
        return value.format(FORMAT);
    }
}
