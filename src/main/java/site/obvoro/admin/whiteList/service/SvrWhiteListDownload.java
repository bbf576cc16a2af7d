/*
 * Fetches one whitelist entry by UID within the caller's corp and returns it as an ok data set,
 * throwing WorkingException when nothing matches.
 */
package site.obvoro.admin.whiteList.service;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;
import site.obvoro.common.core.WorkingException;

@Component
@Scope("prototype")
@Description("查询单个白名单信息")
public class SvrWhiteListDownload extends CustomEntityService<SvrWhiteListDownload.HeadInEntity, EmptyEntity, EmptyEntity, WhiteListEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "UID", length = 11)
        String UID_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // Filtering on corp_no_ as well as UID_ means a UID belonging to another corp is reported
        // as not existing.
        return EntityOne.open(handle, WhiteListEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo());
            where.eq("UID_", headIn.UID_);
        }).isEmptyThrow(() -> new WorkingException("该数据不存在"))
                .dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // An empty UID_ is rejected with the message UID不能为空.
        DataValidateException.stopRun("UID不能为空", Utils.isEmpty(head.UID_));
    }
}
