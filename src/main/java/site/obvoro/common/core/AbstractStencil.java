/*
 * Base for report styles: a subclass writes HTML in output from whatever data set was last handed
 * to it.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

/**
 * 报表的显示样式：以交给它的数据集写出 HTML
 */
public abstract class AbstractStencil {
    /**
     * Starts as an empty data set, so output can run before setDataSet is ever called.
     */
    private DataSet dataSet = new DataSet();

    public DataSet dataSet() {
        return dataSet;
    }

    public AbstractStencil setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public abstract void output(HtmlWriter html);
}
