/*
 * Lets the current user see the alert projects in s_mail_project and replace their own
 * subscriptions in s_mail_subscribe. check lists every project, says whether the user is
 * subscribed, and says whether SecurityPolice grants the project's ProcCode_. changeService first
 * validates every requested project and permission, and only then deletes and reinserts the user's
 * rows. A rejected request therefore throws before anything is removed.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 自动预警订阅：各预警项目（表 s_mail_project）由当前用户订阅（表 s_mail_subscribe），须有其权限代码
 */
@Component
public class TAppMailService implements IService {

    /** 各预警项目 Project_、Subject_，当前用户可否订阅 Execute 与是否已订阅 Checked */
    public DataSet check(IHandle handle, DataSet dataIn) {
        // The left join keeps projects that have no subscription. The corp and user filters sit in
        // the join condition, so those projects still appear, and UID_ is not null becomes
        // Checked.
        DataSet dataOut = new ParamQuery("select p.Project_,p.Subject_,p.ProcCode_,s.UID_ is not null as Checked from s_mail_project p"
                + " left join s_mail_subscribe s on s.Project_=p.Project_ and s.CorpNo_=? and s.UserCode_=? order by p.Project_",
                handle.getCorpNo(), handle.getUserCode()).open();
        for (DataRow row : dataOut) {
            row.setValue("Execute", SecurityPolice.check(handle, row.getString("ProcCode_")));
            // Re-stores Checked through getBoolean, so the row holds a boolean rather than
            // whatever type the query returned.
            row.setValue("Checked", row.getBoolean("Checked"));
        }
        return dataOut.setOk();
    }

    /** 当前用户的订阅改为 dataIn 各行的项目 Project_ */
    public DataSet changeService(IHandle handle, DataSet dataIn) throws WorkingException {
        // Validation pass: every row must name an existing project that the user is permitted to
        // run, before anything is written.
        for (DataRow row : dataIn) {
            DataSet project = new ParamQuery("select ProcCode_ from s_mail_project where Project_=?", row.getString("Project_")).open();
            if (project.eof())
                throw new WorkingException(String.format("预警项目 %s 不存在", row.getString("Project_")));
            if (!SecurityPolice.check(handle, project.getString("ProcCode_")))
                throw new WorkingException(String.format("您没有订阅 %s 的权限", row.getString("Project_")));
        }
        // Replace-all: the user's old subscriptions are removed and an insert runs for each dataIn
        // row, duplicates included. An empty dataIn therefore unsubscribes the user from
        // everything.
        new ParamQuery("delete from s_mail_subscribe where CorpNo_=? and UserCode_=?", handle.getCorpNo(), handle.getUserCode()).execute();
        for (DataRow row : dataIn)
            new ParamQuery("insert into s_mail_subscribe (CorpNo_,UserCode_,Project_) values (?,?,?)", handle.getCorpNo(),
                    handle.getUserCode(), row.getString("Project_")).execute();
        return new DataSet().setOk();
    }
}
