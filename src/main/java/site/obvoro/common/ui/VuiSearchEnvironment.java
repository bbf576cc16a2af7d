/*
 * Search page. It reads filters from the request and queries the table for the current CorpNo_. It
 * renders a grid from the funcId_grid template and shows the one-time message left by the append
 * and modify pages.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrTemplate;
import cn.cerc.ui.ssr.grid.VuiGrid;

import site.obvoro.common.core.ParamQuery;

/**
 * 查询页：页面设置（见 VuiPageEnvironment）的栏位为查询条件，其值等于输入者列出；列表的各列为模板 FormId.funcId_grid.html
 * 的各块，块名为列的标题，块的内容按当前记录输出
 */
public class VuiSearchEnvironment extends VuiPageEnvironment {

    public VuiSearchEnvironment(CustomForm form) throws PassportCheckException {
        super(form);
    }

    public IPage getPage() {
        DataRow headIn = readColumns();
        // The filters refill the inputs, so the criteria stay visible above the results.
        vuiForm.dataRow(headIn);
        ParamQuery query = new ParamQuery(String.format("select * from %s where CorpNo_=?", table), form.getCorpNo());
        for (String column : columns.keySet())
            if (!headIn.getString(column).isEmpty())
                query.add(String.format("and %s=?", column), headIn.getString(column));
        // Rows are sorted by UID_ to keep a stable order.
        DataSet dataSet = query.add("order by UID_").open();
        VuiGrid grid = new VuiGrid(page.getContent());
        grid.strict(false);
        grid.dataSet(dataSet);
        for (SsrBlock block : new SsrTemplate(form.getClass(), funcId + "_grid").blocks())
            grid.addBlock(block);
        // Reading the message clears it, so it appears only on the first search page after the
        // redirect.
        String msg = message(null);
        if (!msg.isEmpty())
            page.setMessage(msg);
        return page;
    }
}
