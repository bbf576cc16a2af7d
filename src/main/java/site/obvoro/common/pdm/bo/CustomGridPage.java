/*
 * Builds a page where the current user turns the grid columns of the page named by ownerPage on or
 * off. setOwnerPage and setAction must be called before call(). call() loads the saved column rows
 * through GridColumnsManager.open and draws one checkbox per row. When the submitted form carries
 * a value, it writes each checkbox back to its row.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.BooleanField;

import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 表格自定义页面：列出页面 ownerPage 表格中已登记的栏位（GridColumnsManager），由用户勾选显示与否并保存
 */
public class CustomGridPage extends UICustomPage {
    /**
     * Page code whose column settings are edited; it is passed to GridColumnsManager.open.
     */
    private String ownerPage;
    private String action;

    public CustomGridPage(IForm form) {
        super(form);
    }

    /** 页头的上级路径 */
    public CustomGridPage addMenuPath(String url, String name) {
        getHeader().addLeftMenu(url, name);
        return this;
    }

    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    /** 建立页面；请求带有 opera 时保存各栏的显示与否 */
    public void call() {
        getHeader().setPageTitle("表格自定义");
        MongoQuery query = GridColumnsManager.open(getForm(), ownerPage);
        // No rows means no column has been registered for this user and page yet, so there is
        // nothing to list.
        if (query.eof()) {
            setMessage("请先在列表中查询出数据，再设置其表格");
            return;
        }
        UIFormVertical form = createForm();
        form.setAction(action);
        for (DataRow row : query) {
            new BooleanField(form, row.getString("name_"), row.getString("field_"));
            // Each field id is the column's field_, which the save loop below uses to read the
            // checkbox back.
            form.current().setValue(row.getString("field_"), row.getBoolean("visible_"));
        }
        getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        String opera = form.readAll();
        // Null or empty means the page is only being shown, not submitted.
        if (opera == null || opera.isEmpty())
            return;
        // Rewinds the cursor, which the display loop above left at the end.
        for (boolean ok = query.first(); ok; ok = query.next()) {
            query.edit().setValue("visible_", form.current().getBoolean(query.getString("field_")));
            query.post();
        }
        setMessage("表格设置已保存");
    }
}
