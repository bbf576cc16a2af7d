// Replacement of the cn.cerc web framework's class of the same name.
package cn.cerc.mis.client;

public class ServiceExecuteException extends cn.cerc.db.core.ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
