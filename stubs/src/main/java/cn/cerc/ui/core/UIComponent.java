// Replacement of the cn.cerc web framework's class of the same name: a node of the page that
// writes itself as HTML: its tag (root label) with attributes, then its children in order.
package cn.cerc.ui.core;

import cn.cerc.mis.core.HtmlWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UIComponent implements Iterable<UIComponent> {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String rootLabel;
    private String innerText;

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    /** 加入子件 child */
    public UIComponent addComponent(UIComponent child) {
        child.setOwner(this);
        return this;
    }

    /** 去除子件 child */
    public UIComponent remove(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
        return this;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public UIComponent setProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
        return this;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public String getId() {
        Object id = properties.get("id");
        return id == null ? null : id.toString();
    }

    public UIComponent setId(String id) {
        return setProperty("id", id);
    }

    public UIComponent setCssClass(String cssClass) {
        return setProperty("class", cssClass);
    }

    public UIComponent setCssStyle(String cssStyle) {
        return setProperty("style", cssStyle);
    }

    /** 设置元素的属性，如 data-menucode */
    public String getCssClass() {
        Object value = getProperty("class");
        return value == null ? "" : value.toString();
    }

    public UIComponent setCssProperty(String key, Object value) {
        return setProperty(key, value);
    }

    public UIComponent setRole(String role) {
        return setProperty("role", role);
    }

    public void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                if ((Boolean) value)
                    html.print(" " + entry.getKey());
            } else
                html.print(" " + entry.getKey() + "=\"" + escape(value.toString()) + "\"");
        }
        html.print(">");
    }

    public void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    /** 写在子件之前的原样文字（HTML） */
    protected void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    public void output(HtmlWriter html) {
        beginOutput(html);
        if (innerText != null)
            html.print(innerText);
        for (UIComponent child : components)
            child.output(html);
        endOutput(html);
    }

    /** 转义 HTML 中的文字，null 为空字符串 */
    public static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public Iterator<UIComponent> iterator() {
        return components.iterator();
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
