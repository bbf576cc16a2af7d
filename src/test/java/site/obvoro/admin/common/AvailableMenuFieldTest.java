/*
 * Renders a two-row grid with AvailableMenuField over Status_ and checks that each value is
 * submitted as "code;status" in a hidden input. The status 2 row gets a clickable status icon and
 * an enabled input, while the status 0 row's input is disabled, so only the usable menu submits
 * its state.
 */
package site.obvoro.admin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.grid.DataGrid;

import org.junit.jupiter.api.Test;

class AvailableMenuFieldTest {

    @Test
    void gridSubmitsTheStateOfUsableMenusOnly() {
        DataSet dataSet = new DataSet();
        dataSet.append().setValue("Code_", "FrmA").setValue("Status_", 2);
        dataSet.append().setValue("Code_", "FrmB").setValue("Status_", 0);
        // The grid is built with no owner, so it can be rendered outside any page.
        DataGrid grid = new DataGrid(null).setDataSet(dataSet);
        // The value function supplies Code_, which is joined with the status to give values such
        // as FrmA;2.
        new AvailableMenuField(grid, "状态", "Status_").setBuildValueFunction(row -> row.getString("Code_"));
        HtmlWriter html = new HtmlWriter();
        grid.output(html);
        String page = html.toString();
        assertTrue(page.contains("<i class='roleStatu2' onclick='updateRoleCheckStatus(this)'></i><input name='Status_' type='hidden' value='FrmA;2' />"), page);
        assertTrue(page.contains("value='FrmB;0' disabled />"), page);
    }
}
