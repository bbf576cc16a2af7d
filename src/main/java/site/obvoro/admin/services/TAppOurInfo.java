/*
 * Administers corporate account sets in SystemTable.BOOK_INFO, together with their user accounts,
 * remote-access tokens in s_erp_token, and a readme kept in MongoDB. Public methods read headIn or
 * dataIn, build SQL with ParamQuery, and return a DataSet marked ok. Lookups by code go through
 * getCorp, which throws for unknown codes. Status changes go through setStatus, which also stamps
 * UpdateUser_ and UpdateDate_. Append and Modify share the FIELDS list and the value converter:
 * only listed fields present in headIn are written, typed by BOOLEANS and NUMBERS.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity.CorpStatus;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.start.SystemTable;

/**
 * 企业帐套：查询、开立（含其管理员帐号）、修改、停用与删除，及帐套使用状态检查
 */
@Component
public class TAppOurInfo implements IService {
    /** 新开帐套管理员帐号（帐套代码 + 01）的初始密码 */
    public static final String DEFAULT_PASSWORD = "123456";
    /** 开立与修改时由 headIn 写入的栏位 */
    private static final String[] FIELDS = { "ShortName_", "Name_", "IndustryCode_", "Industry_", "Status_", "Contact_",
            "Tel_", "ManagerPhone_", "Area1_", "Area2_", "Area3_", "Area4_", "Address_", "Longitude_", "Latitude_",
            "CusService_", "Fax_", "MaxUserNum_", "MaxRegisterNum_", "Currency_", "QQ_", "PhoneArea_", "CorpMailbox_",
            "PostalCode_", "Website_", "Brand_", "MainGoods_", "Logistics_", "FastMail_", "Remark_", "InnerRemark_",
            "UPControl_", "IsGroup_", "IsNetGoods_", "AllowVisualDesign_", "authentication_", "attestCategory_",
            "PaymentType_", "RegisterType_", "PayCorpNo_", "PayShortName_", "OwnerCusCode_", "Server_", "Port_",
            "AddNo_" };
    /**
     * Fields that value converts to booleans. A field listed here is written only if it also
     * appears in FIELDS.
     */
    private static final String[] BOOLEANS = { "UPControl_", "IsGroup_", "IsNetGoods_", "AllowVisualDesign_",
            "authentication_" };
    /**
     * Fields that value converts to integers. Any other field is written as a trimmed string,
     * except the coordinate case.
     */
    private static final String[] NUMBERS = { "Status_", "MaxUserNum_", "MaxRegisterNum_", "attestCategory_",
            "PaymentType_", "RegisterType_", "AddNo_" };

