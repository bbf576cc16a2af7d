// Replacement of the cn.cerc web framework's interface of the same name: the result of a service method.
package cn.cerc.mis.core;

public interface IStatus {

    boolean getResult();

    String getMessage();
}
