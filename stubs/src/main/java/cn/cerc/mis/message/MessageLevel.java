// Replacement of the cn.cerc web framework's enum of the same name: the kind of a message, stored as its ordinal, in
// the order of the labels FrmMessages gives them (一般消息, 重要消息, 系统消息, 操作日志, 预约服务, 打印服务, 导出Excel, 用户消息).
package cn.cerc.mis.message;

public enum MessageLevel {
    General,
    Important,
    System,
    Logger,
    Service,
    Printer,
    Export,
    User
}
