// Replacement of the cn.cerc web framework's enum of the same name: the execution state of a message's
// task, stored as its ordinal.
package cn.cerc.mis.message;

public enum MessageProcess {
    stop,
    wait,
    working,
    ok,
    error,
    finish
}
