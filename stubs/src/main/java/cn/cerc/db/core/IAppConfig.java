// Replacement of the cn.cerc web framework's interface of the same name: the application's
// settings that forms ask for (a bean of the program implements it).
package cn.cerc.db.core;

public interface IAppConfig {

    /** 首页（登录页）的表单 id */
    String getDefaultPage();

    /** 表单所在的路径，如 forms */
    String getFormsPath();
}
