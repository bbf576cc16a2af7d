/*
 * Manages the account records in s_userinfo: editing, reading, listing, creating and deleting
 * accounts, plus single-field changes such as password reset, unlock, resignation and proxy lists.
 * Reads that return full account rows share the USER_FIELDS join, which adds department name, role
 * name and reference role. They narrow it by appending "and" clauses through ParamQuery.
 * Single-field writes all pass through updateUser, which adds the corp and account code as the
 * last parameters and raises "account not found" when no row is affected. corpNo chooses the corp
 * for those writes and for Delete: callers from PLATFORM_CORP reach the account's own corp, and
 * every other caller only its own.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.CurrentUserEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity.RoleTypeEnum;

/**
 * 用户资料
 */
@Component
public class TAppUserInfo implements IService {
    /** 平台帐套 */
    public static final String PLATFORM_CORP = "000000";

    /**
     * 修改本帐套用户 Code_ 的资料：昵称 Name_、QQ号码 QQ_、ERP帐号 ERPAccount_、启用 Enabled_、部门 DeptCode_、
     * 备注 Remark_、自动退出 AutoExitTime_、员工工号 HCode_、销售人员 Salesman_、登录手机 Mobile_（isSecretMobile_ 为真时同时设为密保手机）
     * （未传或为空的启用、自动退出与手机不变，未传的字段不变）
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        // Name_ is trimmed before the check, so a name of only blanks is rejected, while an absent
        // Name_ passes and leaves the stored name as it is.
        String name = headIn.getString("Name_").trim();
        if (headIn.has("Name_") && name.isEmpty())
            throw new WorkingException("用户昵称不允许为空");
        // The lookup is bound to the caller's corp, so a code from another corp is reported as not
        // found instead of being changed.
        EntityOne<UserInfoEntity> user = EntityOne.open(handle, UserInfoEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code))
                .isEmptyThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", code)));
        // Plain text fields are tested with has, so an empty value sent for them clears the stored
        // value; Enabled_, AutoExitTime_ and Mobile_ are tested with hasValue, so an empty value
        // leaves them unchanged.
        user.update(item -> {
            if (headIn.has("Name_"))
                item.setName_(name);
            if (headIn.has("QQ_"))
                item.setQQ_(headIn.getString("QQ_").trim());
            if (headIn.has("ERPAccount_"))
                item.setERPAccount_(headIn.getString("ERPAccount_").trim());
            if (headIn.hasValue("Enabled_"))
                item.setEnabled_(headIn.getInt("Enabled_"));
            if (headIn.has("DeptCode_"))
                item.setDeptCode_(headIn.getString("DeptCode_"));
            if (headIn.has("Remark_"))
                item.setRemark_(headIn.getString("Remark_"));
            if (headIn.hasValue("AutoExitTime_"))
                item.setAutoExitTime_(headIn.getInt("AutoExitTime_"));
            if (headIn.has("HCode_"))
                item.setHCode_(headIn.getString("HCode_"));
            if (headIn.has("Salesman_"))
                item.setSalesman_(headIn.getBoolean("Salesman_"));
            if (headIn.hasValue("Mobile_"))
                item.setMobile_(headIn.getString("Mobile_"));
            // The secret mobile is only overwritten, never cleared, and only when a non-empty
            // Mobile_ arrives together with a true isSecretMobile_.
            if (headIn.hasValue("Mobile_") && headIn.getBoolean("isSecretMobile_"))
                item.setSecretMobile_(headIn.getString("Mobile_"));
        });
        // 修改的是当前用户时，会话中的姓名随之更新
        if (headIn.has("Name_") && code.equals(handle.getUserCode()))
            handle.getSession().setProperty(ISession.USER_NAME, name);
        return new DataSet().setOk();
    }

    /**
     * 本帐套用户 Code_ 的基本资料：Code_、Name_、LoginMobile_、SecretMobile_、QQ_，本月登入次数 loginTotal_ 与最近登入时间 LoginTime_
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet getUserInfo(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        UserInfoEntity user = EntityOne.open(handle, UserInfoEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code))
                .orElseThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", code)));
        // Logins are filtered by UserCode_ alone and sorted newest first, so index 0 is the latest
        // login and the month count can scan the same list.
        List<Datetime> logins = EntityMany.open(handle, CurrentUserEntity.class, where -> where.eq("UserCode_", code))
                .stream().map(CurrentUserEntity::getLoginTime_).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // Logins at or after the start of the current month are counted: with logins on the 3rd
        // and 19th of this month and one last month, loginTotal_ is 2 and LoginTime_ shows the
        // 19th; with no logins LoginTime_ is empty.
        Datetime monthBof = new Datetime().toMonthBof();
        DataSet dataOut = new DataSet();
        dataOut.append()
                .setValue("Code_", user.getCode_())
                .setValue("Name_", user.getName_())
                .setValue("LoginMobile_", user.getMobile_())
                .setValue("SecretMobile_", user.getSecretMobile_())
                .setValue("QQ_", user.getQQ_())
                .setValue("loginTotal_", logins.stream().filter(time -> time.compareTo(monthBof) >= 0).count())
                .setValue("LoginTime_", logins.isEmpty() ? "" : logins.get(0).toString());
        return dataOut.setOk();
    }

    /** 帐号列表的栏位：部门名称、参考角色（自定义角色取其标准角色）与角色名称 */
    private static final String USER_FIELDS = "select u.Code_,u.Name_,u.ID_,u.DeptCode_,ifnull(d.Name_,'') as DeptName_,u.RoleCode_,"
            + "ifnull(r.Name_,'') as RoleName,ifnull(r.StandardRole_,u.RoleCode_) as StandardRole_,"
            + "ifnull(ifnull(sr.Name_,r.Name_),'') as ReferRoleName_,u.DiyRole_,u.Mobile_,u.Mobile_ as LoginMobile_,"
            + "u.SecretMobile_,u.AccountType_,u.SuperUser_,u.Enabled_,ifnull(u.ProxyUsers_,'') as ProxyUsers_,u.Remark_,u.QQ_,"
            + "u.ERPAccount_,u.AutoExitTime_,u.SecurityLevel_,u.HCode_,u.Salesman_,u.BelongCorpCode_ from s_userinfo u"
            + " left join s_dept d on d.CorpNo_=u.CorpNo_ and d.Code_=u.DeptCode_ left join s_userroles r on r.Code_=u.RoleCode_"
            + " left join s_userroles sr on sr.Code_=r.StandardRole_ where u.CorpNo_=?";

