/*
 * Lists and writes module operating manuals in s_module_manual. Each manual is identified by a
 * module ID together with a data type. search joins the menu table to show a readable module name.
 * modify upserts one manual and stamps the updating user and time.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.ModulEmanualEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 模块操作说明的查询与维护
 */
@Component
public class SvrModuleManual implements IService {

    /** 操作说明 ModuleID_、ModuleName_（模块菜单名称）、DataType_、Title_；可按 SearchText_（模块、标题）、DataType_ 查询 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Left join keeps manuals whose module has no menu row; ifnull then shows the module ID in
        // place of the missing name.
        ParamQuery query = new ParamQuery("select m.ModuleID_,ifnull(s.Name_,m.ModuleID_) as ModuleName_,m.DataType_,m.Title_"
                + " from s_module_manual m left join s_menus s on s.Code_=m.ModuleID_ where 1=1");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            // One trimmed search text is matched against module ID, menu name and title. A row
            // matching any one of them is returned.
            query.add("and (m.ModuleID_ like ? or s.Name_ like ? or m.Title_ like ?)", text, text, text);
        }
        if (headIn.hasValue("DataType_"))
            query.add("and m.DataType_=?", headIn.getInt("DataType_"));
        return query.add("order by m.ModuleID_,m.DataType_").open().setOk();
    }

    /** 写入模块 ModuleID_ 数据类型 DataType_ 的 Title_、Value_、Remark_，无则新增 */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("模块代码不允许为空", !headIn.hasValue("ModuleID_"));
        // The entity key is module ID plus data type, with the integer type passed as its string
        // form, e.g. 2 becomes "2".
        EntityOne<ModulEmanualEntity> one = EntityOne.open(handle, ModulEmanualEntity.class,
                headIn.getString("ModuleID_"), String.valueOf(headIn.getInt("DataType_")));
        // Creates the row when absent, so the update below always has a row. New and existing
        // manuals then take the same write path.
        one.orElseInsert(item -> item.setTitle_(headIn.getString("Title_")));
        one.update(item -> {
            item.setTitle_(headIn.getString("Title_"));
            item.setValue_(headIn.getString("Value_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setUpdateUser_(handle.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
        return new DataSet().setOk();
    }
}
