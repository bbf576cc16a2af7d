/*
 * Modify page for one row found by UID_ within the current CorpNo_.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.core.RedirectPage;

import site.obvoro.common.core.ParamQuery;

/**
 * 修改页：显示请求参数 UID_ 所指的一笔资料；提交 save 时按页面设置（见 VuiPageEnvironment）的栏位修改它，提交 delete
 * 时删除它，完成后转到查询页
 */
public class VuiModifyEnvironment extends VuiPageEnvironment {

    public VuiModifyEnvironment(CustomForm form) throws PassportCheckException {
        super(form);
    }

    public IPage getPage() {
        String uid = form.getRequest().getParameter("UID_");
        DataSet dataSet = new ParamQuery(String.format("select * from %s where CorpNo_=? and UID_=?", table),
                form.getCorpNo(), uid).open();
        // An unknown or missing UID_ stops with a message and changes nothing.
        if (dataSet.eof())
            return page.setMessage("资料不存在：" + uid);
        // The stored values fill the form first, so a plain view shows them.
        vuiForm.dataRow(dataSet.current());
        // delete is checked before save, so a request carrying both deletes the row.
        if (form.getRequest().getParameter("delete") != null) {
            new ParamQuery(String.format("delete from %s where CorpNo_=? and UID_=?", table), form.getCorpNo(), uid).execute();
            message("删除成功");
        } else if (form.getRequest().getParameter("save") != null) {
            DataRow row = readColumns();
            // The no-op assignment lets every column follow with a leading comma; with no columns
            // the statement changes nothing.
            ParamQuery update = new ParamQuery(String.format("update %s set UID_=UID_", table));
            for (String column : columns.keySet())
                update.add(String.format(",%s=?", column), row.getString(column));
            update.add("where CorpNo_=? and UID_=?", form.getCorpNo(), uid).execute();
            message("修改成功");
        } else
            return page;
        // After a delete or a save, the request redirects to the form's default entry, where the
        // one-time message is shown.
        return new RedirectPage(form, form.getId());
    }
}
