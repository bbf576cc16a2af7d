/*
 * Holds one account-set parameter as a fixed code and name, plus a value that starts null and can
 * be set later.
 */
package site.obvoro.common.admin.entity;

/**
 * 帐套参数的一项：代码、名称与当前值
 */
public class VineOptionRecord {
    private final String code;
    private final String name;
    private String value;

    public VineOptionRecord(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns this, so a record can be built and filled in one expression, e.g. new
     * VineOptionRecord(code, name).setValue("1").
     */
    public VineOptionRecord setValue(String value) {
        this.value = value;
        return this;
    }
}
