// Replacement of the cn.cerc web framework's class of the same name: the totals of some fields over
// every record of a data set, read as a data row.
package cn.cerc.db.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final List<String> fields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }

    /** 合计各字段，appendRow 为真时另将合计作为一笔记录加到数据集末尾（数据集停在该笔） */
    public SumRecord run(boolean appendRow) {
        run();
        if (appendRow) {
            dataSet.append();
            for (String field : fields)
                dataSet.setValue(field, getDouble(field));
        }
        return this;
    }

    /** 合计各字段 */
    public SumRecord run() {
        for (String field : fields) {
            double total = 0;
            for (DataRow row : dataSet)
                total += row.getDouble(field);
            setValue(field, total);
        }
        return this;
    }
}
