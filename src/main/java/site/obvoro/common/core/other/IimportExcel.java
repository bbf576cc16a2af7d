/*
 * Lists the callbacks ImportExcelPage calls in order: importBefore once, importExecute for each
 * sheet row, then importAfter with all the rows, the saved ImportFileEntity and the summary
 * message, which it may change before it is shown.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/**
 * 以 ImportExcelPage 导入 Excel 的表单：导入页面，以及导入前、每行与导入后的处理
 */
public interface IimportExcel {

    IPage importExcel() throws Exception;

    void importBefore(IHandle handle) throws Exception;

    ImportResult importExecute(IHandle handle, DataRow current);

    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception;
}
