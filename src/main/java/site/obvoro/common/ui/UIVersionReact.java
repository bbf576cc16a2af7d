/*
 * Mount container for frontend components: each added name and its props row become an empty div
 * that carries both as data attributes.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 前端 React 组件的容器：以 id 为挂载点，每个组件以名称与属性（JSON）写出，由页面脚本渲染
 */
public class UIVersionReact extends UIComponent {
    /**
     * LinkedHashMap keeps addition order; adding the same name again replaces its props but keeps
     * its first position.
     */
    private final Map<String, DataRow> reacts = new LinkedHashMap<>();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setRootLabel("div");
        setId(id);
    }

    public UIVersionReact addReact(String name, DataRow props) {
        reacts.put(name, props);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (Map.Entry<String, DataRow> item : reacts.entrySet())
            html.print("<div data-react=\"%s\" data-props=\"%s\"></div>", escape(item.getKey()),
                    escape(item.getValue().json()));
        endOutput(html);
        html.println("");
    }
}
