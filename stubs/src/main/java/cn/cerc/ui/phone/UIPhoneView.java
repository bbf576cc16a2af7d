// Replacement of the cn.cerc web framework's class of the same name: the records of a UIDataStyle's
// data set as phone cards, each card made of the lines added, each line of some columns.
package cn.cerc.ui.phone;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIDataStyle.FieldStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UIPhoneView extends UIComponent {
    private UIDataStyle dataStyle;
    private final List<PhoneLine> lines = new ArrayList<>();

    /** 卡片的一行：若干列，可指定各列宽度之比 */
    public class PhoneLine {
        private final List<String> fields = new ArrayList<>();
        private final int[] ratio;

        PhoneLine(int... ratio) {
            this.ratio = ratio;
        }

        /** 序号 */
        public PhoneLine addIt() {
            dataStyle.addFieldIt();
            fields.add("it");
            return this;
        }

        public PhoneLine addCell(String... fields) {
            this.fields.addAll(Arrays.asList(fields));
            return this;
        }

        private void output(HtmlWriter html, DataRow row) {
            html.print("<div class=\"line\">");
            for (int i = 0; i < fields.size(); i++) {
                FieldStyle style = dataStyle.getFieldStyle(fields.get(i));
                html.print(i < ratio.length ? "<span style=\"flex:" + ratio[i] + "\">" : "<span>");
                if (style == null)
                    html.print(escape(row.getString(fields.get(i))));
                else {
                    if (!"it".equals(style.field()) && style.name() != null && !style.name().isEmpty())
                        html.print("<label>%s</label>", escape(style.name()));
                    html.print(style.html(row));
                }
                html.print("</span>");
            }
            html.println("</div>");
        }
    }

    public UIPhoneView(UIComponent owner) {
        super(owner);
    }

    public UIPhoneView setDataStyle(UIDataStyle dataStyle) {
        this.dataStyle = dataStyle;
        return this;
    }

    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine();
        lines.add(line);
        return line;
    }

    /** 各列宽度之比为 ratio 的一行 */
    public PhoneLine addGrid(int... ratio) {
        PhoneLine line = new PhoneLine(ratio);
        lines.add(line);
        return line;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"phoneView\"");
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        html.println(">");
        DataSet dataSet = dataStyle.dataSet();
        for (boolean ok = dataSet != null && dataSet.first(); ok; ok = dataSet.next()) {
            html.println("<div class=\"card\">");
            for (PhoneLine line : lines)
                line.output(html, dataSet.current());
            html.println("</div>");
        }
        html.println("</div>");
    }
}
