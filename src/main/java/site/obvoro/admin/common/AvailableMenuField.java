/*
 * Renders one menu-permission column of a grid as a clickable status icon plus a hidden input that
 * carries the value to submit. For the current row it reads the field as an AvailableMenuEnum and
 * prints an icon whose CSS class ends in the enum's ordinal. It then writes a hidden input whose
 * value is that ordinal, optionally prefixed by a row-derived string and the delimiter. getText
 * reuses the grid-line output, so both paths produce the same markup.
 */
package site.obvoro.admin.common;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import java.util.Optional;
import java.util.function.Function;

/**
 * 授权菜单单独的字段类
 * - 表格输出是一个自定义的状态图标，配合隐藏的input提交数据
 */
public class AvailableMenuField extends AbstractField implements AbstractGridLine.IOutputOfGridLine {
    //　显示到界面上的内容，根据不可用、可用、常用生成不同的值
    private Function<DataRow, String> buildValueFunction;
    //　各个功能码之间的分隔符
    private String delimiter = ";";

    // 状态就是从0到2顺序
    public enum AvailableMenuEnum {
        /**
         * Declaration order matters because the icon class suffix and the submitted value are the
         * ordinal: 不可用 is 0, 可用 is 1 and 常用 is 2, so reordering the constants changes what is
         * posted.
         */
        不可用,
        可用,
        常用
    }

    public AvailableMenuField(UIComponent owner, String name, String field) {
        // Defaults the column width to 2.
        this(owner, name, field, 2);
    }

    public AvailableMenuField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public void outputOfGridLine(HtmlWriter html) {
        DataRow record = current();
        if (record != null) {
            // Any text builder set on the field writes its output before the icon and the input.
            if (getBuildText() != null) {
                getBuildText().outputText(record, html);
            }

            // 获取当前字段的状态值
            AvailableMenuEnum availableMenuEnum = record.getEnum(getField(), AvailableMenuEnum.class);
            // 生成附加的值，未设置时为空字符串
            String buildValue =
                    Optional.ofNullable(buildValueFunction).map(func -> func.apply(record)).orElse("");
            // Example: if buildValueFunction returns "A01" and the state is 可用, value becomes
            // "A01;1"; with no function, or an empty result, it stays "1".
            String value = String.valueOf(availableMenuEnum.ordinal());
            if (!Utils.isEmpty(buildValue)) {
                // 附加的值在前，状态值在后，以分隔符连接
                value = String.join(delimiter, buildValue, value);
            }

            // 显示到表格上外观的元素
            html.print("<i class='roleStatu%s' onclick='updateRoleCheckStatus(this)'></i>",
                    availableMenuEnum.ordinal());
            // 提交到后台的值
            html.print("<input name='%s' type='hidden' value='%s'", this.getField(), value);
            // 不可用时禁用输入，不提交此值
            if (availableMenuEnum == AvailableMenuEnum.不可用) {
                // Browsers do not submit disabled inputs, so a row in state 0 posts nothing for
                // this field.
                html.print(" disabled");
            }
            html.print(" />");
        }
    }

    @Override
    public String getText() {
        // 文本内容即表格行的输出
        HtmlWriter html = new HtmlWriter();
        // Builds the text in a fresh writer, so it is empty when there is no current row.
        outputOfGridLine(html);
        return html.toString();
    }

    public AvailableMenuField setBuildValueFunction(Function<DataRow, String> buildValueFunction) {
        this.buildValueFunction = buildValueFunction;
        return this;
    }

    public AvailableMenuField setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }
}
