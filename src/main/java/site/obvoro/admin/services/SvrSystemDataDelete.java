/*
 * Handles corp data deletion requests in s_corp_data_delete. append gives each request a number
 * made of "DD", yyMMdd and a four-digit sequence, and records one boolean per TABLES key.
 * confirmDelete and invalid both go through pending, which lets only un-deleted requests pass.
 * close then records the final status, updater and time. confirmDelete deletes the corp's rows in
 * the tables of each checked item, and when ChkTran_ is off and TranDate_ is set it deletes the
 * older voucher headers.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.admin.system.entity.CorpDateDeleteEntity;
import site.obvoro.admin.system.entity.CorpDateDeleteEntity.DeleteStatusEnum;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 帐套系统数据删除：申请（append）、查询（search）、确认删除（confirmDelete）与作废（invalid）
 */
@Component
public class SvrSystemDataDelete implements IService {

    /** 各删除项目对应的数据表（按帐套 CorpNo_ 删除；表不存在时略过） */
    private static final Map<String, List<String>> TABLES = Map.of(
            "ChkTran_", List.of("t_workflow", "TranB1H", "TranB2H", "TranA2H", "t_tbchangelog"),
            "ChkPart_", List.of("PartInfo"),
            "ChkAC_", List.of("ac_lockedset"),
            "ChkSup_", List.of("SupInfo"),
            "ChkCus_", List.of("CusInfo"),
            "ChkOther_", List.of("s_userlogs", "s_sync_erp_status", "s_report_print"),
            "ChkCaptain", List.of(),
            "ChkDriver", List.of(),
            "ChkCar", List.of());

    /** 登记本帐套的删除申请，各 Chk 栏非空即为勾选，TranDate_ 为删除此日期之前的单据 */
    public DataSet append(IHandle handle, DataRow headIn) {
        // The prefix is 8 characters: "DD" and the six-digit date.
        String prefix = "DD" + new Datetime().asLocalDateTime().format(DateTimeFormatter.ofPattern("yyMMdd"));
        // like with the prefix finds the highest number issued today.
        DataSet last = new ParamQuery("select max(DeleteNo_) as DeleteNo_ from s_corp_data_delete where DeleteNo_ like ?",
                prefix + "%").open();
        // substring(8) takes the sequence after the prefix. A maximum ending in 0007 gives 0008,
        // and no number for the day gives 0001. %04d only pads, so a sequence above 9999 gets five
        // digits.
        String deleteNo = prefix + String.format("%04d",
                last.getString("DeleteNo_").isEmpty() ? 1 : Integer.parseInt(last.getString("DeleteNo_").substring(8)) + 1);
        List<String> fields = new ArrayList<>(List.of("DeleteNo_", "CorpNo_", "TranDate_", "Status_", "AppUser_", "AppDate_"));
        // An absent TranDate_ is stored as "", which confirmDelete treats as no date limit.
        List<Object> values = new ArrayList<>(List.of(deleteNo, handle.getCorpNo(),
                headIn.hasValue("TranDate_") ? headIn.getString("TranDate_") : "", DeleteStatusEnum.未删除,
                handle.getUserCode(), new Datetime()));
        // Columns and values are appended together, so they stay aligned whatever order Map.of
        // iterates in. A field counts as checked when it has any value.
        for (String field : TABLES.keySet()) {
            fields.add(field);
            values.add(headIn.hasValue(field));
        }
        // One placeholder is generated per column.
        MysqlQuery.execute(String.format("insert into s_corp_data_delete (%s) values (%s)", String.join(",", fields),
                String.join(",", Collections.nCopies(fields.size(), "?"))), values);
        return new DataSet().append().setValue("DeleteNo_", deleteNo).setOk();
    }

