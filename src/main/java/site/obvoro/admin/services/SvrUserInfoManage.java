/*
 * Platform-side services that list, read and edit the user accounts of any account set, working
 * directly on the USER_INFO table through parameterised queries. userList builds its filter by
 * appending optional clauses to one ParamQuery. download returns a single account in the head.
 * modify writes only the fields present in the request. Each method relies on its DataValidate
 * annotation to require the key field before the body runs.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 平台管理各帐套的用户帐号
 */
@Component
public class SvrUserInfoManage implements IService {

    /**
     * 帐套 CorpNo_ 的帐号：DeptCode_、Code_、Name_、SuperUser_、ReferRoleName_、DiyRole_、LoginMobile_、SecretMobile_、
     * AccountType_；可选条件 SearchText_（帐号、姓名、手机）、Enabled_
     */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet userList(IHandle handle, DataRow headIn) {
        // The left join keeps users whose RoleCode_ matches no role, and for them ReferRoleName_
        // comes back null; the account set code is bound as a parameter, not formatted into the
        // SQL.
        ParamQuery query = new ParamQuery(String.format("select u.DeptCode_,u.Code_,u.Name_,u.SuperUser_,"
                + "r.Name_ as ReferRoleName_,u.DiyRole_,u.Mobile_ as LoginMobile_,u.SecretMobile_,u.AccountType_,"
                + "u.Enabled_ from %s u left join %s r on r.Code_=u.RoleCode_ where u.CorpNo_=?", SystemTable.USER_INFO,
                SystemTable.USER_ROLES), headIn.getString("CorpNo_"));
        if (headIn.hasValue("SearchText_")) {
            // The text is trimmed and wrapped in % so it matches anywhere in account code, name or
            // login mobile; for example " 138 " becomes "%138%", and the same value is bound to
            // all three placeholders.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (u.Code_ like ? or u.Name_ like ? or u.Mobile_ like ?)", text, text, text);
        }
        // Enabled_ filters as 1 or 0 only when supplied; without it both enabled and disabled
        // accounts are listed.
        if (headIn.hasValue("Enabled_"))
            query.add("and u.Enabled_=?", headIn.getBoolean("Enabled_") ? 1 : 0);
        return query.add("order by u.Code_").open().setOk();
    }

    /** 帐号 UserCode_ 的 Name_、LoginMobile_、SecretMobile_、SuperUser_、Enabled_、VerifyTimes_，在表头 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The lookup is by account code alone, without an account set condition.
        DataSet user = new ParamQuery(String.format("select CorpNo_,Code_,Name_,Mobile_ as LoginMobile_,SecretMobile_,"
                + "SuperUser_,Enabled_,VerifyTimes_ from %s where Code_=?", SystemTable.USER_INFO),
                headIn.getString("UserCode_")).open();
        if (user.eof())
            throw new WorkingException(String.format("用户帐号 %s 不存在", headIn.getString("UserCode_")));
        DataSet dataOut = new DataSet();
        // The single found row is copied into the head, so callers read the account from the head
        // rather than from the body.
        dataOut.head().copyValues(user.current());
        return dataOut.setOk();
    }

    /**
     * 修改帐号 UserCode_ 的用户名 UserName_、登录手机 LoginMobile_、密保手机 SecretMobile_、超级用户 SuperUser_ 与启用否
     * Enabled_（未传的不变）；登录手机一并改其主帐号下的各帐号
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.getString("UserCode_");
        // Only ID_ is fetched, to prove the account exists and later to target the login mobile
        // update.
        DataSet user = new ParamQuery(String.format("select ID_ from %s where Code_=?", SystemTable.USER_INFO), userCode)
                .open();
        if (user.eof())
            throw new WorkingException(String.format("用户帐号 %s 不存在", userCode));
        // has() rather than hasValue() is used, so a UserName_ sent blank is rejected while an
        // absent UserName_ leaves the name unchanged.
        if (headIn.has("UserName_") && headIn.getString("UserName_").trim().isEmpty())
            throw new WorkingException("用户名不允许为空");
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Pairs of request field and column for the text fields, whose values are trimmed before
        // saving.
        String[][] fields = { { "UserName_", "Name_" }, { "SecretMobile_", "SecretMobile_" } };
        for (String[] field : fields) {
            if (headIn.has(field[0])) {
                sets.add(field[1] + "=?");
                values.add(headIn.getString(field[0]).trim());
            }
        }
        // The boolean fields are stored as 1 or 0.
        for (String field : new String[] { "SuperUser_", "Enabled_" }) {
            if (headIn.has(field)) {
                sets.add(field + "=?");
                values.add(headIn.getBoolean(field) ? 1 : 0);
            }
        }
        // The UPDATE is issued only when at least one field was sent, and values stay in the same
        // order as sets with userCode added last for the where clause; for example UserName_ and
        // Enabled_ give "Name_=?,Enabled_=?" with name, 1, userCode.
        if (!sets.isEmpty()) {
            values.add(userCode);
            new ParamQuery(String.format("update %s set %s where Code_=?", SystemTable.USER_INFO, String.join(",", sets)),
                    values.toArray()).execute();
        }
        // The login mobile is written by its own statement, keyed by the ID_ found at the start.
        if (headIn.has("LoginMobile_"))
            new ParamQuery(String.format("update %s set Mobile_=? where ID_=?", SystemTable.USER_INFO),
                    headIn.getString("LoginMobile_").trim(), user.getString("ID_")).execute();
        return new DataSet().setOk();
    }
}
