// Replacement of the cn.cerc web framework's class of the same name: the field names of a data set, in order.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class FieldDefs {
    private final List<String> names = new ArrayList<>();

    void add(String name) {
        if (!names.contains(name))
            names.add(name);
    }

    public List<String> names() {
        return names;
    }
}
