/*
 * Registers a book option with a fixed list of choices, each keyed by the string code that is
 * stored as its value.
 */
package site.obvoro.common.admin.options.corp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：会计科目的版本
 */
@Component
public class AccountVersionSettings implements IBookOption {

    @Override
    public String getTitle() {
        return "会计科目的版本";
    }

    /** 可选的值与其名称 */
    public static Map<String, String> getOptions() {
        // A new LinkedHashMap on every call keeps insertion order, so lists show code 0 before 1,
        // and callers may change it freely.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "小企业会计准则");
        items.put("1", "企业会计准则");
        return items;
    }
}
