/*
 * Loads menus.xml from the classpath once, in the constructor, as a Jackson tree. It then turns
 * either the access/proc elements or the menu elements into a DataSet with one record per element,
 * in file order.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.DataSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * 程序所附 menus.xml 中定义的系统权限（access 下的各 proc）与菜单（各 menu），按文件中的次序
 */
public class SysMenuList {
    private final JsonNode root;

    public SysMenuList() throws IOException {
        try (InputStream input = SysMenuList.class.getClassLoader().getResourceAsStream("menus.xml")) {
            // A missing resource fails here with an IOException, rather than passing a null stream
            // to readTree.
            if (input == null)
                throw new IOException("menus.xml 未获取到文件流");
            // A repeated sibling element, such as several menu entries, is read as an array node,
            // while a single one stays an object; toDataSet accepts both.
            root = XmlMapper.builder().defaultUseWrapper(false).build().readTree(input);
        }
    }

    /** 各权限的 Code_、Group_、Name_ */
    public DataSet getPermissionList() {
        JsonNode access = root.get("access");
        // With no access element, or no proc under it, this returns an empty DataSet instead of
        // failing.
        return toDataSet(access == null ? null : access.get("proc"));
    }

    /** 各菜单的 Code_、Name_、Module_、ProcCode_、FormNo_、Status_、OrderType_ 等 */
    public DataSet getMenuList() {
        return toDataSet(root.get("menu"));
    }

    private static DataSet toDataSet(JsonNode nodes) {
        DataSet dataSet = new DataSet();
        if (nodes != null) {
            // A lone element is wrapped in a one-item list so single and repeated entries take the
            // same path. Each child field becomes a column holding its text; a nested element's
            // asText yields an empty string.
            for (JsonNode node : nodes.isArray() ? nodes : java.util.List.of(nodes)) {
                dataSet.append();
                for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> field = it.next();
                    dataSet.setValue(field.getKey(), field.getValue().asText());
                }
            }
        }
        // Moves the cursor back to the first record so callers can read straight away; on null
        // input the set simply stays empty.
        dataSet.first();
        return dataSet;
    }
}