    /**
     * 本帐套的帐号清单，可选条件：SearchText_（帐号、姓名或手机包含）、DeptCode_、Enabled_（为真时只列启用的帐号）、MaxRecord_
     */
    public DataSet userList(IHandle handle, DataRow headIn) {
        // USER_FIELDS already ends with the corp condition bound to the caller's corp, so every
        // added clause starts with "and" and brings its own parameters.
        ParamQuery query = new ParamQuery(USER_FIELDS, handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // The text is wrapped in % for a contains match and bound once for each of code, name
            // and mobile.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (u.Code_ like ? or u.Name_ like ? or u.Mobile_ like ?)", text, text, text);
        }
        if (headIn.hasValue("DeptCode_"))
            query.add("and u.DeptCode_=?", headIn.getString("DeptCode_"));
        // An absent or false Enabled_ adds no condition, so disabled accounts are listed too.
        if (headIn.getBoolean("Enabled_"))
            query.add("and u.Enabled_=1");
        query.add("order by u.Code_");
        // The limit is appended after the ordering so it keeps the first MaxRecord_ codes; a zero,
        // negative or absent value lists everything.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 帐套 CorpNo_（仅平台帐套的调用者可指定，无则本帐套）中角色为 RoleCode_ 的帐号，可选条件 SearchText_（帐号、姓名或手机包含）、MaxRecord_ */
    public DataSet searchIgnoreCorp(IHandle handle, DataRow headIn) {
        // CorpNo_ from the request is honoured only when the caller belongs to PLATFORM_CORP; any
        // other caller is held to its own corp even if CorpNo_ is sent.
        ParamQuery query = new ParamQuery(USER_FIELDS, PLATFORM_CORP.equals(handle.getCorpNo()) && headIn.hasValue("CorpNo_")
                ? headIn.getString("CorpNo_") : handle.getCorpNo());
        // Without RoleCode_ accounts of every role are returned.
        if (headIn.hasValue("RoleCode_"))
            query.add("and u.RoleCode_=?", headIn.getString("RoleCode_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (u.Code_ like ? or u.Name_ like ? or u.Mobile_ like ?)", text, text, text);
        }
        query.add("order by u.Code_");
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 本帐套可选的角色 Code_、Name_、Remark_：未停用的企业角色与行业 IndustryCode_ 的系统角色 */
    public DataSet Download_UserRoles(IHandle handle, DataRow headIn) {
        // Enterprise roles must belong to the caller's corp, while system roles are chosen by the
        // requested industry; a role whose Disable_ is null counts as enabled.
        return new ParamQuery("select Code_,Name_,Remark_ from s_userroles where ifnull(Disable_,0)=0 and ((CorpNo_=? and RoleType_=?)"
                + " or (RoleType_=? and ifnull(IndustryCode_,'')=?)) order by RoleType_,It_,Code_", handle.getCorpNo(), RoleTypeEnum.企业角色,
                RoleTypeEnum.系统角色, headIn.getString("IndustryCode_")).open().setOk();
    }

    /**
     * 本帐套用户 Code_ 的全部资料（栏位同 userList），及其进货价、零售价、批发价、出厂价的查看权限 ShowInUP_ 等；不存在时无记录
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Reads the account with the given code in the caller's corp, or no row at all.
        DataSet dataOut = new ParamQuery(USER_FIELDS, handle.getCorpNo()).add("and u.Code_=?", headIn.getString("Code_")).open();
        if (!dataOut.eof()) {
            // The four price-visibility options are read only when the account exists, each
            // through the local DownloadOptions service keyed by the option class's simple name.
            for (Class<?> option : List.of(ShowInUP.class, ShowOutUP.class, ShowWholesaleUP.class, ShowBottomUP.class)) {
                DataSet value = AdminServices.SvrUserOption.DownloadOptions.callLocal(handle,
                        DataRow.of("UserCode_", headIn.getString("Code_"), "Code_", option.getSimpleName())).dataOut();
                // The field is the class name plus an underscore, e.g. ShowInUP_; an option with
                // no stored row defaults to 1, and a stored value is copied as is.
                dataOut.setValue(option.getSimpleName() + "_", value.eof() ? 1 : value.getInt("Value_"));
            }
        }
        return dataOut.setOk();
    }

    /** 本帐套授权的最大帐号数 MaxUsers_ 与已启用的帐号数 UseNums_（表头）；未限定帐号数时表头为空 */
    public DataSet GetMaxUsers(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // A limit of zero or less means no restriction, and the head stays empty.
        int maxUsers = new ParamQuery("select MaxUserNum_ from s_ourinfo where CorpNo_=?", handle.getCorpNo()).open().getInt("MaxUserNum_");
        if (maxUsers > 0) {
            dataOut.head().setValue("MaxUsers_", maxUsers);
            // Only enabled accounts count toward UseNums_.
            dataOut.head().setValue("UseNums_", new ParamQuery("select count(*) as Num_ from s_userinfo where CorpNo_=? and Enabled_=1",
                    handle.getCorpNo()).open().getInt("Num_"));
        }
        return dataOut.setOk();
    }

    /**
     * 在本帐套增加帐号：帐号为帐套代码加 3 位流水号，初始密码 Init_Password；表头返回新帐号 UserCode_
     */
    @DataValidate(value = "Name_", name = "用户姓名")
    @DataValidate(value = "RoleCode_", name = "用户角色")
    @DataValidate(value = "Init_Password", name = "初始密码")
    public DataSet append(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        // The next number comes from existing codes of this corp that begin with the corp number:
        // the prefix is cut off, only suffixes of 3 to 9 digits are kept and the largest is taken.
        // With 123456001, 123456007 and 123456abc in corp 123456, last is 7; with none it is 0.
        // Nine digits at most keeps parseInt within int range.
        int last = new ParamQuery("select Code_ from s_userinfo where CorpNo_=? and Code_ like ?", corpNo, corpNo + "%").open()
                .records().stream().map(row -> row.getString("Code_").substring(corpNo.length()))
                .filter(text -> text.matches("\\d{3,9}")).mapToInt(Integer::parseInt).max().orElse(0);
        // %03d pads to at least three digits, so 7 gives 123456008 and 999 gives 1234561000, which
        // the 3-to-9-digit filter still picks up next time.
        String userCode = String.format("%s%03d", corpNo, last + 1);
        EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("Code_", userCode)).insert(item -> {
            item.setCorpNo_(corpNo);
            item.setCode_(userCode);
            item.setName_(headIn.getString("Name_").trim());
            // Only the MD5 digest of the initial password is stored.
            item.setPassword_(MD5.get(headIn.getString("Init_Password")));
            item.setRoleCode_(headIn.getString("RoleCode_"));
            item.setSuperUser_(false);
            item.setEnabled_(1);
            // Each new account gets its own random ID_; detach later replaces this value to split
            // an account off.
            item.setID_(UUID.randomUUID().toString());
            item.setDeptCode_(headIn.getString("DeptCode_"));
            item.setMobile_(headIn.getString("Mobile_"));
            item.setSecretMobile_(headIn.getString("SecretMobile_"));
            item.setQQ_(headIn.getString("QQ_"));
            item.setRemark_(headIn.getString("Remark_"));
            // AutoExitTime_ falls back to 60 when not given; the flags around it start every new
            // account enabled, not a superuser, not a salesman, without a custom role and at
            // security level 0.
            item.setAutoExitTime_(headIn.hasValue("AutoExitTime_") ? headIn.getInt("AutoExitTime_") : 60);
            item.setAccountType_(headIn.getInt("AccountType_"));
            item.setDiyRole_(false);
            item.setSecurityLevel_(0);
            item.setSalesman_(false);
        });
        DataSet dataOut = new DataSet();
        // The generated code is returned in the head, since the caller cannot know it in advance.
        dataOut.head().setValue("UserCode_", userCode);
        return dataOut.setOk();
    }

    /** 删除本帐套的帐号 Code_ */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet DeleteUsers(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        // Self-deletion is refused before the account is even looked up.
        if (code.equals(handle.getUserCode()))
            throw new WorkingException("不允许删除自己的帐号");
        // Unlike Delete, the lookup is bound to the caller's corp, so a platform caller cannot
        // remove another corp's account here.
        EntityOne.open(handle, UserInfoEntity.class, where -> where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code))
                .isEmptyThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", code))).delete();
        return new DataSet().setOk();
    }

