// Replacement of the cn.cerc web framework's class of the same name: the fields of a data set, in
// the order they first appear in its records.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FieldDefs {
    private final Set<String> names = new LinkedHashSet<>();

    FieldDefs(List<DataRow> records) {
        for (DataRow row : records)
            names.addAll(row.items().keySet());
    }

    public List<String> names() {
        return new ArrayList<>(names);
    }
}
