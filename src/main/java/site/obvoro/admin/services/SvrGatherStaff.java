/*
 * Returns one department's direct sub-departments, then its staff, in one dataset of the current
 * account set. Department rows have type true and staff rows have type false. Staff rows are
 * appended after the department query's rows, so departments always come first.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 选择人员（my/forms/FrmGatherStaff）：部门下的子部门与人员
 */
@Component
public class SvrGatherStaff implements IService {

    /**
     * 本帐套部门 DeptCode_ 的下一级部门（type 为真，Code_、Name_），及其人员（用户帐号 Code_、Name_、部门职位 Position_）；
     * 有 SearchText_ 时人员为此部门及其下属部门中帐号或名称含此文字者
     */
    @DataValidate(value = "DeptCode_", name = "部门")
    public DataSet search(IHandle handle, DataRow headIn) {
        String deptCode = headIn.getString("DeptCode_");
        // Direct children are codes that start with the parent code and are exactly four
        // characters longer. For example, parent 01 selects six-character codes such as 01xx.
        DataSet dataOut = new ParamQuery("select Code_,Name_,true as type from s_dept where CorpNo_=? and Code_ like ?"
                + " and char_length(Code_)=? and Disable_=0 order by Code_", handle.getCorpNo(), deptCode + "%",
                deptCode.length() + 4).open();
        // Grouping by user with max(position_) keeps one row per person even when they hold
        // several active positions in the department. coalesce gives '' when they hold none.
        ParamQuery staff = new ParamQuery("select u.Code_,u.Name_,coalesce(max(p.position_),'') as Position_,false as type"
                + " from s_userinfo u left join s_dept_positions p on p.CorpNo_=u.CorpNo_ and p.user_code_=u.Code_"
                + " and p.dept_code_=u.DeptCode_ and p.status_=1 where u.CorpNo_=? and u.Enabled_=1", handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            staff.add("and u.DeptCode_ like ? and (u.Code_ like ? or u.Name_ like ?)", deptCode + "%", text, text);
        } else
            staff.add("and u.DeptCode_=?", deptCode);
        for (DataRow row : staff.add("group by u.Code_,u.Name_ order by u.Code_").open())
            dataOut.append().current().copyValues(row, "Code_", "Name_", "Position_", "type");
        return dataOut.setOk();
    }
}