    /** 删除帐号 UserCode_（不能删除自己） */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet Delete(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.getString("UserCode_");
        if (userCode.equals(handle.getUserCode()))
            throw new WorkingException("不允许删除自己的帐号");
        // The corp comes from corpNo, and a delete that affects no row means the code does not
        // exist there.
        if (new ParamQuery("delete from s_userinfo where CorpNo_=? and Code_=?", corpNo(handle, userCode), userCode)
                .execute() == 0)
            throw new WorkingException(String.format("用户帐号 %s 不存在", userCode));
        return new DataSet().setOk();
    }

    /** 帐号 UserCode_ 脱离其主帐号：另立主帐号，清除登录手机，保留密保手机 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet detach(IHandle handle, DataRow headIn) throws WorkingException {
        // uuid() is evaluated by the database, giving the account a new ID_; the login mobile is
        // cleared while the secret mobile stays.
        return updateUser(handle, headIn.getString("UserCode_"), "ID_=uuid(),Mobile_=null");
    }

    /** 帐号 UserCode_ 的密码重设为 123456 并解除锁定 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet resetPassword(IHandle handle, DataRow headIn) throws WorkingException {
        // The digest fills the placeholder in the set clause, which precedes the corp and code
        // that updateUser appends; VerifyTimes_ is reset to clear the failed-login lock.
        return updateUser(handle, headIn.getString("UserCode_"), "Password_=?,VerifyTimes_=0", MD5.get(SvrAccountManage.DEFAULT_PASSWORD));
    }

    /** 解除帐号 UserCode_ 因密码错误的锁定 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet unlock(IHandle handle, DataRow headIn) throws WorkingException {
        return updateUser(handle, headIn.getString("UserCode_"), "VerifyTimes_=0");
    }

    /** 办理离职：清除手机号、邮箱，密码重设为 123456，停用帐号 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet resign(IHandle handle, DataRow headIn) throws WorkingException {
        // One update clears the contacts, resets the password to the default digest, clears the
        // failed-login count and disables the account.
        return updateUser(handle, headIn.getString("UserCode_"),
                "Mobile_=null,SecretMobile_=null,Email_=null,Password_=?,VerifyTimes_=0,Enabled_=0",
                MD5.get(SvrAccountManage.DEFAULT_PASSWORD));
    }

    /** 设置帐号 UserCode_ 的被委托人清单 ProxyUsers_（各帐号以逗号结尾） */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet updateProxy(IHandle handle, DataRow headIn) throws WorkingException {
        // The list is stored as sent; getProxyUsers expects each code in it to end with a comma.
        return updateUser(handle, headIn.getString("UserCode_"), "ProxyUsers_=?", headIn.getString("ProxyUsers_"));
    }

