// Replacement of the cn.cerc web framework's class of the same name: the row number column of a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        DataSet dataSet = getOwner() instanceof DataGrid ? ((DataGrid) getOwner()).getDataSet() : null;
        if (dataSet == null)
            return;
        int index = dataSet.current() == record ? dataSet.recNo() : dataSet.records().indexOf(record) + 1;
        html.print(String.valueOf(index));
    }
}
