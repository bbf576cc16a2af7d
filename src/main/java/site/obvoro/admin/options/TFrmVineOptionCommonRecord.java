/*
 * Holds one input item on the system option settings page: an immutable code, name and format,
 * plus a remark and a current value that can be changed. setValue returns the record, so a value
 * can be set right where the record is built.
 */
package site.obvoro.admin.options;

/**
 * 系统参数设置页中一个参数的输入项：参数代码、名称、说明（或默认值）、输入格式（textarea、select 或空）与当前值
 */
public class TFrmVineOptionCommonRecord {
    private final String code;
    private final String name;
    private String remark;
    private final String format;
    /**
     * Starts as an empty string, so an item whose value is never set shows as blank rather than
     * null.
     */
    private String value = "";

    /**
     * Short form for a plain item: both remark and format are empty strings.
     */
    public TFrmVineOptionCommonRecord(String code, String name) {
        this(code, name, "", "");
    }

    public TFrmVineOptionCommonRecord(String code, String name, String remark, String format) {
        this.code = code;
        this.name = name;
        this.remark = remark;
        this.format = format;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFormat() {
        return format;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns this so construction and value can chain, e.g. new TFrmVineOptionCommonRecord(code,
     * name).setValue(v).
     */
    public TFrmVineOptionCommonRecord setValue(String value) {
        this.value = value;
        return this;
    }
}
