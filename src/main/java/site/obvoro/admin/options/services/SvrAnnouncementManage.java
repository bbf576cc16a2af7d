/*
 * Publishes and maintains platform announcements in s_announcement, scoped to an account set. The
 * set is taken from CorpNo_ when the request carries it, otherwise from the session. download both
 * returns a full row and serves as the existence check for modify and modifyState, which then
 * update by the row's UID_. append generates the announcement code. The pin expiry TopDate_ is
 * always derived as the publish time plus TopTime_ days.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.AnnouncementState;
import site.obvoro.common.core.ParamQuery;

/**
 * 平台公告（s_announcement）的发布与维护；帐套取 CorpNo_，无则为当前帐套
 */
@Component
public class SvrAnnouncementManage implements IService {

    /** 公告列表，置顶中的在前，再按发布时间新的在前；可按 SearchText_（标题）、State_、Platform_、PublishDate_（此时之前发布）、MaxRecord_ 查询 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Selects only list columns; Value_ and Remark_ are left for download.
        ParamQuery query = new ParamQuery("select Code_,Platform_,Title_,State_,PublishDate_,TopDate_,CreateUser_,UpdateDate_"
                + " from s_announcement where CorpNo_=?", corpNo(handle, headIn));
        if (headIn.hasValue("SearchText_"))
            query.add("and Title_ like ?", "%" + headIn.getString("SearchText_").trim() + "%");
        if (headIn.hasValue("State_"))
            query.add("and State_=?", headIn.getInt("State_"));
        if (headIn.hasValue("Platform_"))
            query.add("and Platform_=?", headIn.getInt("Platform_"));
        if (headIn.hasValue("PublishDate_"))
            query.add("and PublishDate_<=?", headIn.getDatetime("PublishDate_"));
        // TopDate_>now() is 1 for announcements still pinned and 0 otherwise, so sorting it
        // descending lists pinned ones first. Within each part, newer PublishDate_ comes first and
        // UID_ breaks ties.
        query.add("order by TopDate_>now() desc,PublishDate_ desc,UID_ desc");
        // Zero, negative or absent MaxRecord_ adds no limit, so every match is returned.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 新增公告：Opera_ 为 publish 时立即发布，否则待发布；TopTime_ 为置顶天数 */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("公告标题不允许为空", !headIn.hasValue("Title_"));
        // Without PublishDate_, the announcement counts as published at the moment of insertion.
        Datetime publish = headIn.hasValue("PublishDate_") ? headIn.getDatetime("PublishDate_") : new Datetime();
        // GG + 14-digit timestamp to the second + 4 random characters, giving 20 characters. The
        // random tail keeps two inserts within the same second from sharing a code.
        String code = "GG" + new Datetime().asLocalDateTime().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + Utils.getStrRandom(4);
        // Only the exact value publish publishes at once; any other or missing Opera_ gives 待发布.
        AnnouncementState state = "publish".equals(headIn.getString("Opera_")) ? AnnouncementState.已发布 : AnnouncementState.待发布;
        // TopDate_ is publish plus TopTime_ days. E.g. TopTime_ 3 pins the announcement for three
        // days after its publish time. TopTime_ 0 makes TopDate_ equal the publish time, so it is
        // never pinned once published.
        new ParamQuery("insert into s_announcement (CorpNo_,Code_,Platform_,Title_,Value_,Remark_,State_,PublishDate_,TopDate_,"
                + "CreateUser_,CreateDate_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", corpNo(handle, headIn),
                code, headIn.getInt("Platform_"), headIn.getString("Title_"), headIn.getString("Value_"),
                headIn.getString("Remark_"), state.getKey(), publish,
                publish.inc(Datetime.DateType.Day, headIn.getInt("TopTime_")), handle.getUserCode(), new Datetime(),
                handle.getUserCode(), new Datetime()).execute();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", code);
        return dataOut.setOk();
    }

    /** 公告 Code_ 的全部栏位，置于 head */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet ds = new ParamQuery("select * from s_announcement where CorpNo_=? and Code_=?", corpNo(handle, headIn),
                headIn.getString("Code_")).open();
        // Throws when no row matches both account set and code; modify and modifyState rely on
        // this check.
        DataValidateException.stopRun("公告不存在：" + headIn.getString("Code_"), ds.eof());
        DataSet dataOut = new DataSet();
        // The whole row is returned in the head, not as a record, so callers read it with head().
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /** 修改公告 Code_ 的 Title_、Value_、Remark_、PublishDate_ 与置顶天数 TopTime_ */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("公告标题不允许为空", !headIn.hasValue("Title_"));
        // Loads the current row to prove it exists and to get its UID_ and stored PublishDate_.
        DataRow record = download(handle, headIn).head();
        // Keeps the stored publish time when none is sent. TopDate_ is still recomputed from it,
        // so the pin period restarts from that publish time using the new TopTime_.
        Datetime publish = headIn.hasValue("PublishDate_") ? headIn.getDatetime("PublishDate_") : record.getDatetime("PublishDate_");
        new ParamQuery("update s_announcement set Title_=?,Value_=?,Remark_=?,PublishDate_=?,TopDate_=?,UpdateUser_=?,"
                + "UpdateDate_=? where UID_=?", headIn.getString("Title_"), headIn.getString("Value_"),
                headIn.getString("Remark_"), publish, publish.inc(Datetime.DateType.Day, headIn.getInt("TopTime_")),
                handle.getUserCode(), new Datetime(), record.getInt("UID_")).execute();
        return new DataSet().setOk();
    }

    /** 将公告 Code_ 改为状态 State_（发布、撤销或作废），已作废的不可再变更 */
    public DataSet modifyState(IHandle handle, DataRow headIn) throws DataValidateException {
        DataRow record = download(handle, headIn).head();
        AnnouncementState state = AnnouncementState.valueOf(headIn.getInt("State_"));
        // Checks the stored state, not the requested one, so a voided announcement is frozen while
        // any other state may move to any state.
        DataValidateException.stopRun("公告已作废，不可再变更",
                record.getInt("State_") == AnnouncementState.已作废.getKey());
        new ParamQuery("update s_announcement set State_=?,UpdateUser_=?,UpdateDate_=? where UID_=?", state.getKey(),
                handle.getUserCode(), new Datetime(), record.getInt("UID_")).execute();
        return new DataSet().setOk();
    }

    /**
     * A CorpNo_ in the request overrides the session's account set for every operation here.
     */
    private static String corpNo(IHandle handle, DataRow headIn) {
        return headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo();
    }
}
