/*
 * Approval scheme chosen by document amount. getConfig stores the minimum and the maximum as a
 * JSON row, outputModifyUI loads that JSON back into the form's current record, and getReadme
 * turns it into a sentence.
 */
package site.obvoro.common.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import cn.cerc.ui.fields.DoubleField;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 按单据金额签核：金额在 min_amount_ 与 max_amount_ 之间（max 为 0 时不设上限）的单据按此方案签核
 */
@Component("WorkflowSchemeAmount")
public class WorkflowSchemeAmount implements WorkflowSchemeImpl {

    @Override
    public String getConfig(DataRow data) {
        return DataRow.of("min_amount_", data.getDouble("min_amount_"), "max_amount_", data.getDouble("max_amount_")).json();
    }

    @Override
    public String title() {
        return "按单据金额";
    }

    @Override
    public void outputModifyUI(UIFormVertical form, String config) {
        // A null or empty config is parsed as an empty JSON object, so both amounts are read from
        // a blank row.
        DataRow row = new DataRow().setJson(config == null || config.isEmpty() ? "{}" : config);
        form.current().setValue("min_amount_", row.getDouble("min_amount_")).setValue("max_amount_",
                row.getDouble("max_amount_"));
        new DoubleField(form, "最低金额", "min_amount_");
        new DoubleField(form, "最高金额", "max_amount_");
    }

    @Override
    public String getReadme(IHandle handle, String config) {
        DataRow row = new DataRow().setJson(config == null || config.isEmpty() ? "{}" : config);
        double max = row.getDouble("max_amount_");
        // The upper-bound clause is added only when max is above 0, so max 0 gives only the lower
        // bound; a missing minimum is printed as 0.
        return String.format("单据金额 %s 以上%s按此方案签核", row.getString("min_amount_").isEmpty() ? "0" : row.getString("min_amount_"),
                max > 0 ? "、" + row.getString("max_amount_") + " 以下" : "");
    }
}
