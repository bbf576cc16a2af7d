/*
 * Builds FormStringField definitions for a form. The simpler methods create or configure a field,
 * and the overloads that take more arguments call them first and then add a maximum-record field
 * or a search field.
 */
package site.obvoro.common.ui.style;

import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrField.Kind;
import cn.cerc.ui.ssr.form.FormStringField;

/**
 * 表单（VuiForm）的扩展样式：带查询按钮的输入框、页签
 */
public class SsrFormStyleExtends {

    /** 输入框 block 后接查询按钮 */
    public FormStringField getCustomSearchButton(ISupplierBlock block) {
        // The cast throws ClassCastException if block is not a FormStringField.
        return ((FormStringField) block).searchButton(true);
    }

    /** 输入框 block 后接最大笔数 maxRecordField 与查询按钮 */
    public FormStringField getCustomSearchButton(ISupplierBlock block, String maxRecordField) {
        FormStringField result = getCustomSearchButton(block);
        result.maxRecord(maxRecordField);
        return result;
    }

    /** 页签：选中的页签（toMap 的键）存于 field，选中即提交 */
    public FormStringField getTabs(String field) {
        // The tab field is built with an empty title.
        return new FormStringField(Kind.页签, "", field);
    }

    /** 页签，后接查询框 searchField 与查询按钮 */
    public FormStringField getSearchTabs(String field, String searchField) {
        FormStringField result = getTabs(field);
        // The search field is attached before the search button is turned on, and the same field
        // object is returned.
        result.field2(searchField);
        return result.searchButton(true);
    }

    /** 页签，后接查询框 searchField、最大笔数 maxRecordField 与查询按钮 */
    public FormStringField getSearchTabs(String field, String searchField, String maxRecordField) {
        FormStringField result = getSearchTabs(field, searchField);
        result.maxRecord(maxRecordField);
        return result;
    }
}
