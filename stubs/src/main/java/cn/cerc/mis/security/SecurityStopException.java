// Replacement of the cn.cerc web framework's class of the same name: the refusal of a request that the user may not make.
package cn.cerc.mis.security;

import cn.cerc.db.core.ServiceException;

public class SecurityStopException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public SecurityStopException(String message) {
        super(message);
    }

    /** 无权使用时的提示 */
    public static String getAccessDisabled() {
        return "对不起，您没有权限使用此功能！";
    }
}
