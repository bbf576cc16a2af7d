/*
 * Updates one whitelist entry found by UID within the caller's corp and changes only the fields
 * the request fills in. The UID is required by validateHeadIn, a missing row raises
 * WorkingException, and the service returns an empty data set marked ok.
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
@Description("修改单个白名单信息")
public class SvrWhiteListModify extends CustomEntityService<SvrWhiteListModify.HeadInEntity, EmptyEntity, EmptyEntity, WhiteListEntity> {

    /**
     * UID_ selects the row; the other four fields are optional new values.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "ID", length = 11)
        String UID_;

        @Column(name = "类型", length = 11)
        String type_;

        @Column(name = "值", length = 20)
        String value_;

        @Column(name = "状态", length = 11)
        String status_;

        @Column(name = "备注", length = 100)
        String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // The corp_no_ filter keeps the update inside the caller's own corp.
        EntityOne.open(handle, WhiteListEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("UID_", headIn.UID_))
                .isEmptyThrow(() -> new WorkingException("该数据不存在"))
                .update(item -> {
                    // Each field is written only when non-empty, so a request carrying only
                    // status_ = 1 changes the status and leaves type, value and remark as they
                    // were; none of these fields can be set to empty through this service.
                    if (!Utils.isEmpty(headIn.type_))
                        item.setType_(headIn.type_);
                    if (!Utils.isEmpty(headIn.value_))
                        item.setValue_(headIn.value_);
                    if (!Utils.isEmpty(headIn.status_))
                        item.setStatus_(headIn.status_);
                    if (!Utils.isEmpty(headIn.remark_))
                        item.setRemark_(headIn.remark_);
                });

        return new DataSet().setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // An empty UID_ is rejected with the message UID不能为空.
        DataValidateException.stopRun("UID不能为空", Utils.isEmpty(head.UID_));
    }
}
