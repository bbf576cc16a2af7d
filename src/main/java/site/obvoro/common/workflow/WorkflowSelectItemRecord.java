/*
 * Immutable value holding one candidate of an approval rule. A null remark is stored as an empty
 * string, while code and name are kept as given.
 */
package site.obvoro.common.workflow;

/**
 * 签核规则中可选的一个对象：代码、名称与备注
 */
public class WorkflowSelectItemRecord {
    private final String code;
    private final String name;
    private final String remark;

    public WorkflowSelectItemRecord(String code, String name, String remark) {
        this.code = code;
        this.name = name;
        this.remark = remark == null ? "" : remark;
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
}
