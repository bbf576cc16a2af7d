// Replacement of the cn.cerc web framework's class of the same name: the settings of
// application.properties (on the class path), each of which a system property of the same name overrides;
// the product version (original) of a request that came in under /<corp>-<site>/ is that site.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();
    private final Properties properties = new Properties();
    private static final ThreadLocal<String> requestOriginal = new ThreadLocal<>();

    private ServerConfig() {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String def) {
        return System.getProperty(key, properties.getProperty(key, def));
    }

    /** 本程序所属的产品版本：经站点 /<帐套>-<版本>/ 进入的请求为该版本，否则为设置 app.original（如 csp、csm、fpl） */
    public static String getAppOriginal() {
        String original = requestOriginal.get();
        return original != null ? original : instance.getProperty("app.original", "csp");
    }

    /** 本线程当前请求所在站点的版本，null 为不在站点之下 */
    public static void setRequestOriginal(String original) {
        requestOriginal.set(original);
    }

    /** 本服务器的类别（设置 app.server.type：master 正式、beta 测试、develop 开发） */
    private static String getServerType() {
        return instance.getProperty("app.server.type", "develop");
    }

    /** 本程序的产品（设置 app.product，如 vine、4plc） */
    public static String getAppProduct() {
        return instance.getProperty("app.product", "vine");
    }

    public static boolean isServerMaster() {
        return "master".equalsIgnoreCase(getServerType());
    }

    public static boolean isServerDevelop() {
        return "develop".equalsIgnoreCase(getServerType());
    }

    public static boolean isServerBeta() {
        return "beta".equalsIgnoreCase(getServerType());
    }

    /** 是否为物流（fpl）版本 */
    public static boolean isFplOriginal() {
        return "fpl".equalsIgnoreCase(getAppOriginal());
    }
}
