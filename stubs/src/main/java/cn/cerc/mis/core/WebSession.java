// Part of the replacement of the cn.cerc web framework: the session of a web request, its
// properties kept in the servlet session (or in memory where there is none).
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class WebSession implements ISession {
    private static final String KEY = WebSession.class.getName();
    private final Map<String, Object> properties;

    public WebSession() {
        this.properties = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public WebSession(HttpSession httpSession) {
        Map<String, Object> items = (Map<String, Object>) httpSession.getAttribute(KEY);
        if (items == null) {
            items = new ConcurrentHashMap<>();
            httpSession.setAttribute(KEY, items);
        }
        this.properties = items;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }
}
