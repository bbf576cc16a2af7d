// Replacement of the cn.cerc web framework's class of the same name: a page written as a JSON object.
package cn.cerc.mis.core;

import cn.cerc.db.core.JsonCoder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonPage implements IPage {
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    /** 不属于表单的页：应答已另行写出，execute 不再写 */
    public JsonPage() {
        this(null);
    }

    public JsonPage(IForm form) {
        this.form = form;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    /** 以对象 data 代替各项写出 */
    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    /** 写入 result 与 message 两项 */
    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws IOException {
        if (form == null)
            return null;
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().print(data instanceof String ? data : JsonCoder.toJson(data != null ? data : items));
        return null;
    }
}
