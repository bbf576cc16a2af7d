/*
 * Contract for an approval rule bean: it lists candidate objects, turns checkbox text back into a
 * code, names a stored approver row, says whether approver rows may be modified, and adds its own
 * fields to the modify form.
 */
package site.obvoro.common.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import java.util.List;

import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 签核规则：以何种对象（如指定用户）加入签核流程
 */
public interface WorkflowRuleImpl {

    /** 规则的 bean 名称，存于签核人员的 Clazz_ */
    String getBeanName();

    String title();

    /** 可加入签核的对象 */
    List<WorkflowSelectItemRecord> getList(IHandle handle);

    /** 由勾选框的值（代码-名称）取回对象代码 */
    String decodeText(String text);

    /** 签核人员 row 的对象名称 */
    String getName(IHandle handle, DataRow row);

    /** 签核人员是否可修改（上级、比例等） */
    boolean allowModify();

    /** 在修改签核人员的表单中加入此规则的栏位 */
    void outputModifyUI(UIFormVertical form);
}
