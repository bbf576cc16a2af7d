/*
 * Queries and maintains the login token table, where each login is one row with its login and
 * logout times. Each query method starts with a select scoped to one book and uses ParamQuery to
 * append optional conditions in call order, then adds grouping and ordering last. The helpers
 * filter and dateRange reduce date-time input to its date part with day, and they turn each "to"
 * date into an exclusive next-day bound. Online seconds come from the shared SECONDS expression,
 * which counts up to now while no logout time is recorded. refreshToken is the only writer: it
 * checks the target account, retires the current token and inserts a new one.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.UUID;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 本帐套用户的登录记录（登录令牌表，每次登录一行）
 */
@Component
public class TAppCurrentUser implements IService {
    /** 一次登录的在线秒数：至退出时间，未退出时至今 */
    private static final String SECONDS = "timestampdiff(second, c.LoginTime_, ifnull(c.LogoutTime_, now()))";

    /**
     * 按用户与设备汇总登录：Account_、UserName_、Device_、login_times_（次数）、login_time_（最后登录）、login_second_（在线秒数）。
     * 可选条件：SearchText_（帐号、姓名）、Account_、Device_、loginDateFrom_、loginDateTo_、logoutDateFrom_、logoutDateTo_（未退出的登录不受退出时间限制）
     */
    public DataSet userLoginSearchv2(IHandle handle, DataRow headIn) {
        // The book comes from the handle, not the request, so results stay within the caller's
        // book. UserName_ is taken with max because rows are grouped by code and device. The left
        // join keeps logins whose user row is absent; their name is null.
        ParamQuery query = new ParamQuery(String.format("select c.UserCode_ as Account_,max(u.Name_) as UserName_,"
                + "c.Device_,count(*) as login_times_,max(c.LoginTime_) as login_time_,sum(%s) as login_second_"
                + " from %s c left join %s u on u.Code_=c.UserCode_ where c.CorpNo_=?", SECONDS, SystemTable.CURRENT_USER,
                SystemTable.USER_INFO), handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // The trimmed text is wrapped in % so it matches anywhere. For example, " ab " becomes
            // "%ab%" and is bound twice, once for the code and once for the name.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (c.UserCode_ like ? or u.Name_ like ?)", text, text);
        }
        if (headIn.hasValue("Account_"))
            query.add("and c.UserCode_=?", headIn.getString("Account_"));
        if (headIn.hasValue("Device_"))
            query.add("and c.Device_=?", headIn.getString("Device_"));
        // Date conditions must be appended before the group by clause, because ParamQuery appends
        // text in call order.
        dateRange(query, headIn);
        query.add("group by c.UserCode_,c.Device_ order by login_time_ desc");
        return query.open().setOk();
    }

    /**
     * 用户 UserCode_ 在设备 Device_ 的各次登录，新的在前：UserName_、Device_、is_online_、LoginTime_、LogoutTime_、
     * time_（在线秒数）、LoginID_；日期条件同 userLoginSearchv2
     */
    @DataValidate(value = "UserCode_", name = "用户代码")
    @DataValidate(value = "Device_", name = "设备类型")
    public DataSet userloginDetailv2(IHandle handle, DataRow headIn) {
        // is_online_ is 1 only while the row is still enabled and has no logout time.
        ParamQuery query = new ParamQuery(String.format("select u.Name_ as UserName_,c.Device_,"
                + "(c.Enabled_=1 and c.LogoutTime_ is null) as is_online_,c.LoginTime_,c.LogoutTime_,%s as time_,"
                + "c.UID_ as LoginID_ from %s c left join %s u on u.Code_=c.UserCode_"
                + " where c.CorpNo_=? and c.UserCode_=? and c.Device_=?", SECONDS, SystemTable.CURRENT_USER,
                SystemTable.USER_INFO), handle.getCorpNo(), headIn.getString("UserCode_"), headIn.getString("Device_"));
        dateRange(query, headIn);
        query.add("order by c.LoginTime_ desc");
        return query.open().setOk();
    }

    /**
     * 每日每位用户的登录次数：LoginTime_（日期）、UserCode_、AllCount_。条件：LoginTime_From、LoginTime_To、
     * UserCode_（只有超级用户可查他人，其他用户只查自己）
     */
    public DataSet get_UserLogin_Count(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(String.format("select date(c.LoginTime_) as LoginTime_,c.UserCode_,"
                + "count(*) as AllCount_ from %s c where c.CorpNo_=?", SystemTable.CURRENT_USER), handle.getCorpNo());
        filter(handle, query, headIn);
        query.add("group by date(c.LoginTime_),c.UserCode_ order by LoginTime_ desc,c.UserCode_");
        return query.open().setOk();
    }

    /** 各次登录：Code_、Name_、LoginTime_、LogoutTime_；条件同 get_UserLogin_Count */
    public DataSet Download(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(String.format("select c.UserCode_ as Code_,u.Name_,c.LoginTime_,c.LogoutTime_"
                + " from %s c left join %s u on u.Code_=c.UserCode_ where c.CorpNo_=?", SystemTable.CURRENT_USER,
                SystemTable.USER_INFO), handle.getCorpNo());
        filter(handle, query, headIn);
        query.add("order by c.LoginTime_ desc");
        return query.open().setOk();
    }

