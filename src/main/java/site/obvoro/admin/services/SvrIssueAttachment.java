package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 工单附件的登记（s_issue_attachment）；文件本身存于 MongoDB（MongoOSS），object_url_ 为其文件名
 */
@Component
public class SvrIssueAttachment implements IService {

    /** 工单 issue_ 的附件 */
    @DataValidate(value = "issue_", name = "工单号")
    public DataSet download(IHandle handle, DataRow headIn) {
        return new ParamQuery("select * from s_issue_attachment where corp_no_=? and issue_=? order by UID_",
                handle.getCorpNo(), headIn.getString("issue_")).open().setOk();
    }
}
