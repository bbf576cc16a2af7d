/*
 * Lists login tokens across all books for an admin view, and forces a token offline.
 * GetCurrentUser builds a single unscoped query on "where 1=1", so every optional condition can be
 * appended with "and". It then stamps each row with this server's host name. KillSession checks
 * that the token is still enabled before disabling it, so a second kill of the same token fails
 * with a message.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 在线用户：各帐套的登录令牌（每次登录一行），及令牌的强制下线
 */
@Component
public class TAppHeartbeat implements IService {

    /**
     * 登录日期 LoginFrom_ 至 LoginTo_ 的登录，新的在前：LoginServer_（本主机）、CorpNo_、ShortName_、Account_、Name_、
     * LoginTime_、LogoutTime_、Viability_（在线为 1）、Computer_、LoginID_（令牌）。
     * 可选条件：SearchText_（帐套、帐号、姓名）、CorpNo_、Account_、Viability_（只看在线）
     */
    public DataSet GetCurrentUser(IHandle handle, DataRow headIn) throws UnknownHostException {
        // Left joins keep logins that lack a user or book row. concat_ws joins device and client
        // id with a space and skips null parts.
        ParamQuery query = new ParamQuery(String.format("select c.CorpNo_,o.ShortName_,c.UserCode_ as Account_,u.Name_,"
                + "c.LoginTime_,c.LogoutTime_,c.Enabled_ as Viability_,concat_ws(' ',c.Device_,c.ClientId_) as Computer_,"
                + "c.Token_ as LoginID_ from %s c left join %s u on u.Code_=c.UserCode_ left join %s o on o.CorpNo_=c.CorpNo_"
                + " where 1=1", SystemTable.CURRENT_USER, SystemTable.USER_INFO, SystemTable.BOOK_INFO));
        if (headIn.hasValue("LoginFrom_"))
            query.add("and c.LoginTime_>=?", headIn.getString("LoginFrom_").substring(0, 10));
        if (headIn.hasValue("LoginTo_"))
            query.add("and c.LoginTime_<date_add(?, interval 1 day)", headIn.getString("LoginTo_").substring(0, 10));
        if (headIn.hasValue("CorpNo_"))
            query.add("and c.CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("Account_"))
            query.add("and c.UserCode_=?", headIn.getString("Account_"));
        // The condition is added only when Viability_ reads as true; otherwise both online and
        // offline logins are listed.
        if (headIn.getBoolean("Viability_"))
            query.add("and c.Enabled_=1");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (c.CorpNo_ like ? or c.UserCode_ like ? or u.Name_ like ?)", text, text, text);
        }
        // UID_ descending orders logins that share the same login time.
        query.add("order by c.LoginTime_ desc, c.UID_ desc");
        DataSet dataOut = query.open();
        // This is the host answering the request, not a value recorded per login, so every row
        // gets the same name.
        String host = InetAddress.getLocalHost().getHostName();
        for (DataRow row : dataOut)
            row.setValue("LoginServer_", host);
        // The loop leaves the cursor past the last row; first() moves it back so callers read from
        // the start.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 令牌 SessionID_ 强制下线：其后以此令牌的请求须重新登录 */
    @DataValidate(value = "SessionID_", name = "令牌")
    public DataSet KillSession(IHandle handle, DataRow headIn) throws WorkingException {
        String token = headIn.getString("SessionID_");
        if (new ParamQuery(String.format("select Token_ from %s where Token_=? and Enabled_=1", SystemTable.CURRENT_USER), token)
                .open().size() == 0)
            throw new WorkingException("此登录已下线");
        // LogoutTime_ is taken from the database's now() rather than the application clock.
        MysqlQuery.execute(String.format("update %s set Enabled_=0,LogoutTime_=now() where Token_=?", SystemTable.CURRENT_USER),
                List.of(token));
        return new DataSet().setOk();
    }
}
