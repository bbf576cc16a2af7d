/*
 * A post form whose readAll exposes readFields: request values fill the record, buffered values
 * fill the gaps, and the matched button is returned.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

/**
 * 查询表单：readAll 读入请求与缓存的值，返回按下的按钮
 */
public class UIFormHorizontal extends UIAbstractForm {

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    /** 以请求参数（无则以缓存中上次的值）填入当前记录；返回请求中有其参数的按钮，无则为 null */
    public ButtonField readAll() {
        return readFields();
    }
}
