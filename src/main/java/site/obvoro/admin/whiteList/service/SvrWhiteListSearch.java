/*
 * Lists whitelist entries of the caller's corp. Each head field narrows the result only when it is
 * filled, so with all three empty every entry of the corp is returned.
 */
package site.obvoro.admin.whiteList.service;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;

@Component
@Scope("prototype")
@Description("查询白名单信息")
public class SvrWhiteListSearch extends CustomEntityService<SvrWhiteListSearch.HeadInEntity, EmptyEntity, EmptyEntity, WhiteListEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "类型", length = 11)
        String type_;

        @Column(name = "状态", length = 11)
        String status_;

        @Column(name = "查询条件", length = 20)
        String searchText;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        return EntityMany.open(handle, WhiteListEntity.class, where -> {
            // The corp filter and every other condition sit inside this null check, so a null head
            // adds no conditions at all.
            if (headIn != null) {
                //安全的做法
                where.eq("corp_no_", handle.getCorpNo());
                if (!Utils.isEmpty(headIn.type_)) {
                    where.eq("type_", headIn.type_);
                }
                if (!Utils.isEmpty(headIn.status_)) {
                    where.eq("status_", headIn.status_);
                }
                // searchText is matched with like against value_ or remark_. For example, type_ =
                // 1 and searchText abc give a corp filter, a type filter and a value_-or-remark_
                // match on abc.
                if (!Utils.isEmpty(headIn.searchText)) {
                    where.AND().like("value_", headIn.searchText, SqlWhere.LinkOptionEnum.All)
                            .or().like("remark_", headIn.searchText, SqlWhere.LinkOptionEnum.All);
                }
            }
        }).dataSet().setOk();
    }
}
