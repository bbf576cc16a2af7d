// Stand-in for AMap's web service (restapi.amap.com), which cannot be reached here: it answers the
// geocoding call /v3/geocode/geo as JSON text. The position of an address is the centre of the first
// provincial capital or large city it names, moved by up to about 0.1 degree by the rest of the
// address, so that two addresses of one city lie near each other; other addresses are not found.
package outside.amap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMapApiServer {
    /** 城市名到其中心的经度、纬度 */
    private static final Map<String, double[]> cities = new LinkedHashMap<>();

    static {
        city("北京", 116.407, 39.904);
        city("上海", 121.474, 31.230);
        city("天津", 117.201, 39.085);
        city("重庆", 106.551, 29.563);
        city("深圳", 114.058, 22.543);
        city("广州", 113.264, 23.129);
        city("杭州", 120.155, 30.274);
        city("南京", 118.797, 32.060);
        city("苏州", 120.585, 31.299);
        city("武汉", 114.305, 30.593);
        city("成都", 104.066, 30.573);
        city("西安", 108.940, 34.341);
        city("郑州", 113.625, 34.747);
        city("长沙", 112.939, 28.228);
        city("福州", 119.296, 26.074);
        city("厦门", 118.089, 24.480);
        city("济南", 117.120, 36.651);
        city("青岛", 120.383, 36.067);
        city("合肥", 117.227, 31.821);
        city("南昌", 115.858, 28.683);
        city("石家庄", 114.515, 38.042);
        city("太原", 112.549, 37.871);
        city("沈阳", 123.431, 41.806);
        city("大连", 121.615, 38.914);
        city("长春", 125.324, 43.817);
        city("哈尔滨", 126.535, 45.803);
        city("昆明", 102.833, 24.881);
        city("贵阳", 106.631, 26.647);
        city("南宁", 108.367, 22.817);
        city("海口", 110.199, 20.044);
        city("兰州", 103.834, 36.061);
        city("西宁", 101.778, 36.617);
        city("银川", 106.231, 38.487);
        city("呼和浩特", 111.749, 40.842);
        city("乌鲁木齐", 87.617, 43.826);
        city("拉萨", 91.117, 29.647);
        city("宁波", 121.550, 29.875);
        city("东莞", 113.752, 23.021);
        city("佛山", 113.122, 23.029);
    }

    private static void city(String name, double longitude, double latitude) {
        cities.put(name, new double[] { longitude, latitude });
    }

    /** 以 GET 访问 url，返回其应答 */
    public static String get(String url) {
        URI uri = URI.create(url);
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int point = pair.indexOf('=');
                if (point > 0)
                    params.put(pair.substring(0, point), URLDecoder.decode(pair.substring(point + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"/v3/geocode/geo".equals(uri.getPath()))
            return answer("0", "INVALID_REQUEST", null);
        if (params.getOrDefault("key", "").isEmpty())
            return answer("0", "INVALID_USER_KEY", null);
        String address = params.getOrDefault("address", "");
        if (address.isEmpty())
            return answer("0", "INVALID_PARAMS", null);
        JsonArray geocodes = new JsonArray();
        // Unlike AMap, which geocodes any address to its real place and also reports fields such
        // as province, district and adcode, this stub knows only the cities listed above. It
        // places an address at its first matching city's centre, shifted by the hash of the text
        // after the city name, so that offset can be negative. An address that names none of these
        // cities gets status 1 with count 0.
        for (Map.Entry<String, double[]> city : cities.entrySet()) {
            int point = address.indexOf(city.getKey());
            if (point < 0)
                continue;
            String rest = address.substring(point + city.getKey().length());
            int hash = rest.hashCode();
            double longitude = city.getValue()[0] + (hash % 1000) / 10000.0;
            double latitude = city.getValue()[1] + ((hash / 1000) % 1000) / 10000.0;
            JsonObject item = new JsonObject();
            item.addProperty("formatted_address", address);
            item.addProperty("city", city.getKey() + "市");
            item.addProperty("location", String.format("%.6f,%.6f", longitude, latitude));
            geocodes.add(item);
            break;
        }
        return answer("1", "OK", geocodes);
    }

    private static String answer(String status, String info, JsonArray geocodes) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("info", info);
        if (geocodes != null) {
            json.addProperty("count", String.valueOf(geocodes.size()));
            json.add("geocodes", geocodes);
        }
        return json.toString();
    }
}
