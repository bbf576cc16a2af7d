/*
 * Manages platform expense bills, with the head in HEAD and line items in BODY, both taken from
 * ExpenserecordHEntity. append creates a draft under a number from newTBNo. download and
 * downloadBody read a bill through getHead, which throws when the bill is missing. modify,
 * modifyBody and deleteBody pass the head to checkDraft so only 未生效 bills change. They write lines
 * through saveBody and end with updateTotal, so the head's amount_ and integral_ are recomputed
 * from the lines after each change. updateStatus moves a bill between draft, effective, voided and
 * back.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * 平台费用单（BY）：单头 s_expenserecord_h 记录帐套 cus_corp_no_ 的消费项目与合计金额 amount_、积分 integral_，
 * 单身 s_expenserecord_b 为各笔使用明细；未生效的单据才可修改，生效、作废与撤销见 updateStatus
 */
@Component
public class SvrExpenseNew implements IService {
    private static final String HEAD = ExpenserecordHEntity.TABLE;
    private static final String BODY = ExpenserecordHEntity.BODY;
    /** 单头及帐套、客户、创建与修改人员的名称 */
    private static final String SELECT_HEAD = "select h.*,o.ShortName_ as cus_corp_name_,o.OwnerCusCode_ as cus_code_,"
            + "c.ShortName_ as cus_name_,a.Name_ as create_name_,u.Name_ as update_name_ from " + HEAD + " h"
            + " left join s_ourinfo o on o.CorpNo_=h.cus_corp_no_ left join CusInfo c on c.Code_=o.OwnerCusCode_"
            + " left join s_userinfo a on a.Code_=h.create_user_ left join s_userinfo u on u.Code_=h.update_user_";

    /** 条件：cus_corp_no_、单据日期 tb_date_from～tb_date_to、status_（-2 为所有状态）、search_text_（单号或备注） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The "where 1=1" base lets each optional condition be appended with a leading "and".
        ParamQuery query = new ParamQuery(SELECT_HEAD + " where 1=1");
        if (headIn.hasValue("cus_corp_no_"))
            query.add("and h.cus_corp_no_=?", headIn.getString("cus_corp_no_"));
        if (headIn.hasValue("tb_date_from"))
            query.add("and h.tb_date_>=?", headIn.getFastDate("tb_date_from"));
        if (headIn.hasValue("tb_date_to"))
            query.add("and h.tb_date_<=?", headIn.getFastDate("tb_date_to"));
        // -2 stands for all statuses, and so does leaving status_ empty. Any other value filters
        // on that ordinal.
        if (headIn.hasValue("status_") && headIn.getInt("status_") != -2)
            query.add("and h.status_=?", headIn.getInt("status_"));
        if (headIn.hasValue("search_text_")) {
            // The text is wrapped in % so it matches anywhere in the number or remark.
            String text = "%" + headIn.getString("search_text_").trim() + "%";
            query.add("and (h.tb_no_ like ? or h.remark_ like ?)", text, text);
        }
        // Newest bills come first, and bills on the same date are in descending number order.
        return query.add("order by h.tb_date_ desc,h.tb_no_ desc").open().setOk();
    }

    /** 为帐套 cus_corp_no_ 新增未生效的单据，返回单号 tb_no_ */
    @DataValidate(value = "cus_corp_no_", name = "帐套代码")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("cus_corp_no_");
        // The target corp must exist in s_ourinfo before a bill can be opened for it.
        if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", corpNo).open().eof())
            throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
        String tbNo = newTBNo();
        // A new bill starts as 未生效, with project 平台使用费 and record type 手动录入, all stored as
        // ordinals. Its amounts are filled in later from its lines.
        new ParamQuery("insert into " + HEAD + " (tb_no_,tb_date_,cus_corp_no_,expense_project_,status_,record_type_,"
                + "create_user_,create_time_,update_user_,update_time_) values (?,?,?,?,?,?,?,?,?,?)", tbNo, new FastDate(),
                corpNo, ExpenserecordHEntity.ExpenseProjectEnum.平台使用费.ordinal(), TBStatusEnum.未生效.ordinal(),
                ExpenserecordHEntity.RecordTypeEnum.手动录入.ordinal(), handle.getUserCode(), new Datetime(),
                handle.getUserCode(), new Datetime()).execute();
        DataSet dataOut = new DataSet();
        // The number is returned in the head so the caller can add lines through modify.
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /** 单据 tb_no_：单头及其明细 */
    @DataValidate(value = "tb_no_", name = "单号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The lines are read with the number from the found head row, after getHead has confirmed
        // the bill exists.
        DataRow head = getHead(headIn.getString("tb_no_"));
        DataSet dataOut = new ParamQuery("select * from " + BODY + " where tb_no_=? order by it_", head.getString("tb_no_"))
                .open();
        // All head columns, including the joined names from SELECT_HEAD, are copied into the
        // result head above the line rows.
        dataOut.head().copyValues(head, head.items().keySet().toArray(new String[0]));
        return dataOut.setOk();
    }

