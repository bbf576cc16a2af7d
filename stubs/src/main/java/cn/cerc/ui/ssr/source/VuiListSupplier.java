// Replacement of the cn.cerc web framework's class of the same name: a list data source of a page;
// from enum constants its items are ordinal -> name.
package cn.cerc.ui.ssr.source;

import java.util.LinkedHashMap;
import java.util.Map;

public class VuiListSupplier {
    private final String title;
    private final Map<String, String> items = new LinkedHashMap<>();

    public VuiListSupplier(String title, Object data) {
        this.title = title;
        Object[] values = (Object[]) data;
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            items.put(String.valueOf(value instanceof Enum<?> ? ((Enum<?>) value).ordinal() : i), value.toString());
        }
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> items() {
        return items;
    }
}
