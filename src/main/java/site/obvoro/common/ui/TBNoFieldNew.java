/*
 * String field that shows a document number followed by the status name read from a second field
 * of the same record.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

import site.obvoro.common.TBStatusEnum;

/**
 * 单号栏位：显示单号，其后为状态栏位 statusField 中的单据状态（TBStatusEnum）
 */
public class TBNoFieldNew extends StringField {
    private final String statusField;

    public TBNoFieldNew(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField, 6);
        this.statusField = statusField;
    }

    @Override
    protected String display(DataRow record) {
        TBStatusEnum status = record.getEnum(statusField, TBStatusEnum.class);
        // A null status leaves the plain number; otherwise the enum constant's name() follows
        // after one space.
        return status == null ? super.display(record) : String.format("%s %s", super.display(record), status.name());
    }
}
