// Replacement of the cn.cerc web framework's enum of the same name: the execution state of a message's
// task, stored as its ordinal.
package cn.cerc.mis.message;

public enum MessageProcess {
    stop("已停止"),
    wait("排队中"),
    working("执行中"),
    ok("执行成功"),
    error("执行失败"),
    finish("已完成");

    private final String title;

    MessageProcess(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
