/*
 * Registers a book option with three vehicle-affiliation choices keyed by the string code stored
 * as the value.
 */
package site.obvoro.common.admin.options.corp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：默认车辆挂靠类型
 */
@Component
public class DefaultAffiliatedType implements IBookOption {

    @Override
    public String getTitle() {
        return "默认车辆挂靠类型";
    }

    /** 可选的值与其名称 */
    public static Map<String, String> getOptions() {
        // Insertion order is kept, so choices list as 0, 1, 2; a fresh map is returned each time.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "自有车辆");
        items.put("1", "挂靠车辆");
        items.put("2", "外协车辆");
        return items;
    }
}
