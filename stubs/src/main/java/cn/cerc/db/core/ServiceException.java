// Replacement of the cn.cerc web framework's class of the same name: an error a service reports
// to its caller as its message.
package cn.cerc.db.core;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