    /** 本人的头像网址 ImageUrl_，空白为默认头像 */
    public DataSet updateUserImage(IHandle handle, DataRow headIn) throws WorkingException {
        // Always targets the caller's own account, so no UserCode_ is read.
        return updateUser(handle, handle.getUserCode(), "ImageUrl_=?", headIn.getString("ImageUrl_"));
    }

    /**
     * 帐号 UserCode_ 本身（Code_、ProxyUsers_ 为委托其为职务代理的帐号）及其各职务代理人（Code_、Name_）
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet getProxyUsers(IHandle handle, DataRow headIn) {
        String userCode = headIn.getString("UserCode_");
        // The pattern "%code,%" finds accounts whose list holds the code followed by a comma: with
        // UserCode_ A002 a list "A001,A002," matches, and the account itself comes back through
        // Code_=?.
        return new ParamQuery("select Code_,Name_,ifnull(ProxyUsers_,'') as ProxyUsers_ from s_userinfo where CorpNo_=?"
                + " and (Code_=? or ProxyUsers_ like ?) order by Code_", handle.getCorpNo(), userCode, "%" + userCode + ",%")
                .open().setOk();
    }

    /**
     * 帐号 UserCode_ 可选的角色：本帐套的企业角色与系统角色（Code_、Name_、Remark_、RoleType_），表头为其当前角色 RoleCode_、
     * RoleName 与参考角色 StandardRole_
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet DownloadAccountSet(IHandle handle, DataRow headIn) throws WorkingException {
        // The full row is read first both to confirm the account exists in the caller's corp and
        // to supply its current role for the head.
        DataSet user = new ParamQuery(USER_FIELDS, handle.getCorpNo()).add("and u.Code_=?", headIn.getString("UserCode_")).open();
        if (user.eof())
            throw new WorkingException(String.format("用户帐号 %s 不存在", headIn.getString("UserCode_")));
        // Enterprise roles of this corp and all system roles regardless of industry, with role
        // types compared by enum ordinal.
        DataSet dataOut = new ParamQuery("select Code_,Name_,Remark_,RoleType_ from s_userroles where (CorpNo_=? and RoleType_=?)"
                + " or RoleType_=? order by RoleType_,Code_", handle.getCorpNo(), RoleTypeEnum.企业角色.ordinal(),
                RoleTypeEnum.系统角色.ordinal()).open();
        // Only the three role fields of the account are copied into the head.
        dataOut.head().copyValues(user.current(), "RoleCode_", "RoleName", "StandardRole_");
        return dataOut.setOk();
    }

    /**
     * sets is inserted into the statement as text and its placeholders are bound by values in
     * order; the corp and code are appended after them to fill the where clause, so values must
     * cover only the placeholders in sets.
     */
    private static DataSet updateUser(IHandle handle, String userCode, String sets, Object... values) throws WorkingException {
        List<Object> params = new ArrayList<>(List.of(values));
        params.add(corpNo(handle, userCode));
        params.add(userCode);
        // execute returns the number of affected rows, and zero is reported as an unknown account.
        if (new ParamQuery("update s_userinfo set " + sets + " where CorpNo_=? and Code_=?", params.toArray()).execute() == 0)
            throw new WorkingException(String.format("用户帐号 %s 不存在", userCode));
        return new DataSet().setOk();
    }

    /** 帐号所在的帐套：平台帐套（000000）的调用者管理各帐套的帐号，其他调用者只管本帐套的帐号 */
    static String corpNo(IHandle handle, String userCode) {
        // Non-platform callers are confined to their own corp.
        if (!PLATFORM_CORP.equals(handle.getCorpNo()))
            return handle.getCorpNo();
        // A platform caller looks up the account by code across all corps; when none is found it
        // falls back to its own corp, so the following write affects no row and is reported as not
        // found.
        DataSet user = new ParamQuery("select CorpNo_ from s_userinfo where Code_=?", userCode).open();
        return user.eof() ? handle.getCorpNo() : user.getString("CorpNo_");
    }
}