    /** 删除申请，可选条件：CorpNo_（包含）、Start_Date 至 End_Date（申请日）、Status_；另带帐套简称 ShortName_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, CorpDateDeleteEntity.class, where -> {
            if (headIn.hasValue("CorpNo_"))
                where.like("CorpNo_", headIn.getString("CorpNo_"), SqlWhere.LinkOptionEnum.All);
            if (headIn.hasValue("Start_Date"))
                where.gte("AppDate_", headIn.getString("Start_Date"));
            if (headIn.hasValue("End_Date"))
                where.lte("AppDate_", headIn.getString("End_Date").substring(0, 10) + " 23:59:59");
            if (headIn.hasValue("Status_"))
                where.eq("Status_", headIn.getInt("Status_"));
        }).dataSet();
        for (DataRow row : dataOut)
            row.setValue("ShortName_", OurInfoList.getShortName(row.getString("CorpNo_")));
        // first() resets the cursor after the loop above.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 执行未删除的申请 DeleteNo_：删除其帐套勾选项目的数据（另有 TranDate_ 时删除此日期之前的单据），并记下执行人与时间 */
    @DataValidate(value = "DeleteNo_", name = "申请单号")
    public boolean confirmDelete(IHandle handle, DataRow headIn) throws WorkingException {
        // pending throws for a missing, deleted or voided request before any data is touched.
        CorpDateDeleteEntity item = pending(handle, headIn.getString("DeleteNo_"));
        // Loading the entity into a DataRow lets the Chk flags be read by their TABLES key names.
        DataRow row = new DataRow().loadFromEntity(item);
        for (Map.Entry<String, List<String>> entry : TABLES.entrySet()) {
            // Items with an empty table list, such as ChkCar, delete nothing.
            if (row.getBoolean(entry.getKey())) {
                for (String table : entry.getValue())
                    MysqlQuery.execute(String.format("delete from %s where CorpNo_=?", table), List.of(item.getCorpNo_()));
            }
        }
        // When ChkTran_ is checked, these tables are already fully cleared for the corp, so the
        // date-limited delete runs only otherwise. It removes headers with TBDate_ strictly before
        // TranDate_.
        if (!row.getBoolean("ChkTran_") && row.hasValue("TranDate_")) {
            for (String table : List.of("TranB1H", "TranB2H", "TranA2H"))
                MysqlQuery.execute(String.format("delete from %s where CorpNo_=? and TBDate_<?", table),
                        List.of(item.getCorpNo_(), row.getString("TranDate_")));
        }
        // The status is set after the deletes; if a delete throws, close is not reached and the
        // request stays 未删除.
        close(handle, item.getDeleteNo_(), DeleteStatusEnum.已删除);
        return true;
    }

    /** 作废未删除的申请 DeleteNo_ */
    @DataValidate(value = "DeleteNo_", name = "申请单号")
    public boolean invalid(IHandle handle, DataRow headIn) throws WorkingException {
        // Going through pending means only an un-deleted request can be voided.
        close(handle, pending(handle, headIn.getString("DeleteNo_")).getDeleteNo_(), DeleteStatusEnum.已作废);
        return true;
    }

    /**
     * The error message says 删除 for a deleted request and 作废 for any other status that is not 未删除.
     */
    private static CorpDateDeleteEntity pending(IHandle handle, String deleteNo) throws WorkingException {
        CorpDateDeleteEntity item = EntityOne.open(handle, CorpDateDeleteEntity.class, deleteNo)
                .orElseThrow(() -> new WorkingException(String.format("删除申请 %s 不存在", deleteNo)));
        if (item.getStatus_() != DeleteStatusEnum.未删除)
            throw new WorkingException(String.format("删除申请 %s 已%s，不可再处理", deleteNo,
                    item.getStatus_() == DeleteStatusEnum.已删除 ? "删除" : "作废"));
        return item;
    }

    /**
     * The entity is opened again by number and its status, updater and update date are written.
     */
    private static void close(IHandle handle, String deleteNo, DeleteStatusEnum status) {
        EntityOne.open(handle, CorpDateDeleteEntity.class, deleteNo).update(item -> {
            item.setStatus_(status);
            item.setUpdateUser_(handle.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
    }
}
