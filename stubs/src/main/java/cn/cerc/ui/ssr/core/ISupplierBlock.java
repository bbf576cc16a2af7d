// Replacement of the cn.cerc web framework's interface of the same name: a block that a form,
// chunk or grid takes in and writes as HTML.
package cn.cerc.ui.ssr.core;

public interface ISupplierBlock {

    /** 块的名称（模板中的定义名，或字段的标题） */
    String id();

    /** 以当前数据输出的 HTML */
    String html();
}
