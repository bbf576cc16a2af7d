/*
 * Geocodes an address: execute builds a request URL from server config and the address, fetches it
 * through AMapApiServer, parses the JSON with Gson and turns each geocodes entry into one output
 * row.
 */
package site.obvoro.common.papi.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.core.UrlRecord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.springframework.stereotype.Component;

import outside.amap.AMapApiServer;
import site.obvoro.common.core.WorkingException;

/**
 * 地址转经纬度：调用高德地图的地理编码服务（其地址与 key 取自设定 amap.url、amap.key）
 */
@Component
public class SvrGeocode implements IService {

    /**
     * headIn: address_；每个找到的位置一笔 location_（经度,纬度）与 formatted_address_，找不到时无记录
     */
    @DataValidate(value = "address_", name = "地址")
    public DataSet execute(IHandle handle, DataRow headIn) throws WorkingException {
        ServerConfig config = ServerConfig.getInstance();
        // The endpoint path is appended to the configured amap.url, and key and address go in as
        // query parameters.
        UrlRecord url = new UrlRecord().setSite(config.getProperty("amap.url") + "/v3/geocode/geo")
                .putParam("key", config.getProperty("amap.key", ""))
                .putParam("address", headIn.getString("address_"));
        JsonObject json = JsonParser.parseString(AMapApiServer.get(url.getUrl())).getAsJsonObject();
        // The service signals success with status "1"; anything else becomes a WorkingException
        // carrying its info text.
        if (!"1".equals(json.get("status").getAsString()))
            throw new WorkingException("地理编码失败：" + json.get("info").getAsString());
        DataSet dataOut = new DataSet();
        JsonArray geocodes = json.getAsJsonArray("geocodes");
        // An empty geocodes array leaves no rows; two matches give two rows in response order.
        for (JsonElement item : geocodes) {
            JsonObject geocode = item.getAsJsonObject();
            dataOut.append();
            // location is one "lng,lat" string, kept as is.
            dataOut.setValue("location_", geocode.get("location").getAsString());
            dataOut.setValue("formatted_address_", geocode.get("formatted_address").getAsString());
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
