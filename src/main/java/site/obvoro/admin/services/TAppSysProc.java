/*
 * Maintains permission codes in SysProc and their links to role grants in s_roleaccess and to
 * menus in s_menus. Single and batch appends and modifies share the insert and update helpers,
 * which bind the action columns named in FLAGS. sysProcChange copies role grants from an old code
 * to a new one; for a merge it also moves the menus and deletes the old code. It then writes a row
 * to the change log, which searchSysProcChangeLog reads back.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.SysprocChangeLogEntity;
import site.obvoro.admin.menus.entity.SysprocChangeLogEntity.ProcChangeTypeEnum;
import site.obvoro.admin.menus.entity.SysprocChangeLogEntity.ResultEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 系统权限代码（表 SysProc）
 */
@Component
public class TAppSysProc implements IService {
    /** 权限可设定的各动作 */
    private static final String[] FLAGS = { "Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_",
            "Print_", "Output_" };

    /** 权限代码的各分组 Group_ */
    public DataSet listGroup(IHandle handle, DataRow headIn) {
        // Blank groups are left out, and distinct returns each group once.
        return new ParamQuery("select distinct Group_ from SysProc where Group_<>'' order by Group_").open().setOk();
    }

    /** 按分组 Group_、查询文字 SearchText_（代码或名称）查找权限，附其菜单数 Menu_ 与角色数 Role_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Correlated subqueries count the menus and role grants that point at each code. where 1=1
        // lets each optional filter start with and.
        ParamQuery query = new ParamQuery("select p.*,(select count(*) from s_menus m where m.ProcCode_=p.Code_) as Menu_,"
                + "(select count(*) from s_roleaccess a where a.ProcCode_=p.Code_) as Role_ from SysProc p where 1=1");
        if (headIn.hasValue("Group_"))
            query.add("and p.Group_=?", headIn.getString("Group_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (p.Code_ like ? or p.Name_ like ?)", text, text);
        }
        return query.add("order by p.Group_,p.It_,p.Code_").open().setOk();
    }

    /** 权限 Code_ 的资料 */
    @DataValidate(value = "Code_", name = "权限代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The code is used as given here, without trimming.
        DataSet dataOut = new ParamQuery("select * from SysProc where Code_=?", headIn.getString("Code_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("权限代码 %s 不存在", headIn.getString("Code_")));
        return dataOut.setOk();
    }

    /** 新增权限 Code_（分组 Group_、名称 Name_、排序 It_ 与各动作），返回其代码 */
    @DataValidate(value = "Code_", name = "权限代码")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        insert(headIn);
        // Returns the trimmed code, which is the form insert stored.
        return new DataSet().append().setValue("Code_", headIn.getString("Code_").trim()).setOk();
    }

    /** 修改权限 Code_ 的分组、名称、排序与各动作 */
    @DataValidate(value = "Code_", name = "权限代码")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        update(headIn);
        return new DataSet().setOk();
    }

    /** 新增各笔权限 */
    public DataSet batchAppend(IHandle handle, DataSet dataIn) throws WorkingException {
        // Rows are inserted one at a time. A failure stops the loop, and rows handled before it
        // have already been executed.
        for (DataRow row : dataIn)
            insert(row);
        return new DataSet().setOk();
    }

    /** 修改各笔权限的分组、名称与排序 */
    public DataSet batchModify(IHandle handle, DataSet dataIn) throws WorkingException {
        // Rows are updated one at a time, and a missing code stops the loop.
        for (DataRow row : dataIn)
            update(row);
        return new DataSet().setOk();
    }

    private static void insert(DataRow row) throws WorkingException {
        // The code is trimmed before the empty check and the duplicate lookup, so a code of only
        // spaces counts as empty and a padded code matches an existing one.
        String code = row.getString("Code_").trim();
        if (code.isEmpty())
            throw new WorkingException("权限代码不允许为空");
        if (!new ParamQuery("select Code_ from SysProc where Code_=?", code).open().eof())
            throw new WorkingException(String.format("权限代码 %s 已存在", code));
        // There are thirteen placeholders: four for code, group, name and order, then one for each
        // of the nine FLAGS, in the same order as the column list.
        ParamQuery query = new ParamQuery("insert into SysProc (Code_,Group_,Name_,It_," + String.join(",", FLAGS) + ")"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?)", code, row.getString("Group_"), row.getString("Name_"), row.getInt("It_"));
        // add is called with empty text, so only a parameter is appended for each flag, in FLAGS
        // order.
        for (String flag : FLAGS)
            query.add("", row.getBoolean(flag));
        query.execute();
    }

