/*
 * Searches menus that are level two, in use and not hidden. Correlated subqueries count the corp's
 * orders and the user's collections for each menu. The optional SearchText_ filter is matched
 * against name, code and form number. Each result row is then copied with a status code worked out
 * from the order type, the order count or a permission check.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.security.menu.MenuStatusEnum;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.common.core.ParamQuery;

/**
 * 搜索系统菜单（表 s_menus）
 */
@Component
public class SvrSearchMenu implements IService {

    /**
     * 使用中的表单菜单，SearchText_ 为空时为全部，否则为名称或代码含此文字、或编号等于此数字者。各笔另有 MenuStatus（0 可使用、1 已订购、
     * 2 未订购、3 当前角色不可用）、IsCollect（已收藏为常用菜单）与 menu_icon_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The parameters are added in placeholder order: corp for the order count, corp and user
        // for the collection count, then level and status.
        ParamQuery query = new ParamQuery("select m.Code_,m.Name_,m.FormNo_,m.ProcCode_,m.Parent_,m.Remark_,m.OrderType_,m.Icon_,")
                .add("(select count(*) from s_menu_order o where o.CorpNo_=? and o.MenuCode_=m.Code_) as Ordered_,",
                        handle.getCorpNo())
                .add("(select count(*) from s_user_menu u where u.CorpNo_=? and u.UserCode_=? and u.MenuCode_=m.Code_) as Collected_",
                        handle.getCorpNo(), handle.getUserCode())
                .add("from s_menus m where m.Level_=? and m.Status_=? and m.Hide_=0", MenuLevelEnum.二级, MenuStatusEnum.使用中);
        String text = headIn.getString("SearchText_").trim();
        if (!text.isEmpty()) {
            String like = "%" + text + "%";
            // FormNo_ is matched only for an optionally signed number of up to nine digits, so
            // parseInt cannot overflow. For example, "-5" also matches FormNo_=-5, while a
            // ten-digit text matches only name or code.
            if (Utils.isNumeric(text) && text.matches("[-+]?\\d{1,9}"))
                query.add("and (m.Name_ like ? or m.Code_ like ? or m.FormNo_=?)", like, like, Integer.parseInt(text));
            else
                query.add("and (m.Name_ like ? or m.Code_ like ?)", like, like);
        }
        DataSet dataOut = new DataSet();
        for (DataRow row : query.add("order by m.FormNo_,m.Code_").open()) {
            int status;
            // For order-type menus the status is 1 when the corp has an order and 2 otherwise.
            // Other menus get 0 when SecurityPolice allows their ProcCode_ and 3 when it does not.
            if (row.getInt("OrderType_") == 1)
                status = row.getInt("Ordered_") > 0 ? 1 : 2;
            else
                status = SecurityPolice.check(handle, row.getString("ProcCode_")) ? 0 : 3;
            // Six columns are copied over; Ordered_, Collected_, OrderType_ and Icon_ become the
            // derived fields.
            dataOut.append().copyRecord(row, "Code_", "Name_", "FormNo_", "ProcCode_", "Parent_", "Remark_")
                    .setValue("MenuStatus", status)
                    .setValue("IsCollect", row.getInt("Collected_") > 0)
                    .setValue("menu_icon_", row.getString("Icon_"));
        }
        // first() moves the cursor back to the first row after the appends.
        dataOut.first();
        return dataOut.setOk();
    }
}
