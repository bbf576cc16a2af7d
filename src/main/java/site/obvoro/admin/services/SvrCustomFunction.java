/*
 * Maintains the register of customizations per company in s_custom_function. search filters by
 * code, company or free text, then adds each company's short name from the cached company list.
 * append checks that the company exists, picks the next free code of the form company-number,
 * inserts the row and reads back its UID_ and code. modify and delete address a row by Code_ and
 * report a missing code when the statement changes no row.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 各公司别的客制化功能登记（表 s_custom_function）：公司别 CustomCorpNo_、所属菜单 Menu_、功能描述 Content_、备注 Remark_
 */
@Component
public class SvrCustomFunction implements IService {

    /** 按代码 Code_，或公司别 CustomCorpNo_ 与查询文字 searchText_ 查找，最多 MaxRecord_ 笔；附企业简称 ShortName_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from s_custom_function where 1=1");
        if (headIn.hasValue("Code_"))
            query.add("and Code_=?", headIn.getString("Code_"));
        if (headIn.hasValue("CustomCorpNo_"))
            query.add("and CustomCorpNo_=?", headIn.getString("CustomCorpNo_"));
        if (headIn.hasValue("searchText_")) {
            // The surrounding % signs make a contains match, and the same text is tested against
            // four columns.
            String text = "%" + headIn.getString("searchText_").trim() + "%";
            query.add("and (CustomCorpNo_ like ? or Menu_ like ? or Content_ like ? or Remark_ like ?)", text, text, text, text);
        }
        query.add("order by CustomCorpNo_,Code_");
        // A MaxRecord_ of zero or less adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        // ShortName_ is filled in after the query from OurInfoList rather than through a join.
        for (DataRow row : dataOut)
            row.setValue("ShortName_", OurInfoList.getShortName(row.getString("CustomCorpNo_")));
        // Iterating leaves the cursor past the last row, so it is moved back to the first row
        // before returning.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 登记一笔客制化功能，返回其 UID_ 与代码 Code_（公司别-序号） */
    @DataValidate(value = "CustomCorpNo_", name = "公司别")
    @DataValidate(value = "Menu_", name = "所属菜单")
    @DataValidate(value = "Content_", name = "功能描述")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CustomCorpNo_").trim();
        if (OurInfoList.get(corpNo).isEmpty())
            throw new WorkingException(String.format("公司别 %s 不存在", corpNo));
        // Numbering starts from the company's current row count. Deleted rows can leave the count
        // below the highest number already used, which is why the loop below keeps trying.
        int num = new ParamQuery("select count(*) as Num_ from s_custom_function where CustomCorpNo_=?", corpNo).open()
                .getInt("Num_");
        String code;
        do {
            // For company A01 with 4 rows, the first try is A01-005. %03d pads to three digits and
            // widens past 999.
            code = String.format("%s-%03d", corpNo, ++num);
        } while (!new ParamQuery("select UID_ from s_custom_function where Code_=?", code).open().eof());
        Datetime now = new Datetime();
        new ParamQuery("insert into s_custom_function (Code_,CustomCorpNo_,Menu_,Content_,Remark_,UpdateUser_,UpdateDate_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", code, corpNo, headIn.getString("Menu_").trim(),
                headIn.getString("Content_"), headIn.getString("Remark_"), handle.getUserCode(), now, handle.getUserCode(),
                now).execute();
        DataSet dataOut = new DataSet();
        // UID_ is assigned by the database, so the new row is read back by its code and copied
        // into the head.
        dataOut.head().copyValues(new ParamQuery("select UID_,Code_ from s_custom_function where Code_=?", code).open().current());
        return dataOut.setOk();
    }

    /** 修改代码 Code_ 的公司别、所属菜单、功能描述与备注 */
    @DataValidate(value = "Code_", name = "代码")
    @DataValidate(value = "CustomCorpNo_", name = "公司别")
    @DataValidate(value = "Menu_", name = "所属菜单")
    @DataValidate(value = "Content_", name = "功能描述")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CustomCorpNo_").trim();
        if (OurInfoList.get(corpNo).isEmpty())
            throw new WorkingException(String.format("公司别 %s 不存在", corpNo));
        // A zero affected-row count is reported as a missing code.
        if (new ParamQuery("update s_custom_function set CustomCorpNo_=?,Menu_=?,Content_=?,Remark_=?,UpdateUser_=?,"
                + "UpdateDate_=? where Code_=?", corpNo, headIn.getString("Menu_").trim(), headIn.getString("Content_"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime(), headIn.getString("Code_")).execute() == 0)
            throw new WorkingException(String.format("客制化功能 %s 不存在", headIn.getString("Code_")));
        return new DataSet().setOk();
    }

    /** 删除代码 Code_ 的登记 */
    @DataValidate(value = "Code_", name = "代码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // As in modify, a zero row count means nothing was deleted and is reported as a missing
        // code.
        if (new ParamQuery("delete from s_custom_function where Code_=?", headIn.getString("Code_")).execute() == 0)
            throw new WorkingException(String.format("客制化功能 %s 不存在", headIn.getString("Code_")));
        return new DataSet().setOk();
    }
}