    /**
     * 帐套列表。可选条件：SearchText_（编号、简称、全称、联系人、电话）、AppDate_From、AppDate_To、SupCode_（其下游）、
     * CusCode_（其上游）、Status_、Original_、IndustryCode_、CusService_、PaymentType_、OwnerCusCode_、MaxRecord_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The correlated subquery adds the industry name next to each row's IndustryCode_. The
        // where 1=1 lets every optional filter below start with "and".
        ParamQuery query = new ParamQuery(String.format("select *,(select i.Name_ from %s i where i.Code_=%s.IndustryCode_)"
                + " as IndustryName_ from %s where 1=1", IndustryInfoEntity.TABLE, SystemTable.BOOK_INFO,
                SystemTable.BOOK_INFO));
        // One trimmed pattern, wrapped in %, is matched against the code, short name, full name,
        // contact and phone.
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (CorpNo_ like ? or ShortName_ like ? or Name_ like ? or Contact_ like ? or Tel_ like ?)", text,
                    text, text, text, text);
        }
        if (headIn.hasValue("AppDate_From"))
            query.add("and AppDate_>=?", headIn.getString("AppDate_From"));
        // Comparing below the start of the next day makes AppDate_To include its whole day,
        // whatever time AppDate_ holds.
        if (headIn.hasValue("AppDate_To"))
            query.add("and AppDate_<date_add(?, interval 1 day)", headIn.getString("AppDate_To"));
        // SupCode_ keeps the corps that SCMNetAccredit lists as customers of that supplier;
        // CusCode_ keeps the reverse.
        if (headIn.hasValue("SupCode_"))
            query.add("and CorpNo_ in (select CusCode_ from SCMNetAccredit where SupCode_=?)", headIn.getString("SupCode_"));
        if (headIn.hasValue("CusCode_"))
            query.add("and CorpNo_ in (select SupCode_ from SCMNetAccredit where CusCode_=?)", headIn.getString("CusCode_"));
        // Integer filters are added in this loop and string filters in the next. The column names
        // come from the fixed arrays, never from input.
        for (String field : new String[] { "Status_", "Original_", "PaymentType_" }) {
            if (headIn.hasValue(field))
                query.add(String.format("and %s=?", field), headIn.getInt(field));
        }
        for (String field : new String[] { "IndustryCode_", "CusService_", "OwnerCusCode_" }) {
            if (headIn.hasValue(field))
                query.add(String.format("and %s=?", field), headIn.getString(field));
        }
        query.add("order by CorpNo_");
        // limit is added after order by, so the row cap applies to the sorted list.
        limit(query, headIn);
        DataSet dataOut = query.open();
        for (DataRow row : dataOut)
            row.setValue("OriginalName", Original.get(row.getInt("Original_")).name());
        return dataOut.setOk();
    }

    /**
     * 开立帐套：CorpNo_ 可不传（取已有最大编号加一）；InitAccount 为 true 时同时建立其管理员帐号（帐套代码 + 01，
     * 初始密码 123456，登录手机为管理员电话）。返回一笔（及表头）CorpNo_、UserCode_
     */
    @DataValidate(value = "ShortName_", name = "企业简称")
    @DataValidate(value = "Name_", name = "企业全称")
    public DataSet Append(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_").trim();
        // A blank CorpNo_ means a new code is generated.
        if (corpNo.isEmpty()) {
            // Only purely numeric codes are considered, and the maximum is raised to at least
            // 100000 before adding one. A maximum of 99 gives 100001; a maximum of 100042 gives
            // 100043.
            DataSet max = new ParamQuery(String.format(
                    "select max(cast(CorpNo_ as unsigned)) as Max_ from %s where CorpNo_ regexp '^[0-9]+$'",
                    SystemTable.BOOK_INFO)).open();
            corpNo = String.valueOf(Math.max(max.getInt("Max_"), 100000) + 1);
        }
        // The duplicate check covers both supplied and generated codes.
        if (!new ParamQuery(String.format("select CorpNo_ from %s where CorpNo_=?", SystemTable.BOOK_INFO), corpNo)
                .open().eof())
            throw new WorkingException(String.format("帐套 %s 已存在", corpNo));
        // The administrator code is the corp code plus 01, so 100043 becomes 10004301. It is
        // checked for a clash only when that account will be created.
        String userCode = corpNo + "01";
        boolean initAccount = headIn.getBoolean("InitAccount");
        if (initAccount && !new ParamQuery(String.format("select Code_ from %s where Code_=?", SystemTable.USER_INFO),
                userCode).open().eof())
            throw new WorkingException(String.format("用户帐号 %s 已存在", userCode));

        // The audit columns come first. The two lists are paired by position, so every add to
        // fields needs a matching add to values.
        List<String> fields = new ArrayList<>(List.of("CorpNo_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_"));
        List<Object> values = new ArrayList<>(List.of(corpNo, handle.getUserCode(), new Datetime(),
                handle.getUserCode(), new Datetime()));
        for (String field : FIELDS) {
            // Uses has rather than hasValue, so a field sent empty is still written, converted by
            // value.
            if (headIn.has(field)) {
                fields.add(field);
                values.add(value(headIn, field));
            }
        }
        // Joins one ? per column into the insert. Column names come only from the fixed lists, and
        // every value is bound.
        new ParamQuery(String.format("insert into %s (%s) values (%s)", SystemTable.BOOK_INFO, String.join(",", fields),
                String.join(",", java.util.Collections.nCopies(fields.size(), "?"))), values.toArray()).execute();
        if (initAccount) {
            // Creates the administrator account after the account set row, with SuperUser_ and
            // Enabled_ set to 1. The password is stored as the MD5 of DEFAULT_PASSWORD, and
            // Mobile_ is taken from ManagerPhone_.
            new ParamQuery(String.format("insert into %s (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_,Mobile_)"
                    + " values (?,?,?,?,1,1,?)", SystemTable.USER_INFO), corpNo, userCode, "管理员",
                    MD5.get(DEFAULT_PASSWORD), headIn.getString("ManagerPhone_")).execute();
        }
        DataSet dataOut = new DataSet();
        // UserCode_ is empty when no administrator account was created.
        dataOut.append().setValue("CorpNo_", corpNo).setValue("UserCode_", initAccount ? userCode : "");
        // The same values are copied into the head, so callers can read them from either the
        // record or the head.
        dataOut.head().copyValues(dataOut.current());
        return dataOut.setOk();
    }

