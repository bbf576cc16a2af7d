// Replacement of the cn.cerc web framework's interface of the same name: a service bean whose
// public methods (IHandle, DataRow) or (IHandle, DataSet) are called by ServiceSign, after the
// method's @DataValidate checks.
package cn.cerc.mis.core;

public interface IService {
}
