// Replacement of the cn.cerc web framework's class of the same name: a class's view of the
// program's settings, read from the same place as ServerConfig (application.properties, overridden
// by system properties of the same name).
package cn.cerc.db.core;

public class ClassConfig {

    public ClassConfig() {
    }

    /** 类 clazz 所用的设置；各类共用程序的设置，name 为空时即是 */
    public ClassConfig(Class<?> clazz, String name) {
    }

    /** 设置 key 的值，未设置时为 def */
    public String getProperty(String key, String def) {
        return ServerConfig.getInstance().getProperty(key, def);
    }

    public String getString(String key, String def) {
        return getProperty(key, def);
    }
}
