/*
 * Holds one option of the system data deletion page: the code names its checkbox, and a format of
 * text adds a date input.
 */
package site.obvoro.common.core;

/**
 * 系统数据删除的一个选项：代码（勾选框名称）、说明与输入格式（text 时另有日期输入）
 */
public class SystemDataDeleteRecord {
    private final String code;
    private final String name;
    private final String format;

    /**
     * All three fields are final, so an option cannot change after it is built.
     */
    public SystemDataDeleteRecord(String code, String name, String format) {
        this.code = code;
        this.name = name;
        this.format = format;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }
}
