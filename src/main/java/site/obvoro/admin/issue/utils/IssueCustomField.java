/*
 * Turns fields of a DataSet's current record into HTML cell text for the issue list, colouring a
 * late scheduled time or an over-budget cost. Both builders read whichever record the shared
 * DataSet points at, so the caller must position it on the row before each call.
 */
package site.obvoro.admin.issue.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;

import org.springframework.web.util.HtmlUtils;

import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;

/**
 * 工单列表中按当前记录生成的栏位内容
 */
public class IssueCustomField {
    /**
     * Record source shared by both builders; only its current row is read.
     */
    private final DataSet dataSet;

    public IssueCustomField(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** 预计完成时间：未上线且已延误 12 小时以上显示为黄色，18 小时以上为红色 */
    public String buildScheduleTime(String timeField, String statusField) {
        String text = dataSet.getString(timeField);
        if (Utils.isEmpty(text))
            return "";
        String color = "";
        // Only issues whose status ordinal is below the live status are checked for delay, so live
        // and later issues always show plain text.
        if (dataSet.getInt(statusField) < ApplyStatusEnum.已上线.ordinal()) {
            // Whole hours from the scheduled time to now; a time still ahead gives a negative
            // count and no colour. Example: scheduled 20 hours ago gives 20, which is at least 18,
            // so red; 13 hours gives the yellow tone.
            int delay = new Datetime().subtract(Datetime.DateType.Hour, dataSet.getDatetime(timeField));
            color = delay >= 18 ? "red" : delay >= 12 ? "#e6a23c" : "";
        }
        // The text is HTML-escaped in both branches because it ends up inside markup.
        return color.isEmpty() ? HtmlUtils.htmlEscape(text)
                : String.format("<span style='color: %s'>%s</span>", color, HtmlUtils.htmlEscape(text));
    }

    /** 当前耗时（小时）：超过预计工时显示为红色 */
    public String buildCostTime(String costField, String durationField) {
        double cost = dataSet.getDouble(costField);
        // A zero cost gives an empty cell rather than 0.0.
        if (cost == 0)
            return "";
        double duration = dataSet.getDouble(durationField);
        // Red needs a positive estimate: with duration 0 nothing is marked; cost 5.5 against
        // duration 4 gives red 5.5.
        return duration > 0 && cost > duration ? String.format("<span style='color: red'>%s</span>", cost)
                : String.valueOf(cost);
    }
}
