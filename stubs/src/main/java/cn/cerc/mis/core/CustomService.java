// Replacement of the cn.cerc web framework's class of the same name: a service bean whose methods
// read dataIn() and fill dataOut(); a method returns boolean or IStatus, with no parameters or
// (DataSet dataIn, DataSet dataOut).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public abstract class CustomService implements IHandle {
    private IHandle handle;
    private DataSet dataIn;
    private DataSet dataOut;
    protected ISystemTable systemTable;

    public void init(IHandle handle, DataSet dataIn, DataSet dataOut) {
        this.handle = handle;
        this.dataIn = dataIn;
        this.dataOut = dataOut;
        this.systemTable = Application.getSystemTable();
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** 执行结果的提示信息 */
    public String message() {
        return dataOut.message();
    }

    public IStatus success() {
        return new IStatus() {
            @Override
            public boolean getResult() {
                return true;
            }

            @Override
            public String getMessage() {
                return dataOut.message();
            }
        };
    }
}
