/*
 * Maintains s_module_link, which ties related menus to a module, keyed by ModuleCode_ and
 * MenuCode_. Every write first calls find, which rejects duplicates on append and missing rows on
 * download, modify and delete. MenuCode_ is trimmed in find and in every write, so lookups and
 * writes use the same key.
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
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 菜单关连：模组（父级菜单）ModuleCode_ 下显示的相关菜单 MenuCode_
 */
@Component
public class SvrModuleLink implements IService {
    /** 菜单关连表 */
    private static final String TABLE = "s_module_link";

    /** 模组 ModuleCode_ 的关连菜单，按排序 It_ 排列，另带模组名称 ModuleName_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Without ModuleCode_, links for all modules are returned, ordered by module and then by
        // It_.
        ParamQuery query = new ParamQuery(String.format("select * from %s where 1=1", TABLE));
        if (headIn.hasValue("ModuleCode_"))
            query.add("and ModuleCode_=?", headIn.getString("ModuleCode_"));
        query.add("order by ModuleCode_,It_");
        DataSet dataOut = query.open();
        // Module names come from the MenuList cache. first() resets the cursor that the loop left
        // at the end.
        for (DataRow row : dataOut)
            row.setValue("ModuleName_", MenuList.getName(row.getString("ModuleCode_")));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 读取一笔关连，其值在表头 */
    @DataValidate(value = "ModuleCode_", name = "模组代码")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The whole stored row is copied into the head.
        DataSet dataSet = find(headIn);
        if (dataSet.size() == 0)
            throw new WorkingException("菜单关连不存在");
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dataSet.current());
        return dataOut.setOk();
    }

    /**
     * Adds a link after checking that the trimmed key is not already present. The creator and the
     * updater are both set to the caller, with the same timestamp.
     */
    @DataValidate(value = "ModuleCode_", name = "父级菜单")
    @DataValidate(value = "MenuName_", name = "相关菜单名称")
    @DataValidate(value = "MenuCode_", name = "相关菜单链接")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        if (find(headIn).size() > 0)
            throw new WorkingException("此菜单已关连到该模组");
        Datetime now = new Datetime();
        // A single Datetime is reused, so AppDate_ and UpdateDate_ are identical on a new row.
        MysqlQuery.execute(String.format("insert into %s (ModuleCode_,MenuCode_,MenuName_,It_,Remark_,UpdateUser_,UpdateDate_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", TABLE), Arrays.asList(headIn.getString("ModuleCode_"),
                headIn.getString("MenuCode_").trim(), headIn.getString("MenuName_"), headIn.getInt("It_"),
                headIn.getString("Remark_"), handle.getUserCode(), now, handle.getUserCode(), now));
        return new DataSet().setOk();
    }

    /**
     * Updates the name, order and remark of an existing link and records the caller and the
     * current time as the last update.
     */
    @DataValidate(value = "ModuleCode_", name = "父级菜单")
    @DataValidate(value = "MenuName_", name = "相关菜单名称")
    @DataValidate(value = "MenuCode_", name = "相关菜单链接")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        if (find(headIn).size() == 0)
            throw new WorkingException("菜单关连不存在");
        // The key columns are used only in the where clause, so the module and menu of a link
        // cannot be changed here.
        MysqlQuery.execute(String.format("update %s set MenuName_=?,It_=?,Remark_=?,UpdateUser_=?,UpdateDate_=?"
                + " where ModuleCode_=? and MenuCode_=?", TABLE), Arrays.asList(headIn.getString("MenuName_"), headIn.getInt("It_"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime(), headIn.getString("ModuleCode_"),
                headIn.getString("MenuCode_").trim()));
        return new DataSet().setOk();
    }

    /**
     * Deletes one link after confirming it exists.
     */
    @DataValidate(value = "ModuleCode_", name = "模组代码")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        if (find(headIn).size() == 0)
            throw new WorkingException("菜单关连不存在");
        MysqlQuery.execute(String.format("delete from %s where ModuleCode_=? and MenuCode_=?", TABLE),
                List.of(headIn.getString("ModuleCode_"), headIn.getString("MenuCode_").trim()));
        return new DataSet().setOk();
    }

    /**
     * Looks up one link by module code and trimmed menu code. The module code is used as given.
     */
    private static DataSet find(DataRow headIn) {
        return new ParamQuery(String.format("select * from %s where ModuleCode_=? and MenuCode_=?", TABLE),
                headIn.getString("ModuleCode_"), headIn.getString("MenuCode_").trim()).open();
    }
}
