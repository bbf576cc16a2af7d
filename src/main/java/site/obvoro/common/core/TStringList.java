/*
 * Keeps strings in the order they were added, appends them with add and reads them back by
 * zero-based position through Strings.
 */
package site.obvoro.common.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串列表
 */
public class TStringList {
    private final List<String> items = new ArrayList<>();

    public void add(String value) {
        items.add(value);
    }

    public int count() {
        return items.size();
    }

    /** 第 index 个（自 0 起） */
    public String Strings(int index) {
        return items.get(index);
    }
}
