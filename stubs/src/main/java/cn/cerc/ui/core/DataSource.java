// Part of the replacement of the cn.cerc web framework: a component that holds the current record of its fields (a form).
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

public interface DataSource {

    /** 字段所在表单的当前记录 */
    DataRow current();
}
