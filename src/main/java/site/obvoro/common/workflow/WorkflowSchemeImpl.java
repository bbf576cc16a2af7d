package site.obvoro.common.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 签核方案：决定单据按哪个方案签核，其设置以 config 文字保存
 */
public interface WorkflowSchemeImpl {

    /** 由 data 生成方案设置 */
    String getConfig(DataRow data);

    /** 方案设置 config 的说明 */
    String getReadme(IHandle handle, String config);

    /** 方案名称 */
    String title();

    /** 在修改方案的表单中加入其设置的栏位，以 config 填入 */
    void outputModifyUI(UIFormVertical form, String config);
}
