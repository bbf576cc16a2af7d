// Replacement of the cn.cerc web framework's class of the same name: a <form> posted to its action.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.mvc.AbstractPage;

import javax.servlet.http.HttpServletRequest;

public class UIForm extends UIComponent {

    public UIForm() {
        this(null);
    }

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setProperty("method", "post");
    }

    /** 提交按钮，以其 id 为提交的名称 */
    public UIButton addSubmit(String text) {
        UIButton button = new UIButton(this) {
            @Override
            public void beginOutput(HtmlWriter html) {
                setProperty("name", getId());
                super.beginOutput(html);
            }
        };
        button.setProperty("type", "submit");
        button.setValue(text);
        return button.setText(escape(text));
    }

    /**
     * 若请求提交了名为 submitId 的按钮，将表单中各表格（UIGridView）可编辑列的值依序写回其数据集，返回写回的记录数；否则返回 0
     */
    public int gatherRequest(String submitId) {
        HttpServletRequest request = null;
        for (UIComponent owner = getOwner(); owner != null && request == null; owner = owner.getOwner())
            if (owner instanceof AbstractPage)
                request = ((AbstractPage) owner).getForm().getRequest();
        if (request == null || request.getParameter(submitId) == null)
            return 0;
        int count = 0;
        for (UIComponent child : this) {
            if (!(child instanceof UIGridView))
                continue;
            UIDataStyle style = ((UIGridView) child).getDataStyle();
            DataSet dataSet = style.dataSet();
            for (UIDataStyle.FieldStyle field : style.fields()) {
                String[] values = field.readonly() ? null : request.getParameterValues(field.field());
                if (values == null)
                    continue;
                for (int i = 0; i < values.length && i < dataSet.size(); i++)
                    dataSet.records().get(i).setValue(field.field(), values[i]);
                count = Math.max(count, Math.min(values.length, dataSet.size()));
            }
        }
        return count;
    }

    /** 表单的编码方式，上传文件时为 multipart/form-data */
    public UIForm setEnctype(String enctype) {
        setProperty("enctype", enctype);
        return this;
    }

    /** 加入一个隐藏栏位 */
    public void addHidden(String name, String value) {
        UIComponent input = new UIComponent(this).setRootLabel("input");
        input.setProperty("type", "hidden").setProperty("name", name).setProperty("value", value);
    }

    public UIForm setAction(String action) {
        setProperty("action", action);
        return this;
    }
}
