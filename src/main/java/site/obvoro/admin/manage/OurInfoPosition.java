/*
 * Loads, on first demand, the rows of the system book-info table that have an address and
 * coordinates, and turns each one into an AMapInfo map marker. The markers and the row count are
 * cached in this instance. getList and getTotal each call init only while their own cached value
 * is still empty or zero, so whichever is called first fills both. When the query finds no rows,
 * nothing is cached and every later call runs the query again. The bean is prototype-scoped, so
 * each instance the container hands out starts with an empty cache.
 */
package site.obvoro.admin.manage;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.amap.AMapInfo;
import cn.cerc.mis.core.Application;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

@Component
@Scope("prototype")
public class OurInfoPosition {
    /**
     * Filled only by init and never cleared, so later calls return the same markers.
     */
    private final Set<AMapInfo> set = new HashSet<>();
    /**
     * Holds the number of rows read, not the set size; zero also means "not loaded yet".
     */
    private int total = 0;

    public Set<AMapInfo> getList(IHandle handle) throws WorkingException {
        if (set.size() > 0)
            return set;

        init(handle);
        return set;
    }

    public int getTotal(IHandle handle) throws WorkingException {
        if (total > 0) {
            return total;
        }

        init(handle);
        return total;
    }

    private synchronized void init(IHandle handle) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Name_,Contact_,Tel_,");
        // The %s is replaced by the book-info table name that Application's system table gives.
        query.add("Area1_,Area2_,Area3_,Area4_,Address_,Longitude_,Latitude_ from %s",
                Application.getSystemTable().getBookInfo());
        // A row is loaded only if it has a non-empty address and non-null longitude and latitude.
        query.add("where (Address_ is not null and Address_<>'')");
        query.add("and Longitude_ is not null");
        query.add("and Latitude_ is not null");
        query.openReadonly();

        // On an empty result the method returns before total is set, so total stays 0 and the set
        // stays empty.
        if (query.eof())
            return;

        // 取出查询结果集
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        // total is the number of rows copied, e.g. 12 matching rows give 12.
        total = dataOut.size();
        while (dataOut.fetch()) {
            String longitude = dataOut.getString("Longitude_");
            String latitude = dataOut.getString("Latitude_");

            AMapInfo item = new AMapInfo();
            item.setLongitude(longitude);
            item.setLatitude(latitude);
            item.setCode(dataOut.getString("CorpNo_"));
            item.setName(dataOut.getString("Name_"));
            item.setContact(dataOut.getString("Contact_"));
            item.setMobile(dataOut.getString("Tel_"));
            String area1 = dataOut.getString("Area1_");
            String area2 = dataOut.getString("Area2_");
            String area3 = dataOut.getString("Area3_");
            String area4 = dataOut.getString("Area4_");
            String area5 = dataOut.getString("Address_");
            // The four area parts and the street address are joined with no separator, e.g.
            // "A"+"B"+"C"+"D"+"No.5" gives "ABCDNo.5".
            String address = area1 + area2 + area3 + area4 + area5;
            item.setAddress(address);

            set.add(item);
        }
    }
}
