// Replacement of the cn.cerc web framework's class of the same name.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** 服务的输入不合要求 */
public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** 条件成立时以 message 中止执行 */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
