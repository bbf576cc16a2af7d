// Replacement of the cn.cerc web framework's class of the same name: a date without time (its
// time is 00:00:00), written as yyyy-MM-dd.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** 日期（不含时间），文本格式为 yyyy-MM-dd */
public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** 今天 */
    public FastDate() {
        this(LocalDate.now());
    }

    public FastDate(LocalDate date) {
        super(date.atStartOfDay());
    }

    /** 增减 offset 个 dateType 单位后的日期（时、分、秒的增减亦只保留日期部分） */
    @Override
    public FastDate inc(DateType dateType, int offset) {
        return new FastDate(super.inc(dateType, offset).asLocalDateTime().toLocalDate());
    }

    /** 年份 */
    public int getYear() {
        return get(DateType.Year);
    }

    @Override
    public String toString() {
        return asLocalDateTime().format(DATE_FORMAT);
    }
}
