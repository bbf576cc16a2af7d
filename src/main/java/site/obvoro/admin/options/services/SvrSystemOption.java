/*
 * Registers system options in s_system_option, each tied to an IBookOption bean through its key,
 * and maintains which industries each option applies to in s_option_industry. Category and status
 * arrive as integers and become enum constants by ordinal. Every method but search first confirms
 * that the option row exists, or for append that it does not.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.options.entity.SystemOptionEntity;
import site.obvoro.admin.options.entity.SystemOptionEntity.OptionCategory;
import site.obvoro.admin.options.entity.SystemOptionEntity.OptionStatus;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBookOption;

/**
 * 系统参数（s_system_option）的登记，及其所属行业（s_option_industry）
 */
@Component
public class SvrSystemOption implements IService {

    /** 系统参数列表，按分组与排序；可按 code_（代码或名称）、status_ 查询 */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select no_,code_,name_,group_,index_,category_,status_,remark_ from s_system_option"
                + " where 1=1");
        // code_ here is a search text matched, trimmed and wildcarded, against both code and name.
        if (headIn.hasValue("code_")) {
            String text = "%" + headIn.getString("code_").trim() + "%";
            query.add("and (code_ like ? or name_ like ?)", text, text);
        }
        if (headIn.hasValue("status_"))
            query.add("and status_=?", headIn.getInt("status_"));
        return query.add("order by group_,index_,code_").open().setOk();
    }

    /** 登记系统参数：code_ 须为帐套参数类的类名，名称取其 getTitle */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("code_").trim();
        // Searches the IBookOption beans for one whose getKey equals the trimmed code. With no
        // match, the whole append is refused.
        IBookOption option = Application.getContext().getBeansOfType(IBookOption.class).values().stream()
                .filter(item -> item.getKey().equals(code)).findFirst()
                .orElseThrow(() -> new DataValidateException("找不到对应的Java类：" + code));
        EntityOne<SystemOptionEntity> one = EntityOne.open(handle, SystemOptionEntity.class, code);
        // Rejects a code already registered, so the insert below runs only for a new row.
        DataValidateException.stopRun("系统参数已存在：" + code, one.isPresent());
        one.orElseInsert(item -> {
            item.setNo_(headIn.getString("no_"));
            // The stored name comes from the option class's getTitle, not from the request.
            item.setName_(option.getTitle());
            item.setGroup_(headIn.getString("group_"));
            item.setIndex_(headIn.getInt("index_"));
            // Ordinal lookup: 0 gives 系统通用, 1 gives 行业专用. Any other value throws
            // ArrayIndexOutOfBoundsException.
            item.setCategory_(OptionCategory.values()[headIn.getInt("category_")]);
            // New options always start as 启用; status can only change through modify.
            item.setStatus_(OptionStatus.启用);
            item.setRemark_(headIn.getString("remark_"));
        });
        return new DataSet().setOk();
    }

    /** 系统参数 code_ */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityOne<SystemOptionEntity> one = EntityOne.open(handle, SystemOptionEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataValidateException("系统参数不存在：" + headIn.getString("code_")));
        // Returns the entity's dataset, so all stored columns come back.
        return one.dataSet().setOk();
    }

    /** 修改系统参数 code_ 的分组、排序、类别、状态与备注 */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityOne.open(handle, SystemOptionEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataValidateException("系统参数不存在：" + headIn.getString("code_")))
                .update(item -> {
                    item.setGroup_(headIn.getString("group_"));
                    item.setIndex_(headIn.getInt("index_"));
                    item.setCategory_(OptionCategory.values()[headIn.getInt("category_")]);
                    // Ordinal lookup: 0 gives 启用, 1 gives 停用. Out-of-range values throw, as with
                    // category.
                    item.setStatus_(OptionStatus.values()[headIn.getInt("status_")]);
                    item.setRemark_(headIn.getString("remark_"));
                });
        return new DataSet().setOk();
    }

    /** 系统参数 code_ 的代码与名称（head），及各行业 Code_、Name_ 与是否已属此参数 Checked_ */
    public DataSet searchOptionIndustry(IHandle handle, DataRow headIn) throws DataValidateException {
        SystemOptionEntity option = EntityOne.open(handle, SystemOptionEntity.class, headIn.getString("code_"))
                .orElseThrow(() -> new DataValidateException("系统参数不存在：" + headIn.getString("code_")));
        // Lists every industry in s_industry. Checked_ is 1 when a link row with this option code
        // exists and 0 otherwise.
        DataSet dataOut = new ParamQuery("select i.Code_,i.Name_,exists(select 1 from s_option_industry o where o.code_=?"
                + " and o.industry_code_=i.Code_) as Checked_ from s_industry i order by i.Code_", headIn.getString("code_"))
                .open();
        dataOut.head().setValue("code_", headIn.getString("code_")).setValue("name_", option.getName_());
        return dataOut.setOk();
    }

    /** 以所列 industry_code_ 重设系统参数 head.code_ 所属的行业 */
    public DataSet modifyOptionIndustry(IHandle handle, DataSet dataIn) throws DataValidateException {
        String code = dataIn.head().getString("code_");
        // Verified first, so an unknown code fails before any link row is deleted.
        EntityOne.open(handle, SystemOptionEntity.class, code)
                .isEmptyThrow(() -> new DataValidateException("系统参数不存在：" + code));
        // Replaces rather than merges: all links are removed, then one row is inserted per record.
        // An empty record list leaves the option with no industries.
        new ParamQuery("delete from s_option_industry where code_=?", code).execute();
        for (DataRow row : dataIn)
            new ParamQuery("insert into s_option_industry (code_,industry_code_) values (?,?)", code,
                    row.getString("industry_code_")).execute();
        return new DataSet().setOk();
    }
}
