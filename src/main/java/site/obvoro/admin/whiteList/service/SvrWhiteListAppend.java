/*
 * Adds one whitelist entry for the caller's corp and refuses the insert when a row with the same
 * corp, type and value already exists.
 */
package site.obvoro.admin.whiteList.service;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;
import site.obvoro.common.core.WorkingException;

@Component
@Scope("prototype")
@Description("新增白名单信息")
public class SvrWhiteListAppend extends CustomEntityService<SvrWhiteListAppend.HeadInEntity, EmptyEntity, EmptyEntity, WhiteListEntity> {

    /**
     * Request head fields; the declared lengths cap each one, for example 20 for value_ and 100
     * for remark_.
     */
    public static class HeadInEntity extends CustomEntity {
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
        //打开数据主表
        EntityOne.open(handle, WhiteListEntity.class, new String[]{handle.getCorpNo(), headIn.type_, headIn.value_})
                //输出程序员自定义的异常
                .isPresentThrow(() -> new WorkingException("该类型和值已存在这样的数据"))
                .orElseInsert(item -> {
                    item.setType_(headIn.type_);
                    item.setValue_(headIn.value_);
                    item.setStatus_(headIn.status_);
                    item.setRemark_(headIn.remark_);
                });

        // Returns an empty data set marked ok; the caller gets no copy of the inserted row.
        return new DataSet().setOk();
    }
}
