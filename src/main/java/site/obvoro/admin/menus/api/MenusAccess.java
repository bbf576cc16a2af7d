/*
 * Data holder carrying one int per menu action, with getters and setters, shaped for Gson. The
 * JSON field named final maps onto the Java field finals. The codes are not checked here; any int
 * is kept as given.
 */
package site.obvoro.admin.menus.api;

import com.google.gson.annotations.SerializedName;

public class MenusAccess {

    /**
     * Each field stays 0 when its JSON field is missing, because Gson does not assign absent
     * fields and a Java int starts at 0.
     */
    private int execute;
    private int append;
    private int modify;
    private int delete;
    @SerializedName("final")// final 为 Java 关键字，用注解映射 JSON 字段名
    private int finals; // 审核
    private int cancel;
    private int recycle;
    private int print;
    private int output;

    public int getExecute() {
        return execute;
    }

    public void setExecute(int execute) {
        this.execute = execute;
    }

    public int getAppend() {
        return append;
    }

    public void setAppend(int append) {
        this.append = append;
    }

    public int getModify() {
        return modify;
    }

    public void setModify(int modify) {
        this.modify = modify;
    }

    public int getDelete() {
        return delete;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    /**
     * The accessor uses the name finals; only the serialized JSON name is final.
     */
    public int getFinals() {
        return finals;
    }

    public void setFinals(int finals) {
        this.finals = finals;
    }

    public int getCancel() {
        return cancel;
    }

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }

    public int getRecycle() {
        return recycle;
    }

    public void setRecycle(int recycle) {
        this.recycle = recycle;
    }

    public int getPrint() {
        return print;
    }

    public void setPrint(int print) {
        this.print = print;
    }

    public int getOutput() {
        return output;
    }

    public void setOutput(int output) {
        this.output = output;
    }

}
