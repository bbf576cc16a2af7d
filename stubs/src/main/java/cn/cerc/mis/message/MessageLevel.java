// Replacement of the cn.cerc web framework's enum of the same name: the kind of a message, stored as its ordinal.
package cn.cerc.mis.message;

public enum MessageLevel {
    General,
    Service,
    Export,
    Printer
}
