// Replacement of the cn.cerc web framework's class of the same name: what the current user may do
// with the records of a permission code: a role that holds the code may do all.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final boolean permit;

    public PassportRecord(IHandle handle, String procCode) {
        this.permit = SecurityPolice.check(handle, procCode);
    }

    public boolean isAppend() {
        return permit;
    }

    public boolean isModify() {
        return permit;
    }

    public boolean isDelete() {
        return permit;
    }
}