    /**
     * Callers who are not super users are always limited to their own code, and any UserCode_ in
     * the request is ignored. A super user sees every user unless UserCode_ is given.
     */
    private static void filter(IHandle handle, ParamQuery query, DataRow headIn) {
        if (headIn.hasValue("LoginTime_From"))
            query.add("and c.LoginTime_>=?", day(headIn.getString("LoginTime_From")));
        if (headIn.hasValue("LoginTime_To"))
            query.add("and c.LoginTime_<date_add(?, interval 1 day)", day(headIn.getString("LoginTime_To")));
        // Only a property equal to Boolean.TRUE counts. A missing property or any other value
        // treats the caller as an ordinary user.
        boolean superUser = Boolean.TRUE.equals(handle.getSession().getProperty(ISession.SUPER_USER));
        if (!superUser)
            query.add("and c.UserCode_=?", handle.getUserCode());
        else if (headIn.hasValue("UserCode_"))
            query.add("and c.UserCode_=?", headIn.getString("UserCode_"));
    }

    private static void dateRange(ParamQuery query, DataRow headIn) {
        if (headIn.hasValue("loginDateFrom_"))
            query.add("and c.LoginTime_>=?", day(headIn.getString("loginDateFrom_")));
        if (headIn.hasValue("loginDateTo_"))
            query.add("and c.LoginTime_<date_add(?, interval 1 day)", day(headIn.getString("loginDateTo_")));
        if (headIn.hasValue("logoutDateFrom_"))
            query.add("and (c.LogoutTime_ is null or c.LogoutTime_>=?)", day(headIn.getString("logoutDateFrom_")));
        if (headIn.hasValue("logoutDateTo_"))
            query.add("and (c.LogoutTime_ is null or c.LogoutTime_<date_add(?, interval 1 day))",
                    day(headIn.getString("logoutDateTo_")));
    }

    /** 日期或日期时间文字的日期部分 */
    private static String day(String value) {
        // Keeps the first ten characters, the length of a yyyy-MM-dd date, so "D hh:mm:ss" becomes
        // "D". Text of ten characters or fewer passes unchanged.
        return value.length() > 10 ? value.substring(0, 10) : value;
    }

    /** 帐套 CorpCode_ 在 CurDate_From 至 CurDate_To（不含）的各次登录：Code_、Name_、LoginTime_、LogoutTime_，按登录时间排列 */
    @DataValidate(value = "CorpCode_", name = "帐套代码")
    public DataSet Search(IHandle handle, DataRow headIn) {
        // The book comes from the request field CorpCode_ rather than the handle. Both bounds are
        // used verbatim, and the To bound is exclusive, unlike dateRange, so a bare date D
        // excludes logins made on day D.
        ParamQuery query = new ParamQuery(String.format("select c.UserCode_ as Code_,u.Name_,c.LoginTime_,c.LogoutTime_ from %s c"
                + " left join %s u on u.Code_=c.UserCode_ where c.CorpNo_=?", SystemTable.CURRENT_USER, SystemTable.USER_INFO),
                headIn.getString("CorpCode_"));
        if (headIn.hasValue("CurDate_From"))
            query.add("and c.LoginTime_>=?", headIn.getString("CurDate_From"));
        if (headIn.hasValue("CurDate_To"))
            query.add("and c.LoginTime_<?", headIn.getString("CurDate_To"));
        query.add("order by c.LoginTime_");
        return query.open().setOk();
    }

    /**
     * 切换至同一主帐号 UserID_ 下的帐号 UserCode_：当前令牌下线，为新帐号登记新令牌（设备 Device_、客户端 DeviceID_），表头 Token_ 为新令牌
     */
    @DataValidate(value = "UserID_", name = "主帐号ID")
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet refreshToken(IHandle handle, DataRow headIn) throws WorkingException {
        // The exists subquery requires that the caller's own code belongs to the same master ID as
        // the target. An empty result therefore means the pair does not share one master account,
        // or the target does not exist.
        DataSet user = new ParamQuery("select CorpNo_,Enabled_ from s_userinfo where ID_=? and Code_=?"
                + " and exists (select 1 from s_userinfo s where s.ID_=? and s.Code_=?)",
                headIn.getString("UserID_"), headIn.getString("UserCode_"), headIn.getString("UserID_"),
                handle.getUserCode()).open();
        // A disabled target account (Enabled_ below 1) is refused the same way as a missing one.
        if (user.eof() || user.getInt("Enabled_") < 1)
            throw new WorkingException(String.format("帐号 %s 不可切换", headIn.getString("UserCode_")));
        // The caller's current token is disabled and given a logout time before the new token is
        // issued, so the old session stops counting as online.
        new ParamQuery(String.format("update %s set Enabled_=0,LogoutTime_=? where Token_=?", SystemTable.CURRENT_USER),
                new Datetime(), handle.getSession().getToken()).execute();
        // A random UUID without dashes gives a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The new row starts enabled, and its CorpNo_ is read from the target account's row, not
        // from the caller.
        new ParamQuery(String.format("insert into %s (Token_,CorpNo_,UserCode_,Device_,ClientId_,LoginTime_,Enabled_)",
                SystemTable.CURRENT_USER)).add("values (?,?,?,?,?,?,1)", token, user.getString("CorpNo_"),
                        headIn.getString("UserCode_"), headIn.getString("Device_"), headIn.getString("DeviceID_"), new Datetime())
                .execute();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Token_", token);
        return dataOut.setOk();
    }
}
