/*
 * Serves client installers from the version table. It lists the newest release of each client,
 * returns one client's history, returns a download link by UID_, and answers update checks. The
 * shared LATEST predicate picks the newest row per AppCode_. client compares that row's Version_
 * with the installed one, segment by segment as numbers.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 客户端的下载与更新（表 s_client_version）
 */
@Component
public class SvrInstall implements IService {
    /**
     * A row is latest when no row of the same AppCode_ has a later AppDate_, or the same AppDate_
     * and a larger UID_, so equal dates still leave a single row.
     */
    private static final String LATEST = "not exists (select 1 from s_client_version n where n.AppCode_=v.AppCode_"
            + " and (n.AppDate_>v.AppDate_ or (n.AppDate_=v.AppDate_ and n.UID_>v.UID_)))";

    /** 各客户端（定制版与否依 Custom_）的最新版本，每个 AppCode_ 一笔 */
    public DataSet clients(IHandle handle, DataRow headIn) {
        return new ParamQuery("select * from s_client_version v where v.Custom_=? and " + LATEST,
                headIn.getBoolean("Custom_")).add("order by v.AppCode_").open().setOk();
    }

    /** 客户端 AppCode_ 的最新版本（在表头）与各历史版本（新者在前，CreateDate 为其发布日） */
    @DataValidate(value = "AppCode_", name = "应用代码")
    public DataSet findAPP(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select v.*,date(v.AppDate_) as CreateDate from s_client_version v")
                .add("where v.AppCode_=? order by v.AppDate_ desc,v.UID_ desc", headIn.getString("AppCode_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("应用 %s 不存在", headIn.getString("AppCode_")));
        // Rows are sorted newest first, so copying the current (first) row fills the head with the
        // latest version.
        dataOut.head().copyValues(dataOut.current());
        return dataOut.setOk();
    }

    /** 版本 UID_ 的下载地址 DownloadUrl_，无此版本时无记录 */
    @DataValidate(value = "UID_", name = "版本编号")
    public DataSet download(IHandle handle, DataRow headIn) {
        return new ParamQuery("select UID_,AppCode_,Version_,DownloadUrl_ from s_client_version where UID_=?",
                headIn.getInt("UID_")).open().setOk();
    }

    /** 已安装 CurVersion_ 的客户端 AppCode_ 的更新：有较新版本时为其一笔（updateUID 为其编号），否则报已是最新版本 */
    @DataValidate(value = "AppCode_", name = "应用代码")
    public DataSet client(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select v.*,v.UID_ as updateUID from s_client_version v where v.AppCode_=? and " + LATEST,
                headIn.getString("AppCode_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("应用 %s 不存在", headIn.getString("AppCode_")));
        // Zero or less means the installed version is equal or newer. For example, latest 1.2
        // against installed 1.2.0 compares equal and is refused.
        if (compare(dataOut.getString("Version_"), headIn.getString("CurVersion_")) <= 0)
            throw new WorkingException("当前已是最新版本");
        return dataOut.setOk();
    }

    /** 按各段数字比较版本号，如 1.10.0 大于 1.9.2 */
    private static int compare(String version, String other) {
        // An empty CurVersion_ becomes no segments, so each of its segments counts as 0 and any
        // nonzero latest version is newer.
        String[] a = version.split("\\."), b = other.isEmpty() ? new String[0] : other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    private static int number(String text) {
        // A segment that is not all digits, such as 3-beta, counts as 0.
        return text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }
}
