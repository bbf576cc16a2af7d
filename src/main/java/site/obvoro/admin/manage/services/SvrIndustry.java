/*
 * Maintains industries and their defaults through direct SQL: the industry rows, the menus each
 * industry is granted, the system options enabled for it and its default user options. Most writes
 * first check through findIndustry that the industry exists; they return either a fresh read of
 * the row or an empty OK set. Menu and system option edits replace the stored set with the
 * submitted one by deleting rows, then inserting with insert ignore.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.admin.Original;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IUserOption;

/**
 * 系统行业：行业资料、授权菜单、系统参数与用户参数的默认值
 */
@Component
public class SvrIndustry implements IService {

    /** 使用中的行业：Code_、Name_，按代码排列 */
    public DataSet list(IHandle handle, DataRow headIn) {
        // Used_ is compared with the ordinal of UsedEnum.使用中.
        return new ParamQuery(String.format("select Code_,Name_ from %s where Used_=? order by Code_",
                IndustryInfoEntity.TABLE), UsedEnum.使用中.ordinal()).open().setOk();
    }

    /** 行业列表，附帐套、角色与授权菜单的数量 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Three correlated subqueries count accounts, roles and granted menus per industry; the
        // left join keeps industries whose default role is not found, with DefRoleName_ null.
        // where 1=1 lets every optional filter start with and.
        ParamQuery query = new ParamQuery("select i.*,r.Name_ as DefRoleName_,"
                + "(select count(*) from s_ourinfo o where o.IndustryCode_=i.Code_) as corpNum,"
                + "(select count(*) from s_userroles u where u.IndustryCode_=i.Code_) as roleNum,"
                + "(select count(*) from s_menu_industry m where m.IndustryCode_=i.Code_) as totalMenuNum"
                + " from s_industry i left join s_userroles r on r.Code_=i.DefRoleCode_ where 1=1");
        if (headIn.hasValue("Code_"))
            query.add(" and i.Code_=?", headIn.getString("Code_"));
        if (headIn.hasValue("Name_"))
            query.add(" and i.Name_ like ?", "%" + headIn.getString("Name_") + "%");
        if (headIn.hasValue("Used_"))
            query.add(" and i.Used_=?", headIn.getInt("Used_"));
        // The search text is bound twice, matching either code or name anywhere.
        if (headIn.hasValue("SearchText_"))
            query.add(" and (i.Code_ like ? or i.Name_ like ?)", "%" + headIn.getString("SearchText_") + "%",
                    "%" + headIn.getString("SearchText_") + "%");
        DataSet dataOut = query.add(" order by i.It_,i.Code_").open();
        for (DataRow row : dataOut) {
            // OriginalName is set only for an ordinal inside Original; other rows get no name
            // instead of an exception.
            if (row.hasValue("Original_") && row.getInt("Original_") < Original.values().length)
                row.setValue("OriginalName", Original.values()[row.getInt("Original_")].name());
        }
        dataOut.first();
        return dataOut.setOk();
    }

    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        // Checks run in order, empty code, empty name, then existing code, and the first failing
        // one is reported.
        DataValidateException.stopRun("行业代码不允许为空", Utils.isEmpty(code));
        DataValidateException.stopRun("行业名称不允许为空", !headIn.hasValue("Name_"));
        DataValidateException.stopRun("行业代码已存在：" + code, !findIndustry(code).eof());
        Datetime now = new Datetime();
        // A new industry always starts in use, with a missing Original_ stored as null and creator
        // and updater the same user and time.
        new ParamQuery("insert into s_industry (Code_,Name_,It_,ManageAccount_,ADUrl_,Original_,Used_,AppUser_,AppDate_,"
                + "UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,?)", code, headIn.getString("Name_"),
                headIn.getInt("It_"), headIn.getString("ManageAccount_"), headIn.getString("ADUrl_"),
                headIn.hasValue("Original_") ? headIn.getInt("Original_") : null, UsedEnum.使用中.ordinal(),
                handle.getUserCode(), now, handle.getUserCode(), now).execute();
        // Returns the row just inserted.
        return findIndustry(code).setOk();
    }

    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = findIndustry(headIn.getString("Code_"));
        DataValidateException.stopRun("行业不存在：" + headIn.getString("Code_"), dataOut.eof());
        return dataOut.setOk();
    }

    /** 修改行业资料；ADUrl_ 为 delete 时删除广告图片 */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("行业不存在：" + code, findIndustry(code).eof());
        Datetime now = new Datetime();
        // ADUrl_ equal to delete clears only the picture and returns at once; no other field
        // changes.
        if ("delete".equals(headIn.getString("ADUrl_"))) {
            new ParamQuery("update s_industry set ADUrl_=null,UpdateUser_=?,UpdateDate_=? where Code_=?",
                    handle.getUserCode(), now, code).execute();
            return findIndustry(code).setOk();
        }
        // A full update needs a name; It_, ManageAccount_, Used_ and DefRoleCode_ are written on
        // every full update, whether or not they were sent.
        DataValidateException.stopRun("行业名称不允许为空", !headIn.hasValue("Name_"));
        ParamQuery query = new ParamQuery("update s_industry set Name_=?,It_=?,ManageAccount_=?,Used_=?,DefRoleCode_=?,"
                + "UpdateUser_=?,UpdateDate_=?", headIn.getString("Name_"), headIn.getInt("It_"),
                headIn.getString("ManageAccount_"), headIn.getInt("Used_"), headIn.getString("DefRoleCode_"),
                handle.getUserCode(), now);
        // Original_ and ADUrl_ change only when sent, so leaving them out keeps the stored values.
        if (headIn.hasValue("Original_"))
            query.add(",Original_=?", headIn.getInt("Original_"));
        if (headIn.hasValue("ADUrl_"))
            query.add(",ADUrl_=?", headIn.getString("ADUrl_"));
        // The key clause goes last, after the optional columns.
        query.add(" where Code_=?", code).execute();
        return findIndustry(code).setOk();
    }

    public DataSet modifyIt(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("行业不存在：" + code, findIndustry(code).eof());
        // Changes only the sort position and leaves the update audit fields as they were.
        new ParamQuery("update s_industry set It_=? where Code_=?", headIn.getInt("It_"), code).execute();
        return new DataSet().setOk();
    }

    /** 删除行业；仍有帐套使用时不允许删除 */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("行业不存在：" + code, findIndustry(code).eof());
        // Deletion is refused while any account row still refers to the industry.
        DataValidateException.stopRun("该行业仍有帐套使用，不允许删除",
                !new ParamQuery("select CorpNo_ from s_ourinfo where IndustryCode_=?", code).open().eof());
        // Menu grants are removed before the industry row itself.
        new ParamQuery("delete from s_menu_industry where IndustryCode_=?", code).execute();
        new ParamQuery("delete from s_industry where Code_=?", code).execute();
        return new DataSet().setOk();
    }

    /** 全部菜单，owned_menu_ 标示行业已授权者，表头 owned_num_ 为授权数 */
    public DataSet searchMenu(IHandle handle, DataRow headIn) {
        // The left join limited to this industry sets owned_menu_ true for a menu only when a
        // grant row exists.
        DataSet dataOut = new ParamQuery("select s.Code_,s.Name_,s.Module_,s.Group_,s.It_,s.OrderType_,s.Hide_,s.Remark_,"
                + "m.UID_ is not null as owned_menu_ from s_menus s left join s_menu_industry m"
                + " on m.MenuCode_=s.Code_ and m.IndustryCode_=? order by s.Module_,s.Group_,s.It_,s.Code_",
                headIn.getString("IndustryCode_")).open();
        // The query lists every menu, so counting true flags gives the industry's number of
        // granted menus.
        dataOut.head().setValue("owned_num_", dataOut.records().stream().filter(row -> row.getBoolean("owned_menu_")).count());
        dataOut.first();
        return dataOut.setOk();
    }

    /** 以所选菜单取代行业在模组 Module_（MODULEALL 为全部模组）中的授权菜单 */
    public DataSet setMenus(IHandle handle, DataSet dataIn) throws DataValidateException {
        String industryCode = dataIn.head().getString("IndustryCode_");
        String module = dataIn.head().getString("Module_");
        DataValidateException.stopRun("行业不存在：" + industryCode, findIndustry(industryCode).eof());
        // MODULEALL or an empty module clears every grant of the industry; any other module clears
        // only grants for menus of that module.
        if ("MODULEALL".equals(module) || Utils.isEmpty(module))
            new ParamQuery("delete from s_menu_industry where IndustryCode_=?", industryCode).execute();
        else
            new ParamQuery("delete from s_menu_industry where IndustryCode_=? and MenuCode_ in"
                    + " (select Code_ from s_menus where Module_=?)", industryCode, module).execute();
        // Each body row grants one MenuCode_; with insert ignore, a row that the table's keys
        // reject is skipped instead of failing the call.
        for (DataRow row : dataIn)
            new ParamQuery("insert ignore into s_menu_industry (IndustryCode_,MenuCode_) values (?,?)", industryCode,
                    row.getString("MenuCode_")).execute();
        return new DataSet().setOk();
    }

    /** 系统参数的分组 */
    public DataSet searchGroup(IHandle handle, DataRow headIn) {
        return new ParamQuery("select distinct group_ from s_system_option order by group_").open().setOk();
    }

    /** 全部系统参数，checkbox 标示行业已设置者及其值 */
    public DataSet searchIndustrySystemOption(IHandle handle, DataRow headIn) {
        // checkbox is 1 when the industry has the option and null otherwise; Value_ and Visible_
        // come from the industry row and are null when it has none.
        ParamQuery query = new ParamQuery("select s.group_,s.code_,s.name_,i.value_ as Value_,i.visible_ as Visible_,"
                + "case when i.UID_ is null then null else 1 end as checkbox from s_system_option s"
                + " left join s_option_industry i on i.code_=s.code_ and i.industry_code_=? where 1=1",
                headIn.getString("IndustryCode_"));
        if (headIn.hasValue("group_"))
            query.add(" and s.group_=?", headIn.getString("group_"));
        // The search text is bound twice, matching code or name.
        if (headIn.hasValue("SearchText_"))
            query.add(" and (s.code_ like ? or s.name_ like ?)", "%" + headIn.getString("SearchText_") + "%",
                    "%" + headIn.getString("SearchText_") + "%");
        return query.add(" order by s.group_,s.index_,s.code_").open().setOk();
    }

    /** 行业的系统参数设为所勾选的 option_code_（以逗号分隔） */
    public DataSet modifySystemOption(IHandle handle, DataRow headIn) throws DataValidateException {
        String industryCode = headIn.getString("IndustryCode_");
        DataValidateException.stopRun("行业不存在：" + industryCode, findIndustry(industryCode).eof());
        // Without option_code_ the list is empty, so every option of the industry is removed.
        // Parts are not trimmed: "a, b" gives " b" with a leading space.
        List<String> codes = headIn.hasValue("option_code_") ? Arrays.asList(headIn.getString("option_code_").split(","))
                : List.of();
        // Stored options missing from the list are deleted first.
        for (DataRow row : new ParamQuery("select code_ from s_option_industry where industry_code_=?", industryCode).open()) {
            if (!codes.contains(row.getString("code_")))
                new ParamQuery("delete from s_option_industry where industry_code_=? and code_=?", industryCode,
                        row.getString("code_")).execute();
        }
        // Each listed code is then inserted with insert ignore, so an option the table rejects as
        // a duplicate is skipped and keeps its stored value.
        for (String code : codes)
            new ParamQuery("insert ignore into s_option_industry (code_,industry_code_) values (?,?)", code, industryCode)
                    .execute();
        return new DataSet().setOk();
    }

    public DataSet downloadIndustrySystemOption(IHandle handle, DataRow headIn) throws DataValidateException {
        // The inner join returns a row only when the option is both in the catalogue and set for
        // this industry.
        DataSet dataOut = new ParamQuery("select s.code_ as Code_,s.name_ as Name_,i.value_ as Value_,i.visible_ as Visible_"
                + " from s_option_industry i join s_system_option s on s.code_=i.code_"
                + " where i.industry_code_=? and i.code_=?", headIn.getString("industry_code_"),
                headIn.getString("option_code_")).open();
        DataValidateException.stopRun("参数不存在于当前行业中，无法修改！", dataOut.eof());
        return dataOut.setOk();
    }

    public DataSet modifyIndustrySystemOption(IHandle handle, DataRow headIn) throws DataValidateException {
        // Visible_ is true unless exactly the text false is sent; an affected count of 0 is
        // reported as the option not being set for the industry.
        int count = new ParamQuery("update s_option_industry set value_=?,visible_=? where industry_code_=? and code_=?",
                headIn.getString("Value_"), !"false".equals(headIn.getString("Visible_")),
                headIn.getString("industry_code_"), headIn.getString("option_code_")).execute();
        DataValidateException.stopRun("参数不存在于当前行业中，无法修改！", count == 0);
        return new DataSet().setOk();
    }

    /** 用户参数及其在行业中的默认值；给 Code_ 时只取该参数 */
    public DataSet searchIndustryUserOption(IHandle handle, DataRow headIn) {
        String industryCode = headIn.getString("IndustryCode_");
        // Saved defaults are read once and looked up per option with locate.
        DataSet saved = new ParamQuery("select Code_,Value_,Visible_,It_ from s_industry_user_option where IndustryCode_=?",
                industryCode).open();
        DataSet dataOut = new DataSet();
        // The options are the IUserOption beans in the application context, filtered to one key
        // when Code_ is given.
        Application.getContext().getBeansOfType(IUserOption.class).values().stream()
                .filter(option -> !headIn.hasValue("Code_") || option.getKey().equals(headIn.getString("Code_")))
                .forEach(option -> {
                    dataOut.append().setValue("Code_", option.getKey()).setValue("Name_", option.getTitle());
                    // A saved row overrides the bean; otherwise Value_ is the bean's default,
                    // visible, at position 0.
                    if (saved.locate("Code_", option.getKey()))
                        dataOut.setValue("Value_", saved.getString("Value_")).setValue("Visible_", saved.getBoolean("Visible_"))
                                .setValue("It_", saved.getInt("It_"));
                    else
                        dataOut.setValue("Value_", option.getDefault()).setValue("Visible_", true).setValue("It_", 0);
                    // ValueName repeats Value_ as the text to display.
                    dataOut.setValue("ValueName", dataOut.getString("Value_"));
                });
        // Sorted by It_ then Code_, so unsaved options at position 0 come before saved ones with
        // higher positions.
        dataOut.setSort("It_", "Code_");
        dataOut.first();
        return dataOut.setOk();
    }

    /** 保存行业用户参数的默认值（每行 Code_、Value_，可带 Visible_、It_） */
    public DataSet modifyIndustryUserOption(IHandle handle, DataSet dataIn) throws DataValidateException {
        String industryCode = dataIn.head().getString("IndustryCode_");
        DataValidateException.stopRun("行业不存在：" + industryCode, findIndustry(industryCode).eof());
        for (DataRow row : dataIn) {
            // On an existing key the upsert changes only Value_; Visible_ and It_ are written by
            // it only on first insert, hence the separate updates below.
            new ParamQuery("insert into s_industry_user_option (IndustryCode_,Code_,Value_,Visible_,It_) values (?,?,?,?,?)"
                    + " on duplicate key update Value_=values(Value_)", industryCode, row.getString("Code_"),
                    row.getString("Value_"), !"false".equals(row.getString("Visible_")), row.getInt("It_")).execute();
            // Visibility is changed only when sent, so an existing value stays otherwise.
            if (row.hasValue("Visible_"))
                new ParamQuery("update s_industry_user_option set Visible_=? where IndustryCode_=? and Code_=?",
                        !"false".equals(row.getString("Visible_")), industryCode, row.getString("Code_"))
                        .execute();
            // Position is likewise changed only when sent.
            if (row.hasValue("It_"))
                new ParamQuery("update s_industry_user_option set It_=? where IndustryCode_=? and Code_=?",
                        row.getInt("It_"), industryCode, row.getString("Code_")).execute();
        }
        return new DataSet().setOk();
    }

    private DataSet findIndustry(String code) {
        // Shared existence check and reader; an empty result means the code is unknown.
        return new ParamQuery("select * from s_industry where Code_=?", code).open();
    }
}
