// Replacement of the cn.cerc web framework's class of the same name: the data set that an entity query reads.
package cn.cerc.db.core;

public class SqlQuery extends DataSet {
    private static final long serialVersionUID = 1L;
}
