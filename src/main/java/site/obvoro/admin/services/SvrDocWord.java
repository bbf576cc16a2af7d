/*
 * Maintains glossary terms in s_doc_word, each identified by its UID_. append refuses a trimmed
 * name that already exists, inserts the row with audit columns, then reads the new UID_ back by
 * name. modify first calls download so a missing UID_ fails before any write. It then updates the
 * name, description and update audit columns, and returns the row reread through download.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 系统名词：名称 name_ 与描述 desc_，以 UID_ 为名词ID
 */
@Component
public class SvrDocWord implements IService {
    /** 系统名词表 */
    public static final String TABLE = "s_doc_word";

    /** 新增名词，返回其名词ID UID_ */
    @DataValidate(value = "name_", name = "名词名称")
    @DataValidate(value = "desc_", name = "名词描述")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String name = headIn.getString("name_").trim();
        // The name is trimmed before the check and the insert, so " abc " and "abc" count as the
        // same term.
        if (new ParamQuery(String.format("select UID_ from %s where name_=?", TABLE), name).open().size() > 0)
            throw new WorkingException("名词 %s 已存在", name);
        // One timestamp fills both the create and update time, so a new term starts with equal
        // values.
        Datetime now = new Datetime();
        MysqlQuery.execute(String.format("insert into %s (name_,desc_,create_user_,create_time_,update_user_,update_time_)"
                + " values (?,?,?,?,?,?)", TABLE), Arrays.asList(name, headIn.getString("desc_"), handle.getUserCode(), now,
                handle.getUserCode(), now));
        // The insert returns no key, so UID_ is found again by name. The duplicate check above
        // keeps that lookup to a single row.
        DataSet dataOut = new ParamQuery(String.format("select UID_ from %s where name_=?", TABLE), name).open();
        return dataOut.setOk();
    }

    /** 读取名词 UID_ */
    @DataValidate(value = "UID_", name = "名词ID")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery(String.format("select * from %s where UID_=?", TABLE), headIn.getInt("UID_")).open();
        if (dataOut.size() == 0)
            throw new WorkingException("名词不存在");
        return dataOut.setOk();
    }

    /** 修改名词 UID_ 的名称与描述 */
    @DataValidate(value = "UID_", name = "名词ID")
    @DataValidate(value = "name_", name = "名词名称")
    @DataValidate(value = "desc_", name = "名词描述")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // This call only serves to raise the not-found error for an unknown UID_. Its result is
        // not used.
        download(handle, headIn);
        // The name is trimmed the same way as in append.
        MysqlQuery.execute(String.format("update %s set name_=?,desc_=?,update_user_=?,update_time_=? where UID_=?", TABLE),
                Arrays.asList(headIn.getString("name_").trim(), headIn.getString("desc_"), handle.getUserCode(), new Datetime(),
                        headIn.getInt("UID_")));
        // Rereading returns the row as stored after the update.
        return download(handle, headIn);
    }
}
