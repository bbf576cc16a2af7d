/*
 * Renders the login analysis report as HTML. It reads the total and logged-in counts and a title
 * from the dataset head and draws a bar filled to the logged-in percentage. It then walks the rows
 * and lists the names of accounts that have not logged in, six names per line.
 */
package site.obvoro.admin.forms;

import cn.cerc.mis.core.HtmlWriter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractStencil;

@Component
@Scope("prototype")
public class ReportLoginAnalysisFormat extends AbstractStencil {

    @Override
    public void output(HtmlWriter html) {
        dataSet().last();

        double sum = dataSet().head().getDouble("Sum");
        double loginNum = dataSet().head().getDouble("LoginNum");
        // The cast truncates: Sum 8 and LoginNum 3 give 37.5, shown as 37.
        int percent = (int) ((loginNum / sum) * 100);

        html.println("<div class='list-title-box'>");
        html.println("  <div class='list-title'><span class='line'>");
        html.println("  </span>%s<span class='isSelected'></span></div>", dataSet().head().getString("Title"));
        html.println("  <ul class='list-title_item'>");
        html.println("      <li>");
        html.println("      <div style='display: block; background-color: #f5f5f5; height: 2em; width: 100%;'>");
        // The same percent sets the filled width and its label.
        html.println("          <span style='display: inline-block; width: %d%%; height: 2em; ", percent);
        html.println("          background-color: #3CEB2F; text-align: center;'>%d%%</span>", percent);
        html.println("      </div>");
        html.println("      <span>■</span> 总人数：%d |", (int) sum);
        html.println("      <span style='color: #3CEB2F'>■</span> 已登录：%d |", (int) loginNum);
        html.println("      <span style='color: #DEDEDE'>■</span> 未登录：%d |", (int) (sum - loginNum));
        html.println("      <span>未登录帐号如下</span>：<br/>");

        // i counts names on the current output line, and temName holds them, each followed by "、".
        int i = 0;
        String temName = "";
        for (dataSet().first();dataSet().fetch();) {
            // Rows with an empty Name_ are skipped and do not count toward the six.
            if(!"".equals(dataSet().getString("Name_"))){
                temName = (temName + dataSet().getString("Name_") + "、");
                i++;
                // A line of six names is printed with a break and the counters reset; 14 names
                // give two full lines, and the last 2 are printed below.
                if(i == 6){
                    html.println("  <span>%s</span><br/>", temName);
                    i = 0;
                    temName = "";
                }
            }
        }
        // Prints the final partial line, if any, without a trailing break.
        if(i>0){
            html.println("  <span>%s</span>",temName);
        }
        html.println("  </li>");
        html.println("  </ul>");
        html.println("</div>");
    }
}
