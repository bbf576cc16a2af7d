/*
 * Keeps the calling user's own contacts in s_address_book, with every row scoped by the corp
 * number and owner user code taken from the handle. append inserts a row, or updates one when UID_
 * is given; download reads one row and delete removes one. Each path that takes a UID_ first calls
 * find, which selects the row only under the current corp and owner and throws WorkingException
 * when nothing matches, so another user's contact is reported as not existing.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 当前用户的个人通讯录（表 s_address_book）
 */
@Component
public class SvrAddressBook implements IService {
    /**
     * Column list shared by find and the select after an insert, so both return the same shape;
     * CorpNo_ and owner_ are left out.
     */
    private static final String FIELDS = "UID_,name_,contact_,user_code_,corp_name_,source_,type_,remark_,create_time_";

    /** 新增联系人，有 UID_ 时改为修改该联系人；返回其一笔（含 UID_） */
    @DataValidate(value = "name_", name = "联系姓名")
    @DataValidate(value = "contact_", name = "联系电话")
    @DataValidate(value = "user_code_", name = "用户帐号")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        if (headIn.hasValue("UID_")) {
            // Called only for its check: it throws when UID_ is not one of this user's contacts,
            // before the update runs, because the update itself filters on UID_ alone.
            find(handle, headIn.getInt("UID_"));
            new ParamQuery("update s_address_book set name_=?,contact_=?,user_code_=?,corp_name_=?,source_=?,type_=?,remark_=?",
                    headIn.getString("name_"), headIn.getString("contact_"), headIn.getString("user_code_"),
                    headIn.getString("corp_name_"), headIn.getInt("source_"), headIn.getInt("type_"), headIn.getString("remark_"))
                    .add("where UID_=?", headIn.getInt("UID_")).execute();
            // Reads the row back so the caller gets the stored values, including create_time_,
            // which the update leaves as it was.
            return find(handle, headIn.getInt("UID_")).setOk();
        }
        // CorpNo_ and owner_ come from the handle, not from headIn, and create_time_ is set to the
        // current time only on insert.
        new ParamQuery("insert into s_address_book (CorpNo_,owner_,name_,contact_,user_code_,corp_name_,source_,type_,remark_,create_time_)")
                .add("values (?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), handle.getUserCode(), headIn.getString("name_"),
                        headIn.getString("contact_"), headIn.getString("user_code_"), headIn.getString("corp_name_"),
                        headIn.getInt("source_"), headIn.getInt("type_"), headIn.getString("remark_"), new Datetime())
                .execute();
        // The new row is taken as this user's contact with the highest UID_, the first row in
        // descending order.
        return new ParamQuery("select " + FIELDS + " from s_address_book where CorpNo_=? and owner_=? order by UID_ desc limit 1",
                handle.getCorpNo(), handle.getUserCode()).open().setOk();
    }

    /** 联系人 UID_ 的一笔 */
    @DataValidate(value = "UID_", name = "联系人编号")
    public DataSet download(IHandle handle, DataSet dataIn) throws WorkingException {
        // find throws for an unknown or foreign UID_, so a successful result always holds the row.
        return find(handle, dataIn.head().getInt("UID_")).setOk();
    }

    /** 删除联系人 UID_ */
    @DataValidate(value = "UID_", name = "联系人编号")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Ownership check before the delete, which itself filters on UID_ alone.
        find(handle, headIn.getInt("UID_"));
        new ParamQuery("delete from s_address_book where UID_=?", headIn.getInt("UID_")).execute();
        return true;
    }

    /** 当前用户的联系人 uid，不存在时报错 */
    private static DataSet find(IHandle handle, int uid) throws WorkingException {
        DataSet dataOut = new ParamQuery("select " + FIELDS + " from s_address_book where UID_=? and CorpNo_=? and owner_=?", uid,
                handle.getCorpNo(), handle.getUserCode()).open();
        // eof on the fresh result means no row matched all three conditions.
        if (dataOut.eof())
            throw new WorkingException(String.format("联系人 %s 不存在", uid));
        return dataOut;
    }
}
