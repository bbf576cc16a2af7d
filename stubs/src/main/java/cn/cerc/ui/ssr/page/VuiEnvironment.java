// Replacement of the cn.cerc web framework's class of the same name: the environment of a page,
// holding the data sources that the plug-in beans matching the page id attach to it.
package cn.cerc.ui.ssr.page;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class VuiEnvironment {
    private final Map<String, Object> sources = new LinkedHashMap<>();

    /** 为页面 pageId（FormId.funcId）安装适用的插件 */
    public VuiEnvironment(IForm form, String pageId) {
        for (IVuiPlugins plugin : Application.getContext().getBeansOfType(IVuiPlugins.class).values()) {
            VuiMatches matches = plugin.getClass().getAnnotation(VuiMatches.class);
            if (matches != null && Arrays.stream(matches.value()).anyMatch(pageId::matches))
                plugin.install(this, form);
        }
    }

    /** 以 supplierClass(String title, Object data) 建立名为 title 的数据源 */
    public void attachData(Class<?> supplierClass, String title, Object data) {
        try {
            sources.put(title, supplierClass.getConstructor(String.class, Object.class).newInstance(title, data));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T getData(Class<T> supplierClass, String title) {
        return supplierClass.cast(sources.get(title));
    }
}
