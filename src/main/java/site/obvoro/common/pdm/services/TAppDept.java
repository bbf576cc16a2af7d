/*
 * Service for departments and fleets, both stored in s_dept and told apart by fleet_, with null
 * treated as not a fleet. Codes are hierarchical: a top-level code is D plus seven digits, and
 * each child adds four digits to its parent's code, so the code alone gives both the parent and
 * the top-level ancestor. Reads and updates go through shared private methods that take a fleet
 * flag, so a department call never touches a fleet row and the reverse. Positions are kept as one
 * comma-separated string per department, read into a list, changed, then written back whole.
 * Errors are raised as WorkingException.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 部门资料（s_dept）：部门代码每级 4 位，一级部门 8 位，下级为上级代码加 4 位；fleet_ 为车队
 */
@Component
public class TAppDept implements IService {
    /**
     * Shared query for both lists. up is the direct parent, found by dropping the last four
     * characters when the code is longer than 8, so D000000100020003 maps to D00000010002. p is
     * the top-level department, taken from the first 8 characters, which for a top-level row is
     * the row itself. The three s_userinfo joins supply the creator, updater and assignee names.
     * The two placeholders are the company code and the fleet flag, filled in by download.
     */
    private static final String SELECT = "select d.*,up.Name_ as UpName,p.Name_ as ParentName,a.Name_ as AppName,"
            + "u.Name_ as UpdateName,s.Name_ as Assignee_name from s_dept d"
            + " left join s_dept up on up.CorpNo_=d.CorpNo_ and length(d.Code_)>8 and up.Code_=left(d.Code_,length(d.Code_)-4)"
            + " left join s_dept p on p.CorpNo_=d.CorpNo_ and p.Code_=left(d.Code_,8)"
            + " left join s_userinfo a on a.CorpNo_=d.CorpNo_ and a.Code_=d.AppUser_"
            + " left join s_userinfo u on u.CorpNo_=d.CorpNo_ and u.Code_=d.UpdateUser_"
            + " left join s_userinfo s on s.CorpNo_=d.CorpNo_ and s.Code_=d.Assignee_ where d.CorpNo_=? and ifnull(d.fleet_,0)=?";

    /** 本帐套的部门；条件 Code_、Disable_、Depute_（勾选时只取外发部门）、DeptLevel_（代码长度）、SearchText_，ShowSelf 时只取本人部门及其下级 */
    public DataSet Download(IHandle handle, DataRow headIn) {
        return download(handle, headIn, false);
    }

    /** 本帐套的车队，条件同 Download，另可按经营类型 affiliated_type_ */
    public DataSet downloadFleet(IHandle handle, DataRow headIn) {
        return download(handle, headIn, true);
    }

