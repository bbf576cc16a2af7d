/*
 * Service for the departments a user account is attached to, stored as one row per department in
 * s_user_dept_link. downloadPermission lists every enabled department of the company with a flag
 * for the given user. downloadDeptPermission lists only the attached ones, and saveSelect replaces
 * the whole set.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 帐号的挂靠部门（表 s_user_dept_link）
 */
@Component
public class SvrUserDeptSet implements IService {

    /** 本帐套的各部门 LinkDeptCode_、DeptName_、Remark_，Status_ 为帐号 UserCode_ 是否挂靠于此 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) {
        // The left join keeps departments that have no link; Status_ is true exactly when a link
        // row exists.
        DataSet dataOut = new ParamQuery("select d.Code_ as LinkDeptCode_,d.Name_ as DeptName_,ifnull(d.Remark_,'') as Remark_,"
                + "l.UID_ is not null as Status_ from s_dept d left join s_user_dept_link l on l.CorpNo_=d.CorpNo_"
                + " and l.LinkDeptCode_=d.Code_ and l.UserCode_=? where d.CorpNo_=? and d.Disable_=0 order by d.Code_",
                headIn.getString("UserCode_"), handle.getCorpNo()).open();
        // The SQL comparison yields a number, so it is converted to a boolean for the caller.
        for (DataRow row : dataOut)
            row.setValue("Status_", row.getBoolean("Status_"));
        return dataOut.setOk();
    }

    /** 帐号 UserCode_ 挂靠的各部门 LinkDeptCode_ */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet downloadDeptPermission(IHandle handle, DataRow headIn) {
        return new ParamQuery("select LinkDeptCode_ from s_user_dept_link where CorpNo_=? and UserCode_=? order by LinkDeptCode_",
                handle.getCorpNo(), headIn.getString("UserCode_")).open().setOk();
    }

    /** 帐号（表头 UserCode_）改为挂靠各笔 LinkDeptCode_ 的部门 */
    public DataSet saveSelect(IHandle handle, DataSet dataIn) throws WorkingException {
        String userCode = dataIn.head().getString("UserCode_");
        if (userCode.isEmpty())
            throw new WorkingException("用户帐号不允许为空");
        // Delete-then-insert replaces the set; an input with no rows leaves the user attached to
        // no department.
        new ParamQuery("delete from s_user_dept_link where CorpNo_=? and UserCode_=?", handle.getCorpNo(), userCode).execute();
        for (DataRow row : dataIn)
            new ParamQuery("insert into s_user_dept_link (CorpNo_,UserCode_,LinkDeptCode_) values (?,?,?)", handle.getCorpNo(), userCode,
                    row.getString("LinkDeptCode_")).execute();
        return new DataSet().setOk();
    }
}
