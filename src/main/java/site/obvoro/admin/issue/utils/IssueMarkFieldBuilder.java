/*
 * Renders the star, moon and sun mark widget for one issue row into an HTML string. A function
 * given at construction pulls the issue number out of each record; the type1_, type2_ and type3_
 * flags become the three checks, and the title is either empty or the name of the row's status.
 */
package site.obvoro.admin.issue.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

import java.util.Map;
import java.util.function.Function;

import site.obvoro.admin.issue.ui.IssueMarkField;
import site.obvoro.common.admin.entity.IssueApplyFlowEntity.IssueApplyTypeEnum;

/**
 * 列表（type）中各工单的标记栏（IssueMarkField）：记录的 type1_、type2_、type3_ 为当前用户已做的三种标记
 */
public class IssueMarkFieldBuilder {
    /**
     * Extracts the issue number that the widget carries for the marked record.
     */
    private final Function<DataRow, String> applyNo;

    public IssueMarkFieldBuilder(IssueApplyTypeEnum type, String applyNoField) {
        // Shortcut that reads the issue number from one named field.
        this(type, record -> record.getString(applyNoField));
    }

    public IssueMarkFieldBuilder(IssueApplyTypeEnum type, Function<DataRow, String> applyNo) {
        this.applyNo = applyNo;
    }

    /** 记录的标记栏 */
    public String build(DataRow record) {
        // Without a status map the widget has an empty title.
        return build(record, "");
    }

    /** 记录的标记栏，以其任务状态（status_ 在 applyStatus 中的名称）为标题 */
    public String issueBuild(DataRow record, Map<String, String> applyStatus) {
        // A status not found in the map, or absent, gives an empty title instead of null.
        return build(record, applyStatus.getOrDefault(record.getString("status_"), ""));
    }

    private String build(DataRow record, String name) {
        HtmlWriter html = new HtmlWriter();
        // A fresh HtmlWriter per call keeps rows' output apart; the widget's input name is always
        // types_.
        new IssueMarkField(null, name, "types_", applyNo.apply(record)).setStarCheck(record.getBoolean("type1_"))
                .setMoonCheck(record.getBoolean("type2_")).setSunCheck(record.getBoolean("type3_")).output(html);
        return html.toString();
    }
}
