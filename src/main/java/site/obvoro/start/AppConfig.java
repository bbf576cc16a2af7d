/*
 * Supplies the default page name and the forms path. Main uses the forms path as the servlet
 * prefix, and it is forms when app.forms.path is unset.
 */
package site.obvoro.start;

import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.ServerConfig;

import org.springframework.stereotype.Component;

/**
 * 程序的首页与表单路径（app.forms.path）
 */
@Component
public class AppConfig implements IAppConfig {

    @Override
    public String getDefaultPage() {
        return "WebDefault";
    }

    @Override
    public String getFormsPath() {
        return ServerConfig.getInstance().getProperty("app.forms.path", "forms");
    }
}
