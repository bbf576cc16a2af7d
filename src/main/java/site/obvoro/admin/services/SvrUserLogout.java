/*
 * Returns the current user's two most recent login times, read from that user's session rows, so
 * they can be shown at logout.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IService;

import java.util.Comparator;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CurrentUserEntity;

/**
 * 用户退出前的登录信息
 */
@Component
public class SvrUserLogout implements IService {

    /**
     * 当前用户最近两次的登录时间 LoginTime_：第一笔为本次，第二笔为上次
     */
    public DataSet getLoginTime(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // All session rows of the user are loaded and sorted newest first in memory, then cut to
        // two; with one row a single record is returned, and with none the set is empty.
        EntityMany.open(handle, CurrentUserEntity.class, where -> where.eq("UserCode_", handle.getUserCode()))
                .stream()
                .sorted(Comparator.comparing(CurrentUserEntity::getLoginTime_).reversed())
                .limit(2)
                .forEach(item -> dataOut.append().setValue("LoginTime_", item.getLoginTime_()));
        // The cursor is moved back to the first record after the appends.
        dataOut.first();
        return dataOut.setOk();
    }
}
