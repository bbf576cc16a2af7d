/*
 * Queue that creates an employee record in PhrStaff for the current company. append serializes the
 * given row to JSON and queues it. execute later rebuilds the row from that JSON and inserts one
 * record, so the queued row's field names must match those execute reads.
 */
package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.CustomMessageData;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 新增帐号后建立其员工档案（表 PhrStaff）：姓名、手机、部门、职位、薪资方案与入职日期等
 */
@Component
public class QueueAccountToStaff extends AbstractObjectQueue<QueueAccountToStaff.StaffData> {

    /** 员工档案的各栏位值（JSON） */
    public static class StaffData extends CustomMessageData {
        /**
         * JSON of the source row; a null or empty value fails validate.
         */
        private String staff;

        @Override
        public boolean validate() {
            return staff != null && !staff.isEmpty();
        }
    }

    @Override
    public Class<StaffData> getClazz() {
        return StaffData.class;
    }

    /** 写入以 head 的 Name_、Mobile_、IDNumber_、IDAddress_、DeptCode_、Position_、CalculatePlan_ 与各日期建立员工档案的消息 */
    public int append(IHandle handle, DataRow head) {
        StaffData data = new StaffData();
        data.staff = head.json();
        return append(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, StaffData data) {
        // Dates are passed as strings, in whatever form the queued row held them.
        DataRow head = new DataRow().setJson(data.staff);
        new ParamQuery("insert into PhrStaff (CorpNo_,Name_,Mobile_,IDNumber_,IDAddress_,DeptCode_,Position_,CalculatePlan_,"
                + "EntryDate_,ChangeDate_,ContractEndDate_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), head.getString("Name_"),
                head.getString("Mobile_"), head.getString("IDNumber_"), head.getString("IDAddress_"), head.getString("DeptCode_"),
                head.getString("Position_"), head.getString("CalculatePlan_"), head.getString("EntryDate_"),
                head.getString("ChangeDate_"), head.getString("ContractEndDate_")).execute();
        // Reports success once the insert call returns.
        return true;
    }
}
