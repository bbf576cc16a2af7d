/*
 * Registers a book option that chooses between two accounting modes, keyed by the string code
 * stored as its value.
 */
package site.obvoro.common.admin.options.corp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：启用会计科目或对象代码核算
 */
@Component
public class EnableObjBook implements IBookOption {

    @Override
    public String getTitle() {
        return "启用会计科目或对象代码核算";
    }

    /** 可选的值与其名称 */
    public static Map<String, String> getOptions() {
        // A new LinkedHashMap on each call keeps 0 listed before 1 and leaves callers free to
        // change their copy.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "会计科目核算");
        items.put("1", "对象代码核算");
        return items;
    }
}
