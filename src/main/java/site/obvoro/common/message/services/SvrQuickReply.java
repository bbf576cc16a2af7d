/*
 * Manages the caller's quick replies; mine scopes queries to the caller's corp and user code, so
 * list and insert go through that scope, and delete adds the same pair plus the uid.
 */
package site.obvoro.common.message.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.message.entity.QuickReplyEntity;

/**
 * 当前用户的快速回复
 */
@Component
public class SvrQuickReply implements IService {

    /** 当前用户的快速回复 uid_、reply_content_ */
    public DataSet list(IHandle handle, DataRow headIn) {
        return mine(handle).dataSet().setOk();
    }

    /** 新增一条快速回复 Content_ */
    public DataSet setReplyContent(IHandle handle, DataRow headIn) throws DataValidateException {
        // Trimmed first, so whitespace-only input counts as empty and is rejected.
        String content = headIn.getString("Content_").trim();
        DataValidateException.stopRun("快速回复内容不允许为空", content.isEmpty());
        // Inserts through the scoped set, setting only content and creation time.
        mine(handle).insert(item -> {
            item.setReply_content_(content);
            item.setCreate_time_(new Datetime());
        });
        return new DataSet().setOk();
    }

    /** 删除当前用户的快速回复 UID_ */
    public DataSet delReplyContent(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityMany<QuickReplyEntity> many = EntityMany.open(handle, QuickReplyEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("user_code_", handle.getUserCode())
                        .eq("uid_", headIn.getInt("UID_")));
        // A uid owned by another user fails the same way, because the filter excludes it.
        DataValidateException.stopRun("快速回复不存在", many.isEmpty());
        // uid_ is the key, so at most one row goes.
        many.deleteAll();
        return new DataSet().setOk();
    }

    private static EntityMany<QuickReplyEntity> mine(IHandle handle) {
        return EntityMany.open(handle, QuickReplyEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("user_code_", handle.getUserCode()));
    }
}
