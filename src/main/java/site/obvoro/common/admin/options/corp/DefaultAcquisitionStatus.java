/*
 * Registers a book option with two acquisition-status choices keyed by the string code stored as
 * the value.
 */
package site.obvoro.common.admin.options.corp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：默认收购状态
 */
@Component
public class DefaultAcquisitionStatus implements IBookOption {

    @Override
    public String getTitle() {
        return "默认收购状态";
    }

    /** 可选的值与其名称 */
    public static Map<String, String> getOptions() {
        // A LinkedHashMap built on every call keeps 0 before 1 for display, and callers cannot
        // affect one another's copy.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "待收购");
        items.put("1", "已收购");
        return items;
    }
}
