/*
 * Declares a deprecated callback that maps a DataRow to a DataRow.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;

@Deprecated
public interface OnServiceCallParam {

    public DataRow filter(DataRow data);
}
