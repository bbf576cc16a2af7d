// Replacement of the cn.cerc web framework's class of the same name: a data error that stops a service.
package cn.cerc.db.core;

public class DataException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