    /** 单据 tb_no_ 的第 it_ 笔明细；单据已非未生效时 final_ 为 true（不可再改） */
    @DataValidate(value = "tb_no_", name = "单号")
    @DataValidate(value = "it_", name = "单序")
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws WorkingException {
        // The head is read only for its status, which becomes final_.
        DataRow head = getHead(headIn.getString("tb_no_"));
        DataSet body = new ParamQuery("select * from " + BODY + " where tb_no_=? and it_=?", headIn.getString("tb_no_"),
                headIn.getInt("it_")).open();
        if (body.eof())
            throw new WorkingException(String.format("单据 %s 没有单序为 %s 的明细", headIn.getString("tb_no_"),
                    headIn.getString("it_")));
        DataSet dataOut = new DataSet();
        // The line's values go into the result head, and the result has no records.
        dataOut.head().copyValues(body.current(), body.current().items().keySet().toArray(new String[0]));
        // final_ is true for any status other than 未生效. For example, an effective bill returns
        // final_=true.
        dataOut.head().setValue("final_", head.getInt("status_") != TBStatusEnum.未生效.ordinal());
        return dataOut.setOk();
    }

    /**
     * 修改单头（tb_date_、cus_corp_no_、expense_project_、remark_，有传入者）及明细：有单序 it_ 者修改该笔，无则增加一笔；
     * 之后重算单头的合计
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        // Head fields come from dataIn's head, and each record of dataIn is one line to save.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        // The draft check comes before any update, so a non-draft bill is left untouched.
        checkDraft(getHead(tbNo));
        // The audit columns are always set. Each head field below is added to the SET list only
        // when the caller sends it.
        ParamQuery update = new ParamQuery("update " + HEAD + " set update_user_=?,update_time_=?", handle.getUserCode(),
                new Datetime());
        if (headIn.hasValue("tb_date_"))
            update.add(",tb_date_=?", headIn.getFastDate("tb_date_"));
        if (headIn.hasValue("cus_corp_no_"))
            update.add(",cus_corp_no_=?", headIn.getString("cus_corp_no_"));
        if (headIn.hasValue("expense_project_"))
            update.add(",expense_project_=?", headIn.getEnum("expense_project_",
                    ExpenserecordHEntity.ExpenseProjectEnum.class).ordinal());
        // remark_ uses has rather than hasValue, so an empty remark sent by the caller clears the
        // stored one.
        if (headIn.has("remark_"))
            update.add(",remark_=?", headIn.getString("remark_"));
        update.add("where tb_no_=?", tbNo).execute();
        // The cursor is reset before the fetch loop walks the line records.
        dataIn.first();
        while (dataIn.fetch()) {
            DataRow row = dataIn.current();
            // A line with it_ updates that existing line, and saveBody raises an error when no
            // such line exists.
            if (row.hasValue("it_"))
                saveBody(tbNo, row);
            else {
                int it = new ParamQuery("select coalesce(max(it_),0)+1 as it_ from " + BODY + " where tb_no_=?", tbNo).open()
                        .getInt("it_");
                // saveBody only updates, so a bare row with the new key is inserted first.
                new ParamQuery("insert into " + BODY + " (tb_no_,it_) values (?,?)", tbNo, it).execute();
                // The new it_ is written into the incoming row so saveBody updates the row just
                // inserted.
                saveBody(tbNo, row.setValue("it_", it));
            }
        }
        // Totals are recomputed once, after every line in the request is saved.
        updateTotal(tbNo);
        return new DataSet().setOk();
    }

    /** 修改一笔明细（tb_no_、it_） */
    @DataValidate(value = "tb_no_", name = "单号")
    @DataValidate(value = "it_", name = "单序")
    public DataSet modifyBody(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tb_no_");
        // The draft check comes before the line is changed.
        checkDraft(getHead(tbNo));
        saveBody(tbNo, headIn);
        updateTotal(tbNo);
        return new DataSet().setOk();
    }

