// Replacement of the cn.cerc web framework's interface of the same name: a record whose fields are read by name.
package cn.cerc.db.core;

public interface IRecord {

    String getString(String field);
}
