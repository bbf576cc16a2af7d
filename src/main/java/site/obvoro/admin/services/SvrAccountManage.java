/*
 * Manages main accounts, where a main account is the set of s_userinfo rows sharing one ID_. Most
 * writes first check with exists that the ID_ has at least one row and then update every row of
 * that ID_ at once. Lists come from accounts, which groups rows by ID_ and derives the lock flag
 * from LOCK_TIMES. WeChat binding also works on all rows of the current user's ID_, so every
 * account of one person shares one unionid.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 主帐号管理：主帐号为 ID_ 相同的各用户帐号（同一人在各帐套的帐号）
 */
@Component
public class SvrAccountManage implements IService {
    /** 登录错误达此次数时帐号被锁定 */
    public static final int LOCK_TIMES = 6;
    /** 恢复的默认密码 */
    public static final String DEFAULT_PASSWORD = "123456";

    /**
     * 主帐号资料：headIn 为 AccountID_；返回一笔 AccountID_、LoginMobile_（登录手机）、SecretMobile_（密保手机）、WeChatUnionID_（绑定的微信）
     */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String accountId = headIn.getString("AccountID_");
        // Every account of the main account is loaded, so the contact fields below can be taken
        // from whichever account has them.
        List<UserInfoEntity> users = EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", accountId))
                .stream().collect(Collectors.toList());
        // No rows for the ID_ means the main account does not exist.
        if (users.isEmpty())
            throw new WorkingException(String.format("主帐号 %s 不存在", accountId));
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("AccountID_", accountId);
        // Each field takes the first non-empty value among the accounts, in the order the entity
        // query returned them, rather than the grouped max used by search.
        dataOut.setValue("LoginMobile_", firstOf(users, UserInfoEntity::getMobile_));
        dataOut.setValue("SecretMobile_", firstOf(users, UserInfoEntity::getSecretMobile_));
        dataOut.setValue("WeChatUnionID_", firstOf(users, UserInfoEntity::getWeChatUnionID_));
        // The grouped query yields one row for this ID_; getValue reads that current row.
        DataSet account = accounts(new ParamQuery("and u.ID_=?", accountId));
        for (String field : new String[] { "Name_", "CountryCode_", "Email_", "ERPCode_", "VerifyTimes_", "Enabled_",
                "Lock_", "LastLoginUser_", "Num_" })
            dataOut.setValue(field, account.getValue(field));
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 主帐号列表：AccountID_、Name_、CountryCode_、LoginMobile_、SecretMobile_、Lock_、Enabled_、LastLoginUser_、Num_（子帐号数）。
     * 可选条件：SearchText_（姓名、手机、帐号）、LoginMobile_、Enabled_（1 为有启用的帐号，0 为全部停用）、MaxRecord_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Empty conditions are passed when nothing is filtered, so accounts still gets a valid
        // query.
        ParamQuery where = new ParamQuery("");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            where.add("and (u.Name_ like ? or u.Mobile_ like ? or u.SecretMobile_ like ? or u.Code_ like ?)", text, text,
                    text, text);
        }
        if (headIn.hasValue("LoginMobile_"))
            where.add("and u.Mobile_=?", headIn.getString("LoginMobile_"));
        ParamQuery having = new ParamQuery("");
        // The HAVING runs on the grouped max(Enabled_): 1 keeps main accounts with at least one
        // enabled account, and any other value keeps those whose accounts are all disabled.
        if (headIn.hasValue("Enabled_"))
            having.add("having Enabled_=?", headIn.getInt("Enabled_") == 1 ? 1 : 0);
        DataSet dataOut = accounts(where, having, headIn.getInt("MaxRecord_"));
        return dataOut.setOk();
    }

    /** 主帐号 AccountID_ 的各帐号改用密保手机 SecretMobile_ */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    @DataValidate(value = "SecretMobile_", name = "密保手机")
    public DataSet modifySecretMobile(IHandle handle, DataRow headIn) throws WorkingException {
        // exists is evaluated as an argument, so an unknown ID_ throws before any update runs.
        new ParamQuery("update s_userinfo set SecretMobile_=? where ID_=?", headIn.getString("SecretMobile_"),
                exists(headIn.getString("AccountID_"))).execute();
        return new DataSet().setOk();
    }

    /** 修改主帐号 AccountID_ 各帐号的电子邮箱 Email_、ERP帐号 ERPCode_ 与启用否 Enabled_（未传的不变） */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String accountId = exists(headIn.getString("AccountID_"));
        // Each field is written only when headIn has it, so an absent field leaves its column
        // unchanged.
        if (headIn.has("Email_"))
            new ParamQuery("update s_userinfo set Email_=? where ID_=?", headIn.getString("Email_").trim(), accountId)
                    .execute();
        // ERPCode_ is stored in the ERPAccount_ column, the same column accounts reads back as
        // ERPCode_.
        if (headIn.has("ERPCode_"))
            new ParamQuery("update s_userinfo set ERPAccount_=? where ID_=?", headIn.getString("ERPCode_").trim(),
                    accountId).execute();
        if (headIn.has("Enabled_"))
            new ParamQuery("update s_userinfo set Enabled_=? where ID_=?", headIn.getBoolean("Enabled_") ? 1 : 0,
                    accountId).execute();
        return new DataSet().setOk();
    }

    /** 主帐号 AccountID_ 各帐号的密码恢复为默认密码 123456，登录错误次数清零 */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet resetPassword(IHandle handle, DataRow headIn) throws WorkingException {
        // Clearing VerifyTimes_ also removes the lock, since Lock_ is derived from it.
        new ParamQuery("update s_userinfo set Password_=?,VerifyTimes_=0 where ID_=?", MD5.get(DEFAULT_PASSWORD),
                exists(headIn.getString("AccountID_"))).execute();
        return new DataSet().setOk();
    }

    /** 主帐号 AccountID_ 的子帐号：CorpNo_、CorpName、Code_、Name_、VerifyTimes_、Lock_、Enabled_；可选条件 SearchText_ */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet getUserList(IHandle handle, DataRow headIn) throws WorkingException {
        // LOCK_TIMES is formatted into the SQL; the left join keeps accounts whose account set has
        // no s_ourinfo row, with CorpName null.
        ParamQuery query = new ParamQuery(String.format("select u.CorpNo_,o.Name_ as CorpName,u.Code_,u.Name_,"
                + "u.VerifyTimes_,u.VerifyTimes_>=%d as Lock_,u.Enabled_ from s_userinfo u left join s_ourinfo o"
                + " on o.CorpNo_=u.CorpNo_ where u.ID_=?", LOCK_TIMES), exists(headIn.getString("AccountID_")));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            // The search text matches the user code, the user name or the account set name.
            query.add("and (u.Code_ like ? or u.Name_ like ? or o.Name_ like ?)", text, text, text);
        }
        return query.add("order by u.CorpNo_,u.Code_").open().setOk();
    }

    /** 解锁主帐号 AccountID_：各帐号的登录错误次数清零 */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet unlock(IHandle handle, DataRow headIn) throws WorkingException {
        // Lock_ is not stored, so setting VerifyTimes_ to 0 is all that unlocking needs.
        new ParamQuery("update s_userinfo set VerifyTimes_=0 where ID_=?", exists(headIn.getString("AccountID_")))
                .execute();
        return new DataSet().setOk();
    }

    private static String exists(String accountId) throws WorkingException {
        // limit 1 is enough because only existence is tested; the ID_ is returned so callers can
        // use the check inline as a query argument.
        if (new ParamQuery("select ID_ from s_userinfo where ID_=? limit 1", accountId).open().eof())
            throw new WorkingException(String.format("主帐号 %s 不存在", accountId));
        return accountId;
    }

    private static DataSet accounts(ParamQuery where) {
        // No HAVING and 0 for no limit; used by download for a single ID_.
        return accounts(where, new ParamQuery(""), 0);
    }

    /** 按主帐号汇总的各帐号资料，where 为 s_userinfo u 的附加条件，having 为汇总后的条件 */
    private static DataSet accounts(ParamQuery where, ParamQuery having, int maxRecord) {
        // Grouped by ID_: Name_ is the smallest name and the other fields the largest value, so
        // Enabled_ is 1 when any account is enabled and Lock_ is true when any account has reached
        // LOCK_TIMES, e.g. 2 and 6 give locked; LastLoginUser_ is the user code of this ID_ with
        // the latest LoginTime_ in s_currentuser.
        ParamQuery query = new ParamQuery(String.format("select u.ID_ as AccountID_,min(u.Name_) as Name_,"
                + "max(u.CountryCode_) as CountryCode_,max(u.Mobile_) as LoginMobile_,"
                + "max(u.SecretMobile_) as SecretMobile_,max(u.Email_) as Email_,max(u.ERPAccount_) as ERPCode_,"
                + "max(u.VerifyTimes_) as VerifyTimes_,max(u.VerifyTimes_)>=%d as Lock_,max(u.Enabled_) as Enabled_,"
                + "count(*) as Num_,(select c.UserCode_ from s_currentuser c join s_userinfo x on x.Code_=c.UserCode_"
                + " where x.ID_=u.ID_ order by c.LoginTime_ desc limit 1) as LastLoginUser_"
                + " from s_userinfo u where 1=1", LOCK_TIMES));
        // The caller's conditions each start with "and", continuing the "where 1=1".
        query.add(where);
        query.add("group by u.ID_");
        // The clauses are added in SQL order, where, group by, having, order by, limit, and must
        // stay so.
        query.add(having);
        query.add("order by Name_");
        if (maxRecord > 0)
            query.add("limit ?", maxRecord);
        return query.open();
    }

    /**
     * 当前用户的主帐号绑定微信：headIn 为 UnionID_；一个微信只能绑定一个主帐号
     */
    @DataValidate(value = "UnionID_", name = "微信 unionid")
    public DataSet bindingWeChat(IHandle handle, DataRow headIn) throws WorkingException {
        String unionId = headIn.getString("UnionID_");
        UserInfoEntity user = currentUser(handle);
        // The current account must be unbound first; binding never overwrites an existing unionid.
        if (!Utils.isEmpty(user.getWeChatUnionID_()))
            throw new WorkingException("您的帐号已绑定微信，请先解绑");
        // Rows of the same ID_ holding this unionid are not a conflict; only another main account
        // is.
        boolean usedByOther = EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("WeChatUnionID_", unionId))
                .stream().anyMatch(item -> !item.getID_().equals(user.getID_()));
        if (usedByOther)
            throw new WorkingException("该微信已绑定其它帐号");
        // Writes the unionid to every account of the main account, not just the current one.
        EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", user.getID_()))
                .updateAll(item -> item.setWeChatUnionID_(unionId));
        return new DataSet().setOk();
    }

    /**
     * 当前用户的主帐号解除微信绑定
     */
    public DataSet unbindingWeChat(IHandle handle, DataRow headIn) throws WorkingException {
        UserInfoEntity user = currentUser(handle);
        if (Utils.isEmpty(user.getWeChatUnionID_()))
            throw new WorkingException("您的帐号尚未绑定微信");
        // Clears the unionid on every account of the main account.
        EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", user.getID_()))
                .updateAll(item -> item.setWeChatUnionID_(null));
        return new DataSet().setOk();
    }

    private static UserInfoEntity currentUser(IHandle handle) throws WorkingException {
        // Loads the logged-in user's own row by user code; its ID_ is then the main account the
        // binding methods work on.
        return EntityOne.open(handle, UserInfoEntity.class, handle.getUserCode())
                .orElseThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", handle.getUserCode())));
    }

    /** 各帐号中第一个不为空的值 */
    private static String firstOf(List<UserInfoEntity> users, Function<UserInfoEntity, String> getter) {
        // Both null and empty values are skipped; with none left the result is "".
        return users.stream().map(getter).filter(Objects::nonNull).filter(value -> !value.isEmpty()).findFirst()
                .orElse("");
    }

    /** 主帐号 UserId_ 下启用中的各帐号：CorpNo_、Code_、Name_ 及帐套简称 ShortName_、标志 BookLogo，按帐套排列 */
    @DataValidate(value = "UserId_", name = "主帐号ID")
    public DataSet listLivingUsers(IHandle handle, DataRow headIn) {
        // Only enabled accounts are listed; a missing account set name gives "", and BookLogo is
        // always "".
        return new ParamQuery("select u.CorpNo_,u.Code_,u.Name_,ifnull(o.ShortName_,'') as ShortName_,'' as BookLogo from s_userinfo u"
                + " left join s_ourinfo o on o.CorpNo_=u.CorpNo_ where u.ID_=? and u.Enabled_=1 order by u.CorpNo_,u.Code_",
                headIn.getString("UserId_")).open().setOk();
    }

    /** 主帐号 user_id_ 的帐套按默认的帐套代码顺序排列（本程序不另存自定的顺序） */
    @DataValidate(value = "user_id_", name = "主帐号ID")
    public DataSet resetCorpIt(IHandle handle, DataRow headIn) throws WorkingException {
        exists(headIn.getString("user_id_"));
        return new DataSet().setOk();
    }

    /** 主帐号 UserId_ 下帐号 UserCode_ 的一笔（CorpNo_、Code_、Name_、Enabled_），不属于该主帐号时无记录 */
    @DataValidate(value = "UserId_", name = "主帐号ID")
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet getUserInfo(IHandle handle, DataRow headIn) {
        // Both the ID_ and the code must match, so a code under another main account gives an
        // empty set.
        return new ParamQuery("select CorpNo_,Code_,Name_,Enabled_ from s_userinfo where ID_=? and Code_=?",
                headIn.getString("UserId_"), headIn.getString("UserCode_")).open().setOk();
    }
}
