/*
 * Looks up shop display data for the current session. One method lazily opens the whole
 * s_link_shop_balance table once and keeps it. Another resolves shop names per account set through
 * the remote shop search service, caching every row it returns.
 */
package site.obvoro.admin.cmall;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.RemoteToken;

public class ShopList extends Handle {
    private Map<String, String> names = new HashMap<>();
    private MysqlQuery corpList = null;

    public ShopList(IHandle handle) {
        setSession(handle.getSession());
    }

    /**
     * The query runs only on the first call, and later calls return the same open data set.
     */
    public DataSet getShopCorpList() {
        if (corpList == null) {
            corpList = new MysqlQuery(this);
            corpList.add("select * from %s", "s_link_shop_balance");
            corpList.open();
            corpList.disableStorage();
        }
        return corpList;
    }

    /**
     * Results are cached under "corpNo-shopCode". For example, corp "A" and shop "01" use the key
     * "A-01". A miss fetches the whole shop list of that corp and caches every name in it.
     */
    public String getShopName(String corpNo, String shopCode) {
        try {
            String key = corpNo + "-" + shopCode;
            String result = names.get(key);
            if (result != null) {
                return result;
            }
            DataSet dataOut = AdminServices.SvrLinkShop.search.callRemote(new RemoteToken(this, corpNo))
                    .getDataOutElseThrow();
            for (DataRow row : dataOut) {
                names.put(row.getString("corp_no_") + "-" + row.getString("shop_code_"), row.getString("shop_name_"));
            }
            result = names.get(key);
            // A shop absent from the remote list is cached as its own code, so repeated lookups
            // neither call the service again nor return null.
            if (result == null) {
                names.put(key, shopCode);
                result = shopCode;
            }
            return result;
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }

    }

}
