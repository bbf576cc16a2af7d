/*
 * Manages categories of one account set through CategoryEntity, with every query limited to the
 * handle's corp number. search filters the items and returns them ordered by it_. append rejects a
 * name already used under the same parent, then derives the next code and the next it_ from the
 * sibling items. modify applies the same name rule but excludes the item itself, and sort
 * exchanges the it_ values of two items so that their positions swap.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 通用类别（如车辆能源类型）的查询、增加、修改与排序，限于本帐套
 */
@Component
public class SvrCategoryCommon implements IService {

    /** 可选条件：parent_code_、code_、name_（包含）、disable_、SearchText_（名称或备注包含）；按 it_ 排序 */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, CategoryEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo());
            if (headIn.hasValue("parent_code_"))
                where.eq("parent_code_", headIn.getString("parent_code_"));
            if (headIn.hasValue("code_"))
                where.eq("code_", headIn.getString("code_"));
            if (headIn.hasValue("name_"))
                where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
            if (headIn.hasValue("disable_"))
                where.eq("disable_", headIn.getBoolean("disable_"));
            if (headIn.hasValue("SearchText_")) {
                // Opens an AND group whose inner terms are joined by OR, so the text may match
                // name_ or remark_ while every other filter still applies.
                SqlWhere group = where.AND();
                group.like("name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
                group.or().like("remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet();
        // Ordering is done in memory after loading, not in SQL.
        dataOut.records().sort((a, b) -> Integer.compare(a.getInt("it_"), b.getInt("it_")));
        // Moves the cursor back to the first record after the sort.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 在类型 parent_code_ 下增加名称 name_ 的项目，代码依序编为类型代码加三位流水号，排在最后 */
    @DataValidate(value = "parent_code_", name = "类别代码")
    @DataValidate(value = "name_", name = "名称")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String parent = headIn.getString("parent_code_");
        // The name is trimmed before both the duplicate check and the insert, so ' A ' is stored
        // and compared as 'A'.
        String name = headIn.getString("name_").trim();
        EntityMany<CategoryEntity> items = EntityMany.open(handle, CategoryEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("parent_code_", parent));
        // Exact string comparison against every item under the same corp and parent.
        if (items.stream().anyMatch(item -> name.equals(item.getName_())))
            throw new WorkingException(String.format("%s 已存在，不允许重复增加", name));
        // Next number: strip the parent prefix from each sibling code, keep the all-digit
        // suffixes, and take their maximum plus one. For example, parent EN with codes EN001,
        // EN007 and ENX gives 8, so the new code is EN008; with no siblings it is EN001.
        int seq = items.stream().map(item -> item.getCode_().substring(parent.length()))
                .filter(text -> text.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0) + 1;
        // The new item goes last: the highest it_ plus one, with a null it_ counted as 0; for
        // example, siblings with it_ 1, 2 and null give 3.
        int it = items.stream().mapToInt(item -> item.getIt_() == null ? 0 : item.getIt_()).max().orElse(0) + 1;
        CategoryEntity entity = items.insert(item -> {
            // %03d pads to three digits but does not cut longer numbers, so seq 1000 gives a
            // four-digit suffix.
            item.setCode_(parent + String.format("%03d", seq));
            item.setName_(name);
            item.setRemark_(headIn.getString("remark_"));
            item.setDisable_(headIn.getBoolean("disable_"));
            item.setIt_(it);
        });
        // The reply holds a single row carrying only the new code_.
        return new DataSet().append().setValue("code_", entity.getCode_()).setOk();
    }

    /** 修改项目 code_ 的名称、备注与停用否；新名称不可与同类型的其它项目相同 */
    @DataValidate(value = "code_", name = "代码")
    @DataValidate(value = "name_", name = "名称")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("code_");
        String name = headIn.getString("name_").trim();
        // Loaded first to get its parent, because name uniqueness is checked only among items that
        // share that parent.
        CategoryEntity entity = EntityOne.open(handle, CategoryEntity.class, handle.getCorpNo(), code)
                .orElseThrow(() -> new WorkingException(String.format("%s 不存在", code)));
        // Any item under that parent with the new name but a different code counts as a clash, so
        // saving an item under its own unchanged name passes.
        boolean exists = EntityMany.open(handle, CategoryEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("parent_code_", entity.getParent_code_()).eq("name_", name))
                .stream().anyMatch(item -> !code.equals(item.getCode_()));
        if (exists)
            throw new WorkingException(String.format("%s 已存在，不允许重复", name));
        // Opened again for the update; the entity read above is used only for the checks.
        EntityOne.open(handle, CategoryEntity.class, handle.getCorpNo(), code).update(item -> {
            item.setName_(name);
            item.setRemark_(headIn.getString("remark_"));
            item.setDisable_(headIn.getBoolean("disable_"));
        });
        return true;
    }

    /** 交换项目 code 与 exchangeCode 的排序 */
    @DataValidate(value = "code", name = "代码")
    @DataValidate(value = "exchangeCode", name = "交换代码")
    public boolean sort(IHandle handle, DataRow headIn) throws WorkingException {
        // Both items are loaded and checked before either is updated, so an unknown code leaves
        // both orders unchanged.
        EntityOne<CategoryEntity> one = open(handle, headIn.getString("code"));
        EntityOne<CategoryEntity> other = open(handle, headIn.getString("exchangeCode"));
        // Both values are read before any update, so the swap needs no temporary value; for
        // example, it_ 2 and 5 become 5 and 2.
        Integer it = one.get().getIt_();
        Integer otherIt = other.get().getIt_();
        one.update(item -> item.setIt_(otherIt));
        other.update(item -> item.setIt_(it));
        return true;
    }

    private static EntityOne<CategoryEntity> open(IHandle handle, String code) throws WorkingException {
        // Lookup by corp number and code; it throws with the code in the message when no row
        // exists.
        return EntityOne.open(handle, CategoryEntity.class, handle.getCorpNo(), code)
                .isEmptyThrow(() -> new WorkingException(String.format("%s 不存在", code)));
    }
}
