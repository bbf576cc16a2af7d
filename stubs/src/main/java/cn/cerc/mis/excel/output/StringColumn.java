// Replacement of the cn.cerc web framework's class of the same name: a column of an Excel
// template, written as text.
package cn.cerc.mis.excel.output;

public class StringColumn {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