    /**
     * 修改帐套 CorpNo_ 的资料（未传的栏位不变）；Balance_ 为布尔值 true 时帐套余额归零（余额数值不算）
     */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet Modify(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        // Called only for its exception, to reject an unknown code before updating.
        getCorp(corpNo);
        // Names may be omitted, but if they are sent they must not be blank.
        for (String field : new String[] { "ShortName_", "Name_" }) {
            if (headIn.has(field) && headIn.getString(field).trim().isEmpty())
                throw new WorkingException(field.equals("Name_") ? "企业全称不允许为空" : "企业简称不允许为空");
        }
        // Built as column=? pieces whose order matches values. corpNo is appended last, for the
        // where clause.
        List<String> sets = new ArrayList<>(List.of("UpdateUser_=?", "UpdateDate_=?"));
        List<Object> values = new ArrayList<>(List.of(handle.getUserCode(), new Datetime()));
        for (String field : FIELDS) {
            if (headIn.has(field)) {
                sets.add(field + "=?");
                values.add(value(headIn, field));
            }
        }
        // Only a Boolean true in Balance_ clears the balance. A string or number there is ignored,
        // and no other balance value can be set by this method.
        if (Boolean.TRUE.equals(headIn.getValue("Balance_")))
            sets.add("Balance_=0");
        values.add(corpNo);
        new ParamQuery(String.format("update %s set %s where CorpNo_=?", SystemTable.BOOK_INFO, String.join(",", sets)),
                values.toArray()).execute();
        return new DataSet().setOk();
    }

    /** 帐套 CorpNo_ 的全部资料，一笔 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return getCorp(headIn.getString("CorpNo_")).setOk();
    }

    /** 停用帐套 CusCode_（状态改为停止使用，其用户不能再登录），之后仍可再次启用 */
    @DataValidate(value = "CusCode_", name = "帐套代码")
    public DataSet DisableOurCode(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CusCode_");
        // Status_ holds the CorpStatus ordinal. Stopping an account set that is already 停止使用 is
        // refused rather than re-stamping its update time.
        if (getCorp(corpNo).getInt("Status_") == CorpStatus.停止使用.ordinal())
            throw new WorkingException(String.format("帐套 %s 已是停用状态", corpNo));
        setStatus(handle, corpNo, CorpStatus.停止使用);
        return new DataSet().setOk();
    }

