/*
 * Registers the account-book option naming the database used when documents are synced outward.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：单据同步到日瓦系统时所用的数据库
 */
@Component
public class SyncRiWaDatabase implements IBookOption {

    @Override
    public String getTitle() {
        return "日瓦同步数据库";
    }
}