    /** 删除一笔明细（tb_no_、it_） */
    @DataValidate(value = "tb_no_", name = "单号")
    @DataValidate(value = "it_", name = "单序")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tb_no_");
        checkDraft(getHead(tbNo));
        // An affected count of zero means no line had this it_ on the bill.
        if (new ParamQuery("delete from " + BODY + " where tb_no_=? and it_=?", tbNo, headIn.getInt("it_")).execute() == 0)
            throw new WorkingException(String.format("单据 %s 没有单序为 %s 的明细", tbNo, headIn.getString("it_")));
        // The head totals are recomputed without the deleted line.
        updateTotal(tbNo);
        return new DataSet().setOk();
    }

    /**
     * 改变单据状态 status_：未生效者可生效（1）或作废（2）；已生效或已送签者撤销（0 或 3）后回到未生效；已作废者不可再改
     */
    @DataValidate(value = "tb_no_", name = "单号")
    @DataValidate(value = "status_", name = "单据状态")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws WorkingException {
        DataRow head = getHead(headIn.getString("tb_no_"));
        TBStatusEnum current = head.getEnum("status_", TBStatusEnum.class);
        TBStatusEnum target = headIn.getEnum("status_", TBStatusEnum.class);
        // When getEnum gives no constant for the sent status_, the request is rejected.
        if (target == null)
            throw new WorkingException(String.format("单据状态 %s 不正确", headIn.getString("status_")));
        // A voided bill can no longer change status in any direction.
        if (current == TBStatusEnum.已作废)
            throw new WorkingException("单据已作废，不允许再改变状态");
        TBStatusEnum result;
        // From 未生效, only 已生效 or 已作废 are allowed, and the requested status is stored as given.
        if (current == TBStatusEnum.未生效) {
            if (target != TBStatusEnum.已生效 && target != TBStatusEnum.已作废)
                throw new WorkingException("单据未生效，无需撤销");
            result = target;
        } else {
            // From any other live status, 未生效 or 已送签 both act as a cancel, and the stored result
            // is always 未生效. For example, an 已生效 bill sent 已送签 goes back to 未生效, while sending 已生效
            // is refused.
            if (target != TBStatusEnum.未生效 && target != TBStatusEnum.已送签)
                throw new WorkingException(String.format("单据%s，请先撤销", current.name()));
            result = TBStatusEnum.未生效;
        }
        new ParamQuery("update " + HEAD + " set status_=?,update_user_=?,update_time_=? where tb_no_=?", result.ordinal(),
                handle.getUserCode(), new Datetime(), head.getString("tb_no_")).execute();
        DataSet dataOut = new DataSet();
        // The reply carries the status actually stored and work_flow_=false.
        dataOut.head().setValue("status_", result.ordinal()).setValue("work_flow_", false);
        return dataOut.setOk();
    }

    /**
     * SELECT_HEAD is used so the returned row also holds the corp, customer and user names.
     */
    private static DataRow getHead(String tbNo) throws WorkingException {
        DataSet head = new ParamQuery(SELECT_HEAD + " where h.tb_no_=?", tbNo).open();
        if (head.eof())
            throw new WorkingException(String.format("单据 %s 不存在", tbNo));
        return head.current();
    }

    /**
     * Only 未生效 passes. The message drops the first character of the current status name and
     * follows a literal 已.
     */
    private static void checkDraft(DataRow head) throws WorkingException {
        if (head.getInt("status_") != TBStatusEnum.未生效.ordinal())
            throw new WorkingException(String.format("单据 %s 已%s，不允许修改", head.getString("tb_no_"),
                    head.getEnum("status_", TBStatusEnum.class).name().substring(1)));
    }

    /**
     * A line without bill_date_ is dated today.
     */
    private static void saveBody(String tbNo, DataRow row) throws WorkingException {
        FastDate billDate = row.hasValue("bill_date_") ? row.getFastDate("bill_date_") : new FastDate();
        // All six columns are written from the row, so callers send every value of the line, not
        // only those that change.
        int count = new ParamQuery("update " + BODY + " set bill_date_=?,subject_=?,amount_=?,integral_=?,finish_=?,remark_=?"
                + " where tb_no_=? and it_=?", billDate, row.getString("subject_"), row.getDouble("amount_"),
                row.getDouble("integral_"), row.getBoolean("finish_"), row.getString("remark_"), tbNo, row.getInt("it_"))
                .execute();
        // Zero updated rows means the bill has no line with this it_.
        if (count == 0)
            throw new WorkingException(String.format("单据 %s 没有单序为 %s 的明细", tbNo, row.getString("it_")));
    }

    /**
     * Each total is the sum over the bill's lines. coalesce makes a bill with no lines total 0
     * rather than null.
     */
    private static void updateTotal(String tbNo) {
        new ParamQuery("update " + HEAD + " h set amount_=(select coalesce(sum(b.amount_),0) from " + BODY
                + " b where b.tb_no_=h.tb_no_),integral_=(select coalesce(sum(b.integral_),0) from " + BODY
                + " b where b.tb_no_=h.tb_no_) where h.tb_no_=?", tbNo).execute();
    }

    /** 新单号：BY + 年月日 + 当日序号（4 位） */
    static String newTBNo() {
        // The prefix is BY followed by today's date with its dashes removed.
        String prefix = TBType.BY.name() + new FastDate().toString().replace("-", "");
        // The sequence is the count of existing numbers with today's prefix plus one, padded to
        // four digits. For example, three bills already today give 0004.
        int seq = new ParamQuery("select count(*) as count_ from " + HEAD + " where tb_no_ like ?", prefix + "%").open()
                .getInt("count_") + 1;
        return prefix + String.format("%04d", seq);
    }
}
