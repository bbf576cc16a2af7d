/*
 * Carries an expected business error as a ServiceException. The varargs constructor formats the
 * text first, so a format and argument mismatch throws from String.format before the exception
 * exists.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

/**
 * 业务处理中可预期的错误，其消息直接提示给用户
 */
public class WorkingException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

    /** 消息为 String.format(format, args) */
    public WorkingException(String format, Object... args) {
        super(String.format(format, args));
    }
}
