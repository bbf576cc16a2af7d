// Replacement of the cn.cerc web framework's class of the same name: pairs the records of a source and
// a target data set by a key field and hands each pair to an action, the missing side as null.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class SyncDataSet {
    private final DataSet source;
    private final DataSet target;
    private final String keyField;

    public SyncDataSet(DataSet source, DataSet target, String keyField) {
        this.source = source;
        this.target = target;
        this.keyField = keyField;
    }

    /**
     * 先按目标的次序处理每笔目标记录（源中无同键者 src 为 null），再处理目标中无同键的各笔源记录（tar 为 null）；
     * 处理时两个数据集的当前记录即为交给 action 的记录
     */
    public void execute(BiConsumer<DataRow, DataRow> action) {
        List<DataRow> unmatched = new ArrayList<>(source.records());
        for (int i = 1; i <= target.size(); i++) {
            target.setRecNo(i);
            DataRow tar = target.current();
            DataRow src = null;
            if (source.locate(keyField, tar.getString(keyField))) {
                src = source.current();
                unmatched.remove(src);
            }
            action.accept(src, tar);
        }
        for (DataRow row : unmatched) {
            int recNo = source.records().indexOf(row) + 1;
            if (recNo == 0)
                continue;
            source.setRecNo(recNo);
            action.accept(source.current(), null);
        }
    }
}
