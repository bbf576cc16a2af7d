/*
 * Builds a select element: add appends escaped option elements in call order, and setChangeScript
 * sets an onchange handler named after the current id.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;

/**
 * 下拉框（select），add 依次加入选项；setChangeScript 使选择改变时调用页面的 &lt;id&gt;_change(id)
 */
public class UIComboBox extends UIComponent {

    public UIComboBox(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    /** 加入一个选项：值 key，显示 text */
    public UIComboBox add(String key, String text) {
        // An anonymous child component whose initializer block turns it into an option owned by
        // this select.
        new UIComponent(this) {
            {
                setRootLabel("option");
                setProperty("value", key);
                setInnerText(escape(text));
            }
        };
        return this;
    }

    @Override
    public UIComboBox setId(String id) {
        super.setId(id);
        return this;
    }

    public UIComboBox setChangeScript(boolean changeScript) {
        // getId is read at this moment, so setId must come first; with id dept the handler becomes
        // dept_change('dept').
        setProperty("onchange", changeScript ? String.format("%s_change('%s')", getId(), getId()) : null);
        return this;
    }
}
