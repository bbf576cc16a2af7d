/*
 * Registers a book option whose choices are three risk levels, each keyed by the string code
 * stored as its value.
 */
package site.obvoro.common.admin.options.corp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：允许派车的车辆风险等级
 */
@Component
public class AllowArrangeCarRiskLevel implements IBookOption {

    @Override
    public String getTitle() {
        return "允许派车的车辆风险等级";
    }

    /** 可选的值与其名称 */
    public static Map<String, String> getOptions() {
        // Insertion order is kept, so choices appear as 0, 1, 2; each call builds a separate map.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "低风险");
        items.put("1", "中风险");
        items.put("2", "高风险");
        return items;
    }
}
