// Replacement of the cn.cerc web framework's exception of the same name: the user's passport does not
// grant the page that was asked for.
package cn.cerc.mis.core;

public class PassportCheckException extends Exception {
    private static final long serialVersionUID = 1L;

    public PassportCheckException(String message) {
        super(message);
    }
}
