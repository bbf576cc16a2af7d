/*
 * Supplies cascading area options from s_base_area: getBaseArea lists the distinct non-empty
 * values one level below a backtick-joined path, and downloadArea replays a saved selection into
 * four option fields using it.
 */
package site.obvoro.common.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.fields.OptionField;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 全国区域（表 s_base_area）的下拉选项
 */
@Component
public class BaseArea {

    /**
     * key 为 Area1_ 时为各省份；为省份时为其城市；为「省份`城市」时为其县区；为「省份`城市`县区」时为其街道
     */
    public List<String> getBaseArea(String key) {
        // Area1_ means there are no parents; otherwise the path length picks the level, e.g. P`C
        // has two parents, so Area3_ values are listed where Area1_=P and Area2_=C.
        String[] parents = "Area1_".equals(key) ? new String[0] : key.split("`");
        String field = "Area" + (parents.length + 1) + "_";
        ParamQuery query = new ParamQuery(String.format("select distinct %s from s_base_area where %s<>''", field, field));
        for (int i = 0; i < parents.length; i++)
            query.add(String.format("and Area%d_=?", i + 1), parents[i]);
        List<String> items = new ArrayList<>();
        for (DataRow row : query.add("order by " + field).open())
            items.add(row.getString(field));
        return items;
    }

    /**
     * 表单出错重现时，以 headIn 的 Area1_ 至 Area4_ 填回选择，并按各级的上级重建城市、县区与街道的选项
     */
    public void downloadArea(UIFormVertical form, DataRow headIn, BaseArea base, OptionField fdArea1,
            OptionField fdArea2, OptionField fdArea3, OptionField fdArea4) {
        OptionField[] fields = { fdArea1, fdArea2, fdArea3, fdArea4 };
        String key = "";
        for (int i = 0; i < fields.length; i++) {
            String value = headIn.getString(String.format("Area%d_", i + 1));
            form.current().setValue(fields[i].getField(), value);
            // The first field gets no options here; a later field is filled only when every level
            // above it has a value.
            if (i > 0 && !key.isEmpty()) {
                for (String area : base.getBaseArea(key))
                    fields[i].put(area, area);
            }
            // Stops at the first empty level: with only Area1_ set, field two is cleared and given
            // its options, and fields three and four are left untouched.
            if (value.isEmpty())
                break;
            key = key.isEmpty() ? value : key + "`" + value;
        }
    }
}
