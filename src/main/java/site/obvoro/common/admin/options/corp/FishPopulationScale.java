/*
 * Registers a numeric book option with its own default and turns the current book's value into a
 * double.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：钓鱼人口占常住人口的比例，未设置时为 0.023
 */
@Component
public class FishPopulationScale implements IBookOption {

    @Override
    public String getTitle() {
        return "钓鱼人口比例";
    }

    /**
     * Overrides the interface default, so code that asks this option for its default, including
     * the fallback in getScale, gets 0.023.
     */
    @Override
    public String getDefault() {
        return "0.023";
    }

    /** 当前帐套的比例，值不是数字时为默认值 */
    public static double getScale(IHandle handle) {
        FishPopulationScale option = Application.getBean(FishPopulationScale.class);
        try {
            // A stored "0.05" parses to 0.05; leading or trailing spaces are accepted by
            // parseDouble.
            return Double.parseDouble(option.getValue(handle));
        } catch (NumberFormatException e) {
            // Text that is not a number, such as an empty string or "abc", gives 0.023.
            return Double.parseDouble(option.getDefault());
        }
    }
}
