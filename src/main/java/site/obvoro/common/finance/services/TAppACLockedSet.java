/*
 * Maintains the period-closing rows of ACLockedSetEntity for the caller's account set. InitYM
 * creates the current month's row if it is absent, and Download lists rows with user names looked
 * up through UserList. Modify rewrites the three lock flags of one existing month, and
 * getAcLockedYM reports the latest month whose finance lock is set. Modify throws when the month
 * has no row, so the row has to exist first, for example through InitYM.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.ACLockedSetEntity;

/**
 * 帐套的关账设置：每个年月一行，业务（Locked_）、财务子系统（AcLocked_）与总帐（GaccLocked_）各自关账
 */
@Component
public class TAppACLockedSet implements IService {

    /** 本帐套尚无当前年月的关账记录时建立之（未关账） */
    public boolean InitYM(IHandle handle, DataRow headIn) {
        // The current month as yyyyMM, which together with the corp number forms the key.
        String ym = new Datetime().getYearMonth();
        // orElseInsert runs the lambda only when no row exists, so repeated calls leave an
        // existing month unchanged; the lock flags keep their false defaults.
        EntityOne.open(handle, ACLockedSetEntity.class, handle.getCorpNo(), ym).orElseInsert(item -> {
            item.setYM_(ym);
            item.setAppUser_(handle.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateUser_(handle.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
        return true;
    }

    /** 本帐套的关账记录，YM 起（含）或 YM_ 该月，按年月排序；另带 UpdateName、AppName */
    public DataSet Download(IHandle handle, DataRow headIn) {
        // Both filters can apply at once: YM_ picks one month, and YM keeps months from YM onward.
        // For example, YM 202403 with YM_ 202402 gives no rows.
        DataSet dataOut = EntityMany.open(handle, ACLockedSetEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("YM_"))
                where.eq("YM_", headIn.getString("YM_"));
            if (headIn.hasValue("YM"))
                where.gte("YM_", headIn.getString("YM"));
        }).dataSet();
        // Sorts in memory by YM_ text, in ascending order; the yyyyMM form makes this month order.
        dataOut.records().sort((a, b) -> a.getString("YM_").compareTo(b.getString("YM_")));
        for (DataRow row : dataOut) {
            // Adds display names for the update and create users, looked up row by row.
            row.setValue("UpdateName", UserList.getName(row.getString("UpdateUser_")));
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
        }
        // Moves the cursor back to the first row after the loop left it at the end.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 以 ATag_ 锁定（true）或解除（false）年月 YM_ 所勾选的关账，未勾选的关账一并解除 */
    @DataValidate(value = "YM_", name = "关账年月")
    public boolean Modify(IHandle handle, DataRow headIn) throws WorkingException {
        String ym = headIn.getString("YM_");
        // ATag_ has to be sent, because its value decides every flag below.
        if (!headIn.has("ATag_"))
            throw new WorkingException("请选择锁定或解除锁定");
        boolean lock = headIn.getBoolean("ATag_");
        EntityOne.open(handle, ACLockedSetEntity.class, handle.getCorpNo(), ym)
                .isEmptyThrow(() -> new WorkingException(String.format("年月 %s 的关账记录不存在", ym)))
                .update(item -> {
                    // Each flag is lock && requested; for example, ATag_ true with Locked_ true
                    // and AcLocked_ false stores true and false. ATag_ false clears all three
                    // whatever is ticked.
                    item.setLocked_(lock && headIn.getBoolean("Locked_"));
                    item.setAcLocked_(lock && headIn.getBoolean("AcLocked_"));
                    item.setGaccLocked_(lock && headIn.getBoolean("GaccLocked_"));
                    item.setUpdateUser_(handle.getUserCode());
                    item.setUpdateDate_(new Datetime());
                });
        return true;
    }

    /** 财务已关账的最后年月 YM_，无则为当前年月 */
    public DataSet getAcLockedYM(IHandle handle, DataRow headIn) {
        // Takes the greatest YM_ among rows with AcLocked_ true; string max works because YM_ is
        // yyyyMM. With no such row, the current month is returned.
        String ym = EntityMany.open(handle, ACLockedSetEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("AcLocked_", true)).stream()
                .map(ACLockedSetEntity::getYM_).max(String::compareTo).orElse(new Datetime().getYearMonth());
        // Returns one row holding only YM_.
        return new DataSet().append().setValue("YM_", ym).setOk();
    }
}
