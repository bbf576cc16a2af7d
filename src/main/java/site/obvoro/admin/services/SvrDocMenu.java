/*
 * Maintains documents attached to menu codes, stored as DocMenuEntity records keyed by corp_no_,
 * code_ and it_. search filters in the database, then sorts, applies the menu-name filter and
 * trims to MaxRecord_ in memory. append numbers a new document one past the corp's highest it_ for
 * that code. download, modify and batchSave locate one record through the private open helper.
 * append and modify first call checkPublic, then let save copy the editable fields onto the
 * entity.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Comparator;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.doc.entity.DocMenuEntity;
import site.obvoro.common.doc.entity.DocMenuEntity.DocMenuStatus;

/**
 * 菜单与模组的文档
 */
@Component
public class SvrDocMenu implements IService {

    /**
     * 文档及其菜单名称 name_，按菜单与目录排序排列。可选条件：SearchText_（帐套、标题或内容）、code_、name_（菜单名称所含文字）、
     * status_（all 为全部，-1 为有效即未作废，否则为其序号）、allow_public_、public_（true、false）、MaxRecord_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // status_ is read as text. -1 means every status except 已作废, and a digit string means that
        // ordinal. Any other value, such as all, adds no status condition.
        String status = headIn.getString("status_");
        DataSet dataOut = new DataSet();
        EntityMany.open(handle, DocMenuEntity.class, where -> {
            if (headIn.hasValue("code_"))
                where.eq("code_", headIn.getString("code_"));
            if ("-1".equals(status))
                where.neq("status_", DocMenuStatus.已作废.ordinal());
            else if (status.matches("\\d+"))
                where.eq("status_", Integer.parseInt(status));
            if (headIn.hasValue("allow_public_"))
                where.eq("allow_public_", headIn.getBoolean("allow_public_"));
            if (headIn.hasValue("public_"))
                where.eq("public_", headIn.getBoolean("public_"));
            // The search text is trimmed and matched against corp, title or content. The three
            // likes are joined to each other by or and to the earlier conditions by AND.
            if (headIn.hasValue("SearchText_")) {
                String text = headIn.getString("SearchText_").trim();
                where.AND().like("corp_no_", text).or().like("title_", text).or().like("content_", text);
            }
        }).stream().sorted(Comparator.comparing(DocMenuEntity::getCode_).thenComparing(DocMenuEntity::getIt_)).forEach(item -> {
            // Menu names come from the MenuList cache rather than a column, so the name_ filter
            // can only run here, after the rows are sorted by code_ and then it_.
            String name = MenuList.getName(item.getCode_());
            // A document is kept when no name_ is given or when its menu name contains the trimmed
            // name_ text.
            if (!headIn.hasValue("name_") || name.contains(headIn.getString("name_").trim()))
                dataOut.append().current().loadFromEntity(item).setValue("name_", name);
        });
        // Trimming happens after filtering and sorting, so the last rows are dropped. For example,
        // 5 rows with MaxRecord_=3 lose rows 5 and 4. A zero or negative value keeps everything.
        int max = headIn.getInt("MaxRecord_");
        while (max > 0 && dataOut.size() > max)
            dataOut.records().remove(dataOut.size() - 1);
        // Appending leaves the cursor on the last record, so it is moved back to the first before
        // returning.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 本帐套为菜单 code_ 新增一篇文档，返回其 corp_no_ 与序号 it_ */
    @DataValidate(value = "code_", name = "代码")
    @DataValidate(value = "title_", name = "文档标题")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // The public rule is checked before anything is read or written.
        checkPublic(headIn);
        String code = headIn.getString("code_").trim();
        // The new it_ is one more than the largest it_ this corp already has for the code, or 1
        // when it has none. For example, existing 1, 2 and 4 give 5.
        int it = EntityMany.open(handle, DocMenuEntity.class, where -> where.eq("corp_no_", handle.getCorpNo()).eq("code_", code))
                .stream().mapToInt(DocMenuEntity::getIt_).max().orElse(0) + 1;
        // The entity set is opened on the full new key, so the inserted record gets that corp,
        // code and it_, and save fills in the rest.
        EntityMany.open(handle, DocMenuEntity.class, where -> where.eq("corp_no_", handle.getCorpNo()).eq("code_", code).eq("it_", it))
                .insert(item -> save(item, headIn));
        // The returned key is what download and modify need to address the new document later.
        return new DataSet().append().setValue("corp_no_", handle.getCorpNo()).setValue("code_", code).setValue("it_", it).setOk();
    }

    /** 读取帐套 corp_no_ 为菜单 code_ 写的第 it_ 篇文档 */
    @DataValidate(value = "corp_no_", name = "帐套代码")
    @DataValidate(value = "code_", name = "代码")
    @DataValidate(value = "it_", name = "序号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // A missing record raises an error instead of returning an empty set.
        return open(handle, headIn).isEmptyThrow(() -> new WorkingException("文档不存在")).dataSet().setOk();
    }

    /** 修改一篇文档 */
    @DataValidate(value = "corp_no_", name = "帐套代码")
    @DataValidate(value = "code_", name = "代码")
    @DataValidate(value = "it_", name = "序号")
    @DataValidate(value = "title_", name = "文档标题")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // The same public rule as append applies before the record is updated.
        checkPublic(headIn);
        return open(handle, headIn).isEmptyThrow(() -> new WorkingException("文档不存在"))
                .update(item -> save(item, headIn)).dataSet().setOk();
    }

    /** 以列表中改过的各笔（corp_no_、code_、it_ 定位）保存其目录排序 sort_ 与标题 title_ */
    public DataSet batchSave(IHandle handle, DataSet dataIn) throws WorkingException {
        // Each incoming row is located by its own corp_no_, code_ and it_, and a missing one stops
        // the loop with an error.
        for (DataRow row : dataIn) {
            open(handle, row).isEmptyThrow(() -> new WorkingException("文档不存在")).update(item -> {
                // Only the sort order and title are overwritten. Content, status and public flags
                // stay as stored.
                item.setSort_(row.getInt("sort_"));
                item.setTitle_(row.getString("title_"));
            });
        }
        return new DataSet().setOk();
    }

    /**
     * The three key parts are passed as strings in the order corp_no_, code_, it_.
     */
    private static EntityOne<DocMenuEntity> open(IHandle handle, DataRow headIn) {
        return EntityOne.open(handle, DocMenuEntity.class, headIn.getString("corp_no_"), headIn.getString("code_"),
                headIn.getString("it_"));
    }

    /** 不允许公开的文档不可设为公开 */
    private static void checkPublic(DataRow headIn) throws WorkingException {
        // A document may be public only when it is also allowed to be public. public_=true with
        // allow_public_=false is refused.
        if (headIn.getBoolean("public_") && !headIn.getBoolean("allow_public_"))
            throw new WorkingException("不允许公开的文档不能设为公开文档");
    }

    /**
     * Every editable field is overwritten from headIn, so append and modify callers send the full
     * set of values.
     */
    private static void save(DocMenuEntity item, DataRow headIn) {
        item.setTitle_(headIn.getString("title_"));
        item.setContent_(headIn.getString("content_"));
        item.setSort_(headIn.getInt("sort_"));
        // status_ is used as an index into DocMenuStatus.values(), so it must lie between 0 and
        // the number of constants minus one.
        item.setStatus_(DocMenuStatus.values()[headIn.getInt("status_")]);
        item.setAllow_public_(headIn.getBoolean("allow_public_"));
        item.setPublic_(headIn.getBoolean("public_"));
    }
}
