/*
 * Handles menu permission applications, stored in MenuProcApplyEntity.TABLE with one boolean
 * column per action in RoleMenuBlacklistEntity.fieldsMap. append generates a daily serial number
 * and inserts a pending application. modify accepts changes only while the application is pending:
 * approval or rejection needs account-management rights, and any other edit needs the applicant.
 * After writing, modify returns its result by calling search with the same number.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuProcApplyEntity;
import site.obvoro.admin.menus.entity.MenuProcApplyEntity.ApplyStatusEnum;
import site.obvoro.admin.menus.entity.RoleMenuBlacklistEntity;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 菜单权限申请：用户提交、修改或撤销申请，管理员审核（同意或拒绝）
 */
@Component
public class SvrMenusProcApply implements IService {

    /** 本帐套的申请，可按单号 tb_no_、申请人 app_user_、状态 apply_status_（空或 -1 为全部）与关键字 SearchText_ 查询 */
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // Names fall back to the raw codes when no user or menu matches, through ifnull.
        ParamQuery query = new ParamQuery("select a.*,ifnull(u.Name_,a.app_user_) as app_name_,ifnull(c.Name_,a.check_user_) as check_name_,"
                + "ifnull(m.Name_,a.menu_code_) as menu_name_ from " + MenuProcApplyEntity.TABLE + " a"
                + " left join s_userinfo u on u.CorpNo_=a.corp_no_ and u.Code_=a.app_user_"
                + " left join s_userinfo c on c.CorpNo_=a.corp_no_ and c.Code_=a.check_user_"
                + " left join s_menus m on m.Code_=a.menu_code_ where a.corp_no_=?", handle.getCorpNo());
        if (!Utils.isEmpty(headIn.getString("tb_no_")))
            query.add("and a.tb_no_=?", headIn.getString("tb_no_"));
        if (!Utils.isEmpty(headIn.getString("app_user_")))
            query.add("and a.app_user_=?", headIn.getString("app_user_"));
        String status = headIn.getString("apply_status_");
        // An empty status or "-1" adds no status filter.
        if (!Utils.isEmpty(status) && !"-1".equals(status))
            query.add("and a.apply_status_=?", headIn.getInt("apply_status_"));
        String text = headIn.getString("SearchText_");
        if (!Utils.isEmpty(text))
            query.add("and (a.menu_code_ like ? or m.Name_ like ? or u.Name_ like ? or a.remark_ like ?)",
                    "%" + text + "%", "%" + text + "%", "%" + text + "%", "%" + text + "%");
        DataSet dataOut = query.add("order by a.app_date_ desc,a.tb_no_ desc").open();
        // Asking for a single number that matches nothing is an error. modify depends on this path
        // when it reloads the row it has just written.
        if (!Utils.isEmpty(headIn.getString("tb_no_")) && dataOut.eof())
            throw new WorkingException(String.format("申请单 %s 不存在", headIn.getString("tb_no_")));
        // Each action column is rewritten through getBoolean, so callers receive true or false
        // whatever the database returned.
        for (DataRow row : dataOut)
            for (String field : RoleMenuBlacklistEntity.fieldsMap.keySet())
                row.setValue(field, row.getBoolean(field));
        return dataOut.setOk();
    }

    /** 当前用户申请菜单 menu_code_ 及其各动作，返回新单号 tb_no_ */
    @DataValidate(value = "menu_code_", name = "菜单代码")
    public synchronized DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String menuCode = headIn.getString("menu_code_");
        if (new ParamQuery("select Code_ from s_menus where Code_=?", menuCode).open().eof())
            throw new WorkingException("当前申请的菜单不存在于系统！");
        // Numbers are "MP", then the day as yyyyMMdd, then a 4-digit serial. If the current
        // maximum ends in 0007, the next is 0008. With no number for the day, the serial is 0001.
        String prefix = "MP" + new Datetime().format("yyyyMMdd");
        DataSet last = new ParamQuery("select max(tb_no_) as tb_no_ from " + MenuProcApplyEntity.TABLE + " where tb_no_ like ?",
                prefix + "%").open();
        String lastNo = last.getString("tb_no_");
        // The serial is parsed from the text after the prefix of the highest existing number.
        // synchronized serializes calls on this bean so two of them do not read the same maximum.
        String tbNo = prefix + String.format("%04d", Utils.isEmpty(lastNo) ? 1 : Integer.parseInt(lastNo.substring(prefix.length())) + 1);
        // The column list and the value list are built in the same key order, so each action flag
        // binds to its own column.
        List<String> fields = new ArrayList<>(RoleMenuBlacklistEntity.fieldsMap.keySet());
        List<Object> values = new ArrayList<>(List.of(tbNo, handle.getCorpNo(), handle.getUserCode(), menuCode,
                ApplyStatusEnum.申请中.ordinal(), headIn.getString("remark_")));
        for (String field : fields)
            values.add(headIn.getBoolean(field));
        // app_date_ is filled by now(), so it has no placeholder. One ",?" is added per action
        // column: three actions give ",?,?,?".
        new ParamQuery(String.format("insert into %s (tb_no_,corp_no_,app_user_,app_date_,menu_code_,apply_status_,remark_,%s)"
                + " values (?,?,?,now(),?,?,?%s)", MenuProcApplyEntity.TABLE, String.join(",", fields), ",?".repeat(fields.size())),
                values.toArray()).execute();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /** 修改申请中的单据 tb_no_：其各动作、备注与状态 apply_status_（审核时记下审核人与时间），返回修改后的单据；
     * 同意或拒绝须有帐号管理权限 base.account.manage，其余修改仅限申请人本人 */
    @DataValidate(value = "tb_no_", name = "申请单号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tb_no_");
        DataSet current = new ParamQuery("select apply_status_,app_user_ from " + MenuProcApplyEntity.TABLE
                + " where corp_no_=? and tb_no_=?", handle.getCorpNo(), tbNo).open();
        if (current.eof())
            throw new WorkingException(String.format("申请单 %s 不存在", tbNo));
        if (current.getInt("apply_status_") != ApplyStatusEnum.申请中.ordinal())
            throw new WorkingException("非申请中的单据不能修改");
        // With no apply_status_ in the input, the status stays pending, which makes the call an
        // ordinary edit by the applicant.
        int status = headIn.has("apply_status_") ? headIn.getInt("apply_status_") : ApplyStatusEnum.申请中.ordinal();
        List<String> fields = new ArrayList<>(RoleMenuBlacklistEntity.fieldsMap.keySet());
        List<Object> values = new ArrayList<>(List.of(status, headIn.getString("remark_")));
        for (String field : fields)
            values.add(headIn.getBoolean(field));
        // Only approval or rejection counts as a review. It changes which permission is checked
        // and whether the reviewer and time are recorded.
        boolean checked = status == ApplyStatusEnum.已同意.ordinal() || status == ApplyStatusEnum.已拒绝.ordinal();
        // Reviewers need "base.account.manage". For other edits, the caller must be the applicant.
        if (checked ? !SecurityPolice.check(handle, "base.account.manage") : !handle.getUserCode().equals(current.getString("app_user_")))
            throw new WorkingException(String.format("您没有修改申请单 %s 的权限", tbNo));
        // Reviewer and time are filled only when the application is reviewed. Otherwise the
        // reviewer is cleared to an empty string and the time to null.
        values.add(checked ? handle.getUserCode() : "");
        values.add(tbNo);
        // Joining the columns with "=?," and adding the "=?" that follows yields "a=?,b=?,c=?".
        // The values are bound in the order status, remark, flags, reviewer, number.
        new ParamQuery(String.format("update %s set apply_status_=?,remark_=?,%s=?,check_user_=?,check_date_=%s where tb_no_=?",
                MenuProcApplyEntity.TABLE, String.join("=?,", fields), checked ? "now()" : "null"), values.toArray()).execute();
        // The updated row is read back through search, which also normalizes the flag values and
        // resolves the display names.
        return search(handle, DataRow.of("tb_no_", tbNo));
    }
}