    /**
     * Adds each optional filter only when its input is present, then orders by code so a parent
     * sorts just before its children.
     */
    private DataSet download(IHandle handle, DataRow headIn, boolean fleet) {
        ParamQuery query = new ParamQuery(SELECT, handle.getCorpNo(), fleet);
        if (headIn.hasValue("Code_"))
            query.add("and d.Code_=?", headIn.getString("Code_"));
        if (headIn.hasValue("Disable_"))
            query.add("and d.Disable_=?", headIn.getBoolean("Disable_"));
        // Depute_ narrows the list only when true; false or absent adds no filter.
        if (headIn.getBoolean("Depute_"))
            query.add("and ifnull(d.Depute_,0)=?", true);
        // The level is given as code length, for example 8 for top-level departments and 12 for
        // the level below.
        if (headIn.hasValue("DeptLevel_"))
            query.add("and length(d.Code_)=?", headIn.getInt("DeptLevel_"));
        if (fleet && headIn.hasValue("affiliated_type_"))
            query.add("and d.affiliated_type_=?", headIn.getInt("affiliated_type_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            query.add("and (d.Code_ like ? or d.Name_ like ?)", text, text);
        }
        // A prefix match on the current user's own department code, which returns that department
        // and every department beneath it.
        if (headIn.getBoolean("ShowSelf"))
            query.add("and d.Code_ like concat((select DeptCode_ from s_userinfo where CorpNo_=? and Code_=?),'%')",
                    handle.getCorpNo(), handle.getUserCode());
        return query.add("order by d.Code_").open().setOk();
    }

    /** 增加部门（PCode_ 有值时为其子部门），名称 Name_ 不可重复；返回其代码 Code_ */
    @DataValidate(value = "Name_", name = "部门名称")
    public DataSet Append(IHandle handle, DataRow headIn) throws WorkingException {
        String name = headIn.getString("Name_");
        // Name uniqueness is checked across departments and fleets together, since searchName does
        // not filter on fleet_.
        if (!searchName(handle, headIn).eof())
            throw new WorkingException(String.format("部门名称 %s 已存在", name));
        String pCode = headIn.getString("PCode_");
        if (!pCode.isEmpty() && new ParamQuery("select Code_ from s_dept where CorpNo_=? and Code_=?", handle.getCorpNo(), pCode)
                .open().eof())
            throw new WorkingException("上级部门不存在！");
        String code = null;
        // Takes the lowest unused sequence number. If D0000001 and D0000003 exist, a new top-level
        // department gets D0000002; a child of D0000001 gets D00000010002 when D00000010001
        // already exists.
        for (int i = 1; code == null; i++) {
            String item = pCode.isEmpty() ? String.format("D%07d", i) : pCode + String.format("%04d", i);
            if (new ParamQuery("select Code_ from s_dept where CorpNo_=? and Code_=?", handle.getCorpNo(), item).open().eof())
                code = item;
        }
        new ParamQuery("insert into s_dept (CorpNo_,Code_,Name_,Remark_,Depute_,fleet_,EfficiencyCoefficient_,affiliated_type_,"
                + "Assignee_,AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,now(),?,now())",
                handle.getCorpNo(), code, name, headIn.getString("Remark_"), headIn.getBoolean("Depute_"),
                headIn.getBoolean("fleet_"), headIn.hasValue("EfficiencyCoefficient_") ? headIn.getDouble("EfficiencyCoefficient_") : 1,
                headIn.hasValue("affiliated_type_") ? headIn.getInt("affiliated_type_") : null, headIn.getString("Assignee_"),
                handle.getUserCode(), handle.getUserCode()).execute();
        DataSet dataOut = new DataSet();
        // Returns one row holding the new code and name.
        dataOut.append().setValue("Code_", code).setValue("Name_", name);
        return dataOut.setOk();
    }

    /** 同 Append（名称已由调用者查过） */
    @DataValidate(value = "Name_", name = "部门名称")
    public DataSet baseAppend(IHandle handle, DataRow headIn) throws WorkingException {
        // Delegates entirely to Append, so the same name check and code generation run.
        return Append(handle, headIn);
    }

    /** 修改部门 Code_ 的资料，名称不可为空 */
    public DataSet Modify(IHandle handle, DataRow headIn) throws WorkingException {
        return modify(handle, headIn, false);
    }

    /** 修改车队 Code_ 的资料 */
    public DataSet modifyFleet(IHandle handle, DataRow headIn) throws WorkingException {
        return modify(handle, headIn, true);
    }

    /**
     * Writes every editable column from the input, so a field left out of headIn is stored as
     * whatever DataRow yields for it. The fleet_ condition limits the update to the matching kind
     * of row.
     */
    private DataSet modify(IHandle handle, DataRow headIn, boolean fleet) throws WorkingException {
        if (headIn.getString("Name_").isEmpty())
            throw new WorkingException("部门名称不能为空！");
        int count = new ParamQuery("update s_dept set Name_=?,Disable_=?,Remark_=?,Depute_=?,EfficiencyCoefficient_=?,contacts_=?,"
                + "phone_num_=?,affiliated_type_=?,Assignee_=?,UpdateUser_=?,UpdateDate_=now() where CorpNo_=? and Code_=? and ifnull(fleet_,0)=?",
                headIn.getString("Name_"), headIn.getBoolean("Disable_"), headIn.getString("Remark_"), headIn.getBoolean("Depute_"),
                headIn.getDouble("EfficiencyCoefficient_"), headIn.getString("contacts_"), headIn.getString("phone_num_"),
                headIn.hasValue("affiliated_type_") ? headIn.getInt("affiliated_type_") : null, headIn.getString("Assignee_"),
                handle.getUserCode(), handle.getCorpNo(), headIn.getString("Code_"), fleet).execute();
        // Zero rows means the code does not exist in this company, or it belongs to the other kind
        // of row (department versus fleet).
        if (count == 0)
            throw new WorkingException("该部门资料不存在！");
        return new DataSet().setOk();
    }

    /** 名称为 Name_ 的部门与车队 */
    public DataSet searchName(IHandle handle, DataRow headIn) {
        // There is no fleet_ condition, so departments and fleets with that name are both
        // returned.
        return new ParamQuery("select Code_,Name_ from s_dept where CorpNo_=? and Name_=?", handle.getCorpNo(),
                headIn.getString("Name_")).open().setOk();
    }

    /** 部门 Code_ 增加职位 Position_ */
    @DataValidate(value = "Position_", name = "部门职位")
    public DataSet appendPosition(IHandle handle, DataRow headIn) throws WorkingException {
        List<String> positions = positions(handle, headIn.getString("Code_"));
        String position = headIn.getString("Position_");
        // Uses an exact string match against the existing positions.
        if (positions.contains(position))
            throw new WorkingException(String.format("部门职位【%s】已存在", position));
        positions.add(position);
        return savePositions(handle, headIn.getString("Code_"), positions);
    }

    /** 部门 Code_ 删除职位 Position_ */
    public DataSet deletePosition(IHandle handle, DataRow headIn) throws WorkingException {
        List<String> positions = positions(handle, headIn.getString("Code_"));
        // List.remove drops only the first equal entry and returns false when there is none.
        if (!positions.remove(headIn.getString("Position_")))
            throw new WorkingException(String.format("部门职位【%s】不存在", headIn.getString("Position_")));
        return savePositions(handle, headIn.getString("Code_"), positions);
    }

    private List<String> positions(IHandle handle, String code) throws WorkingException {
        DataSet ds = new ParamQuery("select Positions_ from s_dept where CorpNo_=? and Code_=?", handle.getCorpNo(), code).open();
        if (ds.eof())
            throw new WorkingException("找不到该部门的信息，请确认是否存在！");
        List<String> result = new ArrayList<>();
        // Blank pieces are dropped, so ",Manager,,Clerk" yields Manager and Clerk.
        for (String item : Arrays.asList(ds.getString("Positions_").split(",")))
            if (!Utils.isEmpty(item))
                result.add(item);
        return result;
    }

    private DataSet savePositions(IHandle handle, String code, List<String> positions) {
        // Joining with commas gives the stored form: [Manager, Clerk] becomes "Manager,Clerk", and
        // an empty list stores an empty string.
        new ParamQuery("update s_dept set Positions_=? where CorpNo_=? and Code_=?", String.join(",", positions), handle.getCorpNo(),
                code).execute();
        return new DataSet().setOk();
    }

    /** 部门 code_ 的科目代码（名称由财务科目表提供，此处为空） */
    public DataSet deptAccDownload(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns the department's own code and name together with its seven account code columns.
        DataSet dataOut = new ParamQuery("select Code_ as code_,Name_ as name_,dr_acc_code_,cr_pension_code_,cr_unemployment_code_,"
                + "cr_medical_code_,cr_birth_code_,cr_injury_code_,cr_housing_code_ from s_dept where CorpNo_=? and Code_=?",
                handle.getCorpNo(), headIn.getString("code_")).open();
        if (dataOut.eof())
            throw new WorkingException("找不到该部门的信息，请确认是否存在！");
        return dataOut.setOk();
    }

    /** 保存部门 code_ 的七个科目代码 */
    public DataSet deptAccModify(IHandle handle, DataRow headIn) throws WorkingException {
        int count = new ParamQuery("update s_dept set dr_acc_code_=?,cr_pension_code_=?,cr_unemployment_code_=?,cr_medical_code_=?,"
                + "cr_birth_code_=?,cr_injury_code_=?,cr_housing_code_=? where CorpNo_=? and Code_=?", headIn.getString("dr_acc_code_"),
                headIn.getString("cr_pension_code_"), headIn.getString("cr_unemployment_code_"), headIn.getString("cr_medical_code_"),
                headIn.getString("cr_birth_code_"), headIn.getString("cr_injury_code_"), headIn.getString("cr_housing_code_"),
                handle.getCorpNo(), headIn.getString("code_")).execute();
        // Zero rows means the department code is not known in this company.
        if (count == 0)
            throw new WorkingException("找不到该部门的信息，请确认是否存在！");
        return new DataSet().setOk();
    }
}
