// Replacement of the cn.cerc web framework's enum of the same name: the database servers an entity may name.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}