    private static void update(DataRow row) throws WorkingException {
        // Group, name and order are always written. The action columns are appended below only
        // when present.
        ParamQuery query = new ParamQuery("update SysProc set Group_=?,Name_=?,It_=?", row.getString("Group_"),
                row.getString("Name_"), row.getInt("It_"));
        for (String flag : FLAGS) {
            // Only flags present in the row are set, so batch rows without action fields leave
            // those columns unchanged. Each piece starts with a comma to continue the set list.
            if (row.has(flag))
                query.add(String.format(",%s=?", flag), row.getBoolean(flag));
        }
        // A zero update count means no SysProc row has this Code_, which is used untrimmed.
        if (query.add("where Code_=?", row.getString("Code_")).execute() == 0)
            throw new WorkingException(String.format("权限代码 %s 不存在", row.getString("Code_")));
    }

    /**
     * 权限变更记录，可选条件：权限代码 code_（旧或新）、日期范围 TBDate_From 至 TBDate_To、操作类型 type_；
     * 附变更人名称 createdName
     */
    public DataSet searchSysProcChangeLog(IHandle handle, DataRow headIn) {
        // where 1=1 lets each optional filter start with and.
        ParamQuery query = new ParamQuery(String.format("select * from %s where 1=1", SysprocChangeLogEntity.TABLE));
        // One value matches either side of a change, so both merges into a code and merges out of
        // it are found.
        if (headIn.hasValue("code_"))
            query.add("and (old_code_=? or new_code_=?)", headIn.getString("code_"), headIn.getString("code_"));
        if (headIn.hasValue("TBDate_From"))
            query.add("and created_time_>=?", headIn.getFastDate("TBDate_From"));
        // The bound is strictly before the day after TBDate_To, so the whole end day is included
        // whatever the time part.
        if (headIn.hasValue("TBDate_To"))
            query.add("and created_time_<date_add(?, interval 1 day)", headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("type_"))
            query.add("and type_=?", headIn.getInt("type_"));
        DataSet dataOut = query.add("order by created_time_").open();
        for (DataRow row : dataOut)
            row.setValue("createdName", UserList.getName(row.getString("created_user_")));
        // Returns the cursor to the first record after the name loop.
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 权限变更：合并时旧权限 oldCode 的角色授权与菜单移到新权限 newCode，并删除旧权限；拆分时拥有旧权限的角色也授予新权限。
     * 新旧权限须已登记；每次执行记入变更记录
     */
    @DataValidate(value = "oldCode", name = "旧权限")
    @DataValidate(value = "newCode", name = "新权限")
    public DataSet sysProcChange(IHandle handle, DataRow headIn) throws WorkingException {
        String oldCode = headIn.getString("oldCode").trim();
        String newCode = headIn.getString("newCode").trim();
        // type_ is taken as an ordinal index into ProcChangeTypeEnum.
        ProcChangeTypeEnum type = ProcChangeTypeEnum.values()[headIn.getInt("type_")];
        if (oldCode.equals(newCode))
            throw new WorkingException("新旧权限不可相同");
        // Both codes must already exist in SysProc before any grant or menu is touched.
        for (String code : new String[] { oldCode, newCode }) {
            if (new ParamQuery("select Code_ from SysProc where Code_=?", code).open().eof())
                throw new WorkingException(String.format("权限代码 %s 不存在，请先添加", code));
        }
        // Gives every role that holds the old code the new code with the same action flags,
        // skipping roles that already hold the new code, so their existing grants stay as they
        // are. Example: role A holds only the old code with Append_ 1 and role B holds both; A
        // gains the new code with Append_ 1 and B is unchanged.
        new ParamQuery("insert ignore into s_roleaccess (RoleCode_,ProcCode_," + String.join(",", FLAGS) + ") select RoleCode_,?,"
                + String.join(",", FLAGS) + " from s_roleaccess a where ProcCode_=? and not exists (select 1 from s_roleaccess b"
                + " where b.RoleCode_=a.RoleCode_ and b.ProcCode_=?)", newCode, oldCode, newCode).execute();
        // Only a merge continues past the copy; a split keeps the old code and its grants.
        if (type == ProcChangeTypeEnum.合并) {
            // The old grants are removed only after they were copied above, so no role loses
            // access in a merge.
            new ParamQuery("delete from s_roleaccess where ProcCode_=?", oldCode).execute();
            new ParamQuery("update s_menus set ProcCode_=? where ProcCode_=?", newCode, oldCode).execute();
            // The old code is deleted last, after no menu points to it any more.
            new ParamQuery("delete from SysProc where Code_=?", oldCode).execute();
        }
        // This is reached only after every statement above has run without throwing, so the log
        // always records a successful write, with the caller and the current time.
        new ParamQuery(String.format("insert into %s (old_code_,new_code_,type_,result_,remark_,created_user_,created_time_)"
                + " values (?,?,?,?,?,?,?)", SysprocChangeLogEntity.TABLE), oldCode, newCode, type.ordinal(),
                ResultEnum.写入成功.ordinal(), headIn.getString("remark_"), handle.getUserCode(), new Datetime()).execute();
        return new DataSet().setOk();
    }
}
