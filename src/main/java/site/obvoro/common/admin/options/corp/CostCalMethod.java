/*
 * Registers a book option whose stored value picks a cost calculation method.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：成本计算方法，值为 CostCalMethodEnum 的序号，附加值为成本计算单价保留的小数位
 */
@Component
public class CostCalMethod implements IBookOption {

    /**
     * Saved values are ordinals, so reordering or inserting constants would change what existing
     * settings mean.
     */
    public enum CostCalMethodEnum {
        月末一次加权平均法, 移动加权平均法;
    }

    @Override
    public String getTitle() {
        return "成本计算方法";
    }
}
