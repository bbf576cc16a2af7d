/*
 * A post form given the css class search, with no behaviour beyond UIAbstractForm.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 页面上方的条件表单：列出所查对象的各项资料
 */
public class UIFormSearch extends UIAbstractForm {

    public UIFormSearch(UIComponent owner) {
        super(owner);
        setCSSClass("search");
    }
}
