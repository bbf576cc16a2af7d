/*
 * Registers the account-book option that controls whether head-warehouse safety stock is synced to
 * branch warehouses.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：总仓安全库存同步到分仓
 */
@Component
public class SafetyStockSynPartStock implements IBookOption {

    @Override
    public String getTitle() {
        return "总仓安全库存同步到分仓";
    }
}
