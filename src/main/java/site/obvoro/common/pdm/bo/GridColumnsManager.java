/*
 * Stores which grid columns are visible for each company, user and page, in the MongoDB collection
 * named by COLLECTION. loadFromMongo applies the saved flags to a DataGrid's fields and can
 * register columns it has not seen as visible. open returns the same user's rows so the settings
 * page can list and update them.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义表格：各用户在各页面表格中可隐藏的栏位，存于 MongoDB 集合 gridcolumns（每栏一笔：corpNo_、userCode_、pageCode_、
 * field_、name_、visible_）
 */
public class GridColumnsManager {
    public static final String COLLECTION = "gridcolumns";
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /** 当前用户在页面 pageCode 的各栏设置 */
    public static MongoQuery open(IHandle handle, String pageCode) {
        MongoQuery query = new MongoQuery(handle);
        query.add("select * from %s", COLLECTION);
        query.add("where corpNo_='%s' and userCode_='%s' and pageCode_='%s'", handle.getCorpNo(), handle.getUserCode(),
                pageCode);
        return query.open();
    }

    /**
     * 按当前用户的设置隐藏 items（为 null 时为表格的全部栏位）中设为不显示的栏位；register 为 true 时把尚未登记的栏位登记为显示，
     * 供自定义页面列出
     */
    public void loadFromMongo(String pageCode, List<AbstractField> items, boolean register) {
        // When no list is given, every AbstractField child of the grid is taken.
        if (items == null) {
            items = new ArrayList<>();
            for (UIComponent child : grid)
                if (child instanceof AbstractField)
                    items.add((AbstractField) child);
        }
        MongoQuery query = open(handle, pageCode);
        for (AbstractField item : items) {
            // A linear search over the loaded rows for each field; matching is by field code only,
            // since the query is already limited to this company, user and page.
            DataRow setting = query.records().stream().filter(row -> item.getField().equals(row.getString("field_")))
                    .findFirst().orElse(null);
            // A stored visible_ of false hides the field; true shows it.
            if (setting != null)
                item.setHidden(!setting.getBoolean("visible_"));
            else if (register) {
                query.append().setValue("corpNo_", handle.getCorpNo()).setValue("userCode_", handle.getUserCode())
                        .setValue("pageCode_", pageCode).setValue("field_", item.getField())
                        .setValue("name_", item.getName()).setValue("visible_", true);
                query.post();
            }
        }
    }
}
