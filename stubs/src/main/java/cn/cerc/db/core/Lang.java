// Replacement of the cn.cerc web framework's class of the same name: the language of the program,
// set by the setting app.language (default cn, simplified Chinese).
package cn.cerc.db.core;

public class Lang {

    /** 当前语言的代码 */
    public static String id() {
        return ServerConfig.getInstance().getProperty("app.language", "cn");
    }
}
