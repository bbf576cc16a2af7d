// Replacement of the cn.cerc web framework's class of the same name: a class's view of the
// program's settings, read from the same place as ServerConfig (application.properties, overridden
// by system properties of the same name).
package cn.cerc.db.core;

public class ClassConfig {

    /** 设置 key 的值，未设置时为 def */
    public String getProperty(String key, String def) {
        return ServerConfig.getInstance().getProperty(key, def);
    }
}
