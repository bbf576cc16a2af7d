/*
 * Keeps the roster of support staff in s_cusservice and lets a book grant or withdraw their
 * access. Staff rows are matched on Code_ together with MachineCode_ both for deletion and for
 * starting support. StartCusService upserts one per-book account in s_userinfo, named by
 * supportAccount, copies the calling user's role onto it and logs the change.
 * SearchCurrentCusService and StopCusService look up that same account, so all three depend on
 * supportAccount producing the same code.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 客服人员：帐套的所属客服
 */
@Component
public class SvrCustomerService implements IService {
    /**
     * Every query in this class formats this table name into its SQL text.
     */
    public static final String TABLE = "s_cusservice";

    /** 客服列表：Code_、Name_、Email_（QQ）、Tel_、MachineCode_；可选条件 SearchText（代码、名称、QQ、电话） */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(String.format("select Code_,Name_,Email_,Tel_,MachineCode_ from %s", TABLE));
        if (headIn.hasValue("SearchText")) {
            String text = "%" + headIn.getString("SearchText").trim() + "%";
            // The where clause is added only when search text is given; without it every staff row
            // is listed.
            query.add("where Code_ like ? or Name_ like ? or Email_ like ? or Tel_ like ?", text, text, text, text);
        }
        return query.add("order by Code_").open().setOk();
    }

    /** 客服 Code_ 的资料，在表头 */
    @DataValidate(value = "Code_", name = "客服代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery(String.format("select Code_,Name_,Email_,Tel_,MachineCode_ from %s where Code_=?",
                TABLE), headIn.getString("Code_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("客服 %s 不存在", headIn.getString("Code_")));
        // The found row is copied into the head, which is where callers read the result.
        dataOut.head().copyValues(dataOut.current());
        return dataOut.setOk();
    }

    /** 新增或修改客服 Code_ 的名称、QQ、电话与机器码 */
    @DataValidate(value = "Code_", name = "客服代码")
    @DataValidate(value = "Name_", name = "客服名称")
    @DataValidate(value = "MachineCode_", name = "机器码")
    public DataSet modify(IHandle handle, DataRow headIn) {
        // on duplicate key update turns this into an upsert. When the insert hits an existing key,
        // it updates name, QQ, phone and machine code, while AppUser_ and AppDate_ keep their
        // first values.
        new ParamQuery(String.format("insert into %s (Code_,Name_,Email_,Tel_,MachineCode_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?) on duplicate key update Name_=values(Name_),Email_=values(Email_),"
                + "Tel_=values(Tel_),MachineCode_=values(MachineCode_)", TABLE), headIn.getString("Code_").trim(),
                headIn.getString("Name_").trim(), headIn.getString("Email_").trim(), headIn.getString("Tel_").trim(),
                headIn.getString("MachineCode_").trim(), handle.getUserCode(), new Datetime()).execute();
        return new DataSet().setOk();
    }

    /** 删除代码为 Code_、机器码为 MachineCode_ 的客服 */
    @DataValidate(value = "Code_", name = "客服代码")
    @DataValidate(value = "MachineCode_", name = "机器码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Code and machine code must both match, so a wrong machine code deletes nothing and is
        // reported the same way as a missing staff member.
        int count = new ParamQuery(String.format("delete from %s where Code_=? and MachineCode_=?", TABLE),
                headIn.getString("Code_"), headIn.getString("MachineCode_")).execute();
        if (count == 0)
            throw new WorkingException(String.format("客服 %s 不存在或机器码不符", headIn.getString("Code_")));
        return new DataSet().setOk();
    }

    /** 本帐套的客服支援帐号：帐套代码加 SS */
    private static String supportAccount(IHandle handle) {
        // For book 123456 the account code is 123456SS, so each book has a single such code.
        return handle.getCorpNo() + "SS";
    }

    /**
     * 为本帐套启用客服 Code_（机器码 MachineCode_）的支援：建立或重新启用帐号“帐套+SS”，密码为 Password_，
     * 角色同启用人，并记下操作日志
     */
    @DataValidate(value = "Code_", name = "客服代码")
    @DataValidate(value = "MachineCode_", name = "机器码")
    @DataValidate(value = "Password_", name = "临时密码")
    public DataSet StartCusService(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet staff = new ParamQuery(String.format("select Code_,Name_,Email_,Tel_ from %s where Code_=? and MachineCode_=?",
                TABLE), headIn.getString("Code_"), headIn.getString("MachineCode_")).open();
        if (staff.eof())
            throw new WorkingException(String.format("客服 %s 不存在或机器码不符", headIn.getString("Code_")));
        String account = supportAccount(handle);
        // insert ... select copies RoleCode_ from the caller's own s_userinfo row, so the account
        // gets the caller's role; if no such row is found, nothing is written. The password is
        // stored as its MD5 hash, and an existing account is updated and re-enabled.
        new ParamQuery("insert into s_userinfo (CorpNo_,Code_,Name_,Password_,RoleCode_,Enabled_,QQ_,Mobile_)")
                .add("select ?,?,?,?,RoleCode_,1,?,? from s_userinfo where Code_=?", handle.getCorpNo(), account,
                        staff.getString("Name_"), MD5.get(headIn.getString("Password_")), staff.getString("Email_"),
                        staff.getString("Tel_"), handle.getUserCode())
                .add("on duplicate key update Name_=values(Name_),Password_=values(Password_),RoleCode_=values(RoleCode_),")
                .add("Enabled_=1,QQ_=values(QQ_),Mobile_=values(Mobile_)").execute();
        // The entry is logged under the one-year history level, and only after the account has
        // been written.
        HistoryLevel.Year1.append(handle, String.format("启用客服支援：客服 %s（%s），帐号 %s", staff.getString("Name_"),
                staff.getString("Code_"), account));
        return new DataSet().setOk();
    }

    /** 本帐套的客服支援帐号：Code_、Name_、QQ_、Mobile_、Enabled_ */
    public DataSet SearchCurrentCusService(IHandle handle, DataRow headIn) throws WorkingException {
        // The account is returned whether it is enabled or not; Enabled_ tells the caller its
        // state.
        DataSet dataOut = new ParamQuery("select Code_,Name_,QQ_,Mobile_,Enabled_ from s_userinfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), supportAccount(handle)).open();
        if (dataOut.eof())
            throw new WorkingException("本帐套尚未启用客服支援");
        return dataOut.setOk();
    }

    /** 停用本帐套的客服支援帐号，并记下操作日志 */
    public DataSet StopCusService(IHandle handle, DataRow headIn) throws WorkingException {
        String account = supportAccount(handle);
        // Only an enabled account matches, so a second stop in a row fails.
        if (new ParamQuery("update s_userinfo set Enabled_=0 where CorpNo_=? and Code_=? and Enabled_=1",
                handle.getCorpNo(), account).execute() == 0)
            throw new WorkingException("本帐套没有启用中的客服支援");
        HistoryLevel.Year1.append(handle, String.format("关闭客服支援，帐号 %s", account));
        return new DataSet().setOk();
    }
}
