/*
 * Keeps the attachment register of each order in s_issue_attachment. download lists an order's
 * entries in UID_ order, and append inserts one entry stamped with the current user and time.
 * delete removes entries by order and file name and fails when nothing matched. Only register rows
 * are read or written here; stored file contents are never touched.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 工单附件的登记（s_issue_attachment）；文件本身存于 MongoDB（MongoOSS），object_url_ 为其文件名
 */
@Component
public class SvrIssueAttachment implements IService {

    /** 工单 issue_ 的附件 */
    @DataValidate(value = "issue_", name = "工单号")
    public DataSet download(IHandle handle, DataRow headIn) {
        // issue_ and upload_user_ are also returned as issue_code_ and create_user_, so callers
        // can read either name.
        return new ParamQuery("select *,issue_ as issue_code_,upload_user_ as create_user_ from s_issue_attachment where corp_no_=? and issue_=? order by UID_",
                handle.getCorpNo(), headIn.getString("issue_")).open().setOk();
    }

    /** 登记工单 issue_ 的附件（object_url_ 为其在文件库中的文件名） */
    @DataValidate(value = "issue_", name = "工单号")
    @DataValidate(value = "object_url_", name = "文件")
    public boolean append(IHandle handle, DataRow headIn) {
        // upload_user_ and upload_time_ come from the session and the clock, never from the
        // request.
        new ParamQuery("insert into s_issue_attachment (corp_no_,issue_,object_url_,file_name_,file_type_,file_size_,"
                + "upload_user_,upload_time_) values (?,?,?,?,?,?,?,?)", handle.getCorpNo(), headIn.getString("issue_"),
                headIn.getString("object_url_"), headIn.getString("file_name_"), headIn.getString("file_type_"),
                headIn.getDouble("file_size_"), handle.getUserCode(), new Datetime()).execute();
        return true;
    }

    /** 删除工单 issue_ 的附件 file_name_ 的登记 */
    @DataValidate(value = "issue_", name = "工单号")
    @DataValidate(value = "file_name_", name = "文件名")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Deletes every entry of this order that has that file name, not just one row; a count of
        // zero means nothing matched and is reported as a missing attachment.
        if (new ParamQuery("delete from s_issue_attachment where corp_no_=? and issue_=? and file_name_=?", handle.getCorpNo(),
                headIn.getString("issue_"), headIn.getString("file_name_")).execute() == 0)
            throw new WorkingException("附件不存在：%s", headIn.getString("file_name_"));
        return true;
    }
}