    /** 删除未启用或已停用的帐套 CorpNo_ 及其用户帐号 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        int status = getCorp(corpNo).getInt("Status_");
        // Deletion is allowed only in the 未启用 or 停止使用 state. Any other status counts as in use.
        if (status != CorpStatus.未启用.ordinal() && status != CorpStatus.停止使用.ordinal())
            throw new WorkingException(String.format("帐套 %s 使用中，只有未启用或已停用的帐套才可删除", corpNo));
        // Only the user rows and then the account set row are deleted here, users first.
        new ParamQuery(String.format("delete from %s where CorpNo_=?", SystemTable.USER_INFO), corpNo).execute();
        new ParamQuery(String.format("delete from %s where CorpNo_=?", SystemTable.BOOK_INFO), corpNo).execute();
        return new DataSet().setOk();
    }

    /** 帐套 CorpNo_ 占用的资源：各项目 Subject_ 的笔数 Num_ 与备注 Remark_ */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet getResource(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        getCorp(corpNo);
        DataSet dataOut = new DataSet();
        // Each entry is label, table, column and remark. SCMNetAccredit appears twice, counted
        // once as supplier and once as customer, so six rows are returned.
        String[][] items = { { "用户帐号", SystemTable.USER_INFO, "CorpNo_", "" },
                { "用户角色", SystemTable.USER_ROLES, "CorpNo_", "" },
                { "登录记录", SystemTable.CURRENT_USER, "CorpNo_", "" }, { "操作日志", "s_userlogs", "CorpNo_", "" },
                { "互联卡", "SCMNetAccredit", "SupCode_", "作为上游发出" }, { "互联卡", "SCMNetAccredit", "CusCode_", "作为下游接入" } };
        for (String[] item : items) {
            // Table and column names come from the fixed array; only corpNo is bound.
            DataSet count = new ParamQuery(String.format("select count(*) as Num_ from %s where %s=?", item[1], item[2]),
                    corpNo).open();
            dataOut.append().setValue("Subject_", item[0]).setValue("Num_", count.getInt("Num_")).setValue("Remark_",
                    item[3]);
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** 未启用或已停用、且 3 个月以上未更新的帐套。可选条件：SearchText_、Status_ */
    public DataSet searchStopCorp(IHandle handle, DataRow headIn) {
        // Lists only 未启用 or 停止使用 sets whose UpdateDate_ is more than three months before the
        // database's now(). Because setStatus stamps UpdateDate_, a set stopped recently stays off
        // this list for three months.
        ParamQuery query = new ParamQuery(String.format(
                "select Status_,CorpNo_,ShortName_,Name_,Contact_,Tel_,CusService_,UpdateDate_,AppDate_ from %s"
                        + " where Status_ in (?,?) and UpdateDate_<date_sub(now(), interval 3 month)",
                SystemTable.BOOK_INFO), CorpStatus.未启用.ordinal(), CorpStatus.停止使用.ordinal());
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (CorpNo_ like ? or ShortName_ like ? or Name_ like ?)", text, text, text);
        }
        // Status_ can only narrow the list further. A value outside the two states returns no
        // rows.
        if (headIn.hasValue("Status_"))
            query.add("and Status_=?", headIn.getInt("Status_"));
        query.add("order by CorpNo_");
        return query.open().setOk();
    }

    /**
     * 帐套使用状态：各帐套与其用户最后登录时间 LastLoginTime_；mark_ 为最后登录在 3 个月以前（或从未登录）。
     * 可选条件：SearchText_、DateFrom_、DateTo_（建档时间）、Status_、Original_、IndustryCode_、MaxRecord_
     */
    public DataSet longUnused(IHandle handle, DataRow headIn) {
        // LastLoginTime_ is the latest LoginTime_ for the corp in CURRENT_USER, and null when no
        // login is recorded.
        ParamQuery query = new ParamQuery(String.format("select o.Original_,o.IndustryCode_,"
                + "(select i.Name_ from " + IndustryInfoEntity.TABLE + " i where i.Code_=o.IndustryCode_) as IndustryName_,"
                + "o.PaymentType_,o.Status_,"
                + "o.CorpNo_,o.Name_,o.MaxUserNum_,o.AppDate_,(select max(c.LoginTime_) from %s c where c.CorpNo_=o.CorpNo_)"
                + " as LastLoginTime_ from %s o where 1=1", SystemTable.CURRENT_USER, SystemTable.BOOK_INFO));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or o.ShortName_ like ? or o.Name_ like ?)", text, text, text);
        }
        if (headIn.hasValue("DateFrom_"))
            query.add("and o.AppDate_>=?", headIn.getString("DateFrom_"));
        // DateTo_ is cut to its first ten characters and compared below the following day, so the
        // end date is included.
        if (headIn.hasValue("DateTo_"))
            query.add("and o.AppDate_<date_add(?, interval 1 day)", headIn.getString("DateTo_").substring(0, 10));
        for (String field : new String[] { "Status_", "Original_" }) {
            if (headIn.hasValue(field))
                query.add(String.format("and o.%s=?", field), headIn.getInt(field));
        }
        if (headIn.hasValue("IndustryCode_"))
            query.add("and o.IndustryCode_=?", headIn.getString("IndustryCode_"));
        query.add("order by o.CorpNo_");
        limit(query, headIn);
        DataSet dataOut = query.open();
        // This three-month cutoff uses the application server's clock, whereas searchStopCorp uses
        // the database's now().
        Datetime deadline = new Datetime(java.time.LocalDateTime.now().minusMonths(3));
        for (DataRow row : dataOut) {
            Object last = row.getValue("LastLoginTime_");
            // mark_ is true when LastLoginTime_ is not a Datetime, meaning no login, or when it
            // falls before the cutoff. A login two months ago gives false; one four months ago
            // gives true.
            row.setValue("mark_", !(last instanceof Datetime) || ((Datetime) last).compareTo(deadline) < 0);
        }
        return dataOut.setOk();
    }

    /** 帐套 CorpNo_ 最近十次的登录 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet longUnusedDetail(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        // Loaded both to reject an unknown code and to supply the corp name written onto every
        // row.
        DataSet corp = getCorp(corpNo);
        // The left join keeps logins whose user record is missing, with an empty Name_. Columns
        // are renamed to Account_, Viability_ and Computer_ for the client.
        DataSet dataOut = new ParamQuery(String.format("select c.CorpNo_,c.UserCode_ as Account_,u.Name_,c.LoginTime_,"
                + "c.Enabled_ as Viability_,c.LogoutTime_,c.Device_ as Computer_ from %s c left join %s u"
                + " on u.Code_=c.UserCode_ where c.CorpNo_=? order by c.LoginTime_ desc limit 10", SystemTable.CURRENT_USER,
                SystemTable.USER_INFO), corpNo).open();
        for (DataRow row : dataOut)
            row.setValue("CorpName_", corp.getString("Name_"));
        return dataOut.setOk();
    }

    /** 停用各笔记录的帐套 CorpNo_ */
    public DataSet batchStop(IHandle handle, DataSet dataIn) throws WorkingException {
        if (dataIn.size() == 0)
            throw new WorkingException("请选择至少一个帐套进行操作");
        // Each code is checked and then stopped in turn. An unknown code throws partway, after the
        // earlier codes have had their update issued. Unlike DisableOurCode, codes that are
        // already stopped are not rejected.
        for (DataRow row : dataIn) {
            getCorp(row.getString("CorpNo_"));
            setStatus(handle, row.getString("CorpNo_"), CorpStatus.停止使用);
        }
        return new DataSet().setOk();
    }

    /**
     * Shared lookup: returns the full row of the account set, or throws "does not exist".
     */
    private static DataSet getCorp(String corpNo) throws WorkingException {
        DataSet dataSet = new ParamQuery(String.format("select * from %s where CorpNo_=?", SystemTable.BOOK_INFO), corpNo)
                .open();
        if (dataSet.eof())
            throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
        return dataSet;
    }

    /**
     * Writes the status as the enum ordinal and stamps who and when, which also restarts the
     * three-month window that searchStopCorp checks.
     */
    private static void setStatus(IHandle handle, String corpNo, CorpStatus status) {
        new ParamQuery(String.format("update %s set Status_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=?",
                SystemTable.BOOK_INFO), status.ordinal(), handle.getUserCode(), new Datetime(), corpNo).execute();
    }

    /**
     * A MaxRecord_ of zero or below leaves the query uncapped.
     */
    private static void limit(ParamQuery query, DataRow headIn) {
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
    }

    /** headIn 中栏位的值，按其栏位类型转换；空的经纬度为 null */
    private static Object value(DataRow headIn, String field) {
        // The boolean and numeric lists are checked first, so a field in either list is converted
        // by that rule.
        if (List.of(BOOLEANS).contains(field))
            return headIn.getBoolean(field);
        if (List.of(NUMBERS).contains(field))
            return headIn.getInt(field);
        // An empty Longitude_ or Latitude_ becomes null instead of an empty string.
        if (("Longitude_".equals(field) || "Latitude_".equals(field)) && !headIn.hasValue(field))
            return null;
        // All other fields are stored as trimmed strings.
        return headIn.getString(field).trim();
    }

    /** 本帐套的远程接入授权 Token_、UserCode_、UserName_、Computer_、MachineCode_、Permissions_、CallBackToken_、Remark_；有 Token_ 时只取该笔 */
    public DataSet downloadERPToken(IHandle handle, DataRow headIn) {
        // Tokens are always restricted to the handle's corp and ordered by UID_. The user name
        // comes from a left join, so a token whose user record is missing still appears.
        ParamQuery query = new ParamQuery("select t.Token_,t.UserCode_,u.Name_ as UserName_,t.Computer_,t.MachineCode_,"
                + "t.Permissions_,t.CallBackToken_,t.Remark_ from s_erp_token t left join s_userinfo u on u.Code_=t.UserCode_"
                + " where t.CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("Token_"))
            query.add("and t.Token_=?", headIn.getString("Token_"));
        return query.add("order by t.UID_").open().setOk();
    }

    /** 新增一笔远程接入授权，返回其 Token_ */
    public DataSet appendERPToken(IHandle handle, DataRow headIn) {
        // The token is a GUID from the framework utility and is returned in the head.
        // CallBackToken_ is not set when the token is created.
        String token = cn.cerc.db.core.Utils.getGuid();
        new ParamQuery("insert into s_erp_token (CorpNo_,Token_,UserCode_,Computer_,MachineCode_,Permissions_,Remark_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), token, headIn.getString("UserCode_"),
                headIn.getString("Computer_"), headIn.getString("MachineCode_"), headIn.getString("Permissions_"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime()).execute();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Token_", token);
        return dataOut.setOk();
    }

    /** 修改本帐套授权 Token_ 的 Permissions_、Computer_、CallBackToken_、Remark_ */
    public DataSet modifyERPToken(IHandle handle, DataRow headIn) throws WorkingException {
        // All four fields are replaced together, so a caller must send each of them to keep its
        // value. Zero updated rows means no such token in this corp.
        int count = new ParamQuery("update s_erp_token set Permissions_=?,Computer_=?,CallBackToken_=?,Remark_=?"
                + " where CorpNo_=? and Token_=?", headIn.getString("Permissions_"), headIn.getString("Computer_"),
                headIn.getString("CallBackToken_"), headIn.getString("Remark_"), handle.getCorpNo(),
                headIn.getString("Token_")).execute();
        if (count == 0)
            throw new WorkingException(String.format("token %s 不存在！", headIn.getString("Token_")));
        return new DataSet().setOk();
    }

    /** 删除本帐套授权 Token_ */
    public DataSet deleteERPToken(IHandle handle, DataRow headIn) throws WorkingException {
        // Uses the same corp-scoped row-count check as modifyERPToken.
        int count = new ParamQuery("delete from s_erp_token where CorpNo_=? and Token_=?", handle.getCorpNo(),
                headIn.getString("Token_")).execute();
        if (count == 0)
            throw new WorkingException(String.format("token %s 不存在！", headIn.getString("Token_")));
        return new DataSet().setOk();
    }

    /** 当前帐套的资料，置于 head */
    public DataSet DownloadSingle(IHandle handle, DataRow headIn) throws WorkingException {
        // Unlike download, this reads the handle's own corp and returns it in the head rather than
        // as a record.
        DataSet ds = new ParamQuery(String.format("select * from %s where CorpNo_=?", SystemTable.BOOK_INFO),
                handle.getCorpNo()).open();
        if (ds.eof())
            throw new WorkingException(String.format("帐套 %s 不存在", handle.getCorpNo()));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /** 当前帐套的主营商品说明 readme_（存于 MongoDB 的帐套资料），置于 head */
    public DataSet getBookReadme(IHandle handle, DataRow headIn) {
        // bookInfo opens the MongoDB book-info document for the handle's corp. When there is no
        // document, readme_ is an empty string.
        MongoQuery mongo = bookInfo(handle);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("readme_", mongo.eof() ? "" : mongo.getString("readme_"));
        return dataOut.setOk();
    }

    /** 保存当前帐套的主营商品说明 readme_ */
    public DataSet updateBookReadme(IHandle handle, DataRow headIn) {
        MongoQuery mongo = bookInfo(handle);
        // The first save creates the document keyed by corpNo_; later saves edit the existing one.
        // post runs in either case.
        if (mongo.eof())
            mongo.append().setValue("corpNo_", handle.getCorpNo());
        else
            mongo.edit();
        mongo.setValue("readme_", headIn.getString("readme_"));
        mongo.post();
        return new DataSet().setOk();
    }

    /** 修改当前帐套的收件人（寄往本公司）姓名 FastContact_、电话 FastTel_ 与地址 FastAddress_ */
    public DataSet modifyOurInfo(IHandle handle, DataRow headIn) {
        // All three recipient fields are written together with the update stamps.
        new ParamQuery(String.format(
                "update %s set FastContact_=?,FastTel_=?,FastAddress_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=?",
                SystemTable.BOOK_INFO), headIn.getString("FastContact_"), headIn.getString("FastTel_"),
                headIn.getString("FastAddress_"), handle.getUserCode(), new Datetime(), handle.getCorpNo()).execute();
        return new DataSet().setOk();
    }

    /** 设置当前帐套的认证类别 attestCategory_ */
    public DataSet setCategory(IHandle handle, DataRow headIn) {
        // Unlike the other account-set updates, this one leaves UpdateUser_ and UpdateDate_
        // unchanged.
        new ParamQuery(String.format("update %s set attestCategory_=? where CorpNo_=?", SystemTable.BOOK_INFO),
                headIn.getInt("attestCategory_"), handle.getCorpNo()).execute();
        return new DataSet().setOk();
    }

    /**
     * Selects the book-info collection documents whose corpNo_ equals the handle's corp and opens
     * the query, so callers can test eof before reading.
     */
    private static MongoQuery bookInfo(IHandle handle) {
        MongoQuery mongo = new MongoQuery(handle);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", handle.getCorpNo());
        return mongo.open();
    }
}
