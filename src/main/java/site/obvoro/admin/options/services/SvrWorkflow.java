/*
 * Provides the service methods behind document-type options, approval (sign-off) users, approval
 * schemes and user department-position records. Each public method takes an IHandle, which
 * supplies the corp number and user code, plus a request row or data set. It reads or writes
 * entities through EntityOne and EntityMany and returns either a DataSet marked ok or a boolean.
 * Search first seeds any missing document types into TBOptions through addTB and then reads again.
 * Several reads fill display names from the DeptEntity batch cache, UserList and RolesList. Writes
 * that span several records run inside a Transaction that commits only at the end, so an exception
 * leaves none of them applied.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.DeptPositionsEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.entity.WorkflowSchemeEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.entity.Tboptions;
import site.obvoro.common.core.entity.WorkflowConfigEntity;
import site.obvoro.common.core.entity.WorkflowConfigEntity.UserTypeEnum;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.workflow.WorkflowSchemeImpl;
import site.obvoro.common.workflow.WorkflowUtils;

@Component
@LastModified(name = "张三", date = "2024-01-26")
public class SvrWorkflow implements IService {

    /**
     * Standalone entry point that only asks ServiceSign to build source code for this service
     * class; the service methods never call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWorkflow.class);
    }

    @Description(value = "查询单据签核设置")
    public DataSet Search(IHandle handle, DataRow headIn) throws ServiceExecuteException, CorpNotFindException {
        // The first read exists only so addTB can tell which document types already have a row.
        EntityMany<Tboptions> many = EntityMany.open(handle, Tboptions.class);
        // 查询tboptions表
        SqlQuery dataOut = many.dataSet();
        // 未设置的单别给予默认值后插入
        addTB(handle, dataOut);
        // Reopened because addTB inserts through a raw batch script, and the data set read earlier
        // does not hold those new rows; this second read returns the complete list.
        dataOut = EntityMany.open(handle, Tboptions.class).dataSet();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // 在每一行的现有的DeptCode_中取值,并在新字段DeptName_中赋值
        dataOut.disableStorage();
        dataOut.forEach(item -> {
            // Looks up the department by the row's DeptCode_ and takes its name, with getOrDefault
            // supplying a value when no department matches.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, item.getString("DeptCode_"));
            item.setValue("DeptName_", deptName);
        });

        return dataOut.setOk();
    }

    // 与tboptions比较，如果tboptions没有该单别则以默认值插入
    private static boolean addTB(IHandle handle, SqlQuery dataOut) throws ServiceExecuteException, CorpNotFindException {

        // 获取当前公司信息
        OurInfoEntity ourinfo = OurInfoList.get(handle.getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(handle.getCorpNo()));

        // 将需要判断的单别加入内存
        TStringList sl = new TStringList();
        // Each entry is a two-letter type code, a colon and a display name; the loop below splits
        // on the colon, so every entry must contain exactly one.
        sl.add("DA:采购订单");
        sl.add("DB:委外采购订单");
        sl.add("AB:进货单");
        sl.add("BG:进货退回单");
        sl.add("OD:销售订单");
        sl.add("BC:销售单");
        sl.add("AG:销售退货单");
        sl.add("BE:零售单");
        sl.add("AI:零售退货单");
        sl.add("AH:调拨单");
        sl.add("AL:拆装单");
        sl.add("AE:盘点单");
        sl.add("BR:报损单");
        sl.add("AP:付款单");
        sl.add("AR:收款单");
        sl.add("RA:应收增加");
        sl.add("RB:应收减少");
        sl.add("PA:应付增加");
        sl.add("PB:应付减少");
        sl.add("FY:营业费用单");
        sl.add("BM:转账单");
        sl.add("VR:销项发票");
        sl.add("VP:进项发票");
        sl.add("CA:信用额度申请单");
        sl.add("ER:费用报销单");
        sl.add("PF:付款申请单");
        sl.add("BU:物品领用单");
        // Companies whose origin is FPL get four more document types; all other companies skip
        // them.
        if (ourinfo.getOriginal_() == Original.FPL) {
            sl.add("PN:线路报价变更单");
            sl.add("TQ:运输报价单");
            sl.add("BX:司机费用报销单");
            sl.add("TZ:运单变更单");
        }
        //共用单据
        sl.add("BA:生产领料单");
        sl.add("AM:生产领料退回单");
        sl.add("AD:完工入库单");
        sl.add("MK:生产订单");
        sl.add("OP:报工单");
        sl.add("AO:其它入库单");
        sl.add("BO:其它出库单");
        sl.add("BI:杂项领料单");
        sl.add("ML:杂项需求单");
        // Only CSM-origin companies get this extra type, added after the shared list.
        if (ourinfo.getOriginal_() == Original.CSM) {
            sl.add("OS:出库单");
        }

        BatchScript bs = new BatchScript(handle);
        StringBuilder sb = new StringBuilder();
        // Builds one multi-row INSERT, and each missing type appends its own value tuple, so a
        // single statement inserts all new rows.
        sb.append(String.format("insert into %s (CorpNo_,TB_,Name_,AutoFinal_,AutoPrint_,AutoAc_,", "TBOptions"));
        sb.append("AllowDraftPrint_,WorkFlowEnabled_,LotNoSource_,AppUser_,AppDate_,UpdateUser_,UpdateDate_)");
        sb.append("values ");
        int total = 0;
        for (int i = 0; i <= sl.count() - 1; i++) {
            String str = sl.Strings(i);
            // Positions are treated as 1-based. For an entry of two letters, a colon and a
            // four-character name (length 7), pos returns 3, so tb = copy(str, 1, 2) gives the two
            // letters and name = copy(str, 4, 7 - 3) gives the four characters.
            String tb = Utils.copy(str, 1, Utils.pos(":", str) - 1);
            String name = Utils.copy(str, Utils.pos(":", str) + 1, str.length() - Utils.pos(":", str));
            // 未设置的给出默认值，然后插入
            if (!dataOut.locate("TB_", tb)) {
                // New types start with AutoFinal_, AutoPrint_, AllowDraftPrint_ and
                // WorkFlowEnabled_ false, AutoAc_ true and LotNoSource_ 1. The creating and
                // updating user are both the caller and both dates are now.
                sb.append(String.format("('%s','%s','%s',%s,%s,%s,%s,%s,%s,'%s','%s','%s','%s'),",
                        handle.getCorpNo(), tb, name, false, false, true, false, false,
                        1, handle.getUserCode(), new Datetime(),
                        handle.getUserCode(), new Datetime()
                ));
                total++;
            }
        }
        // When nothing is missing the statement would end at "values " with no tuples, so it runs
        // only if at least one tuple was appended.
        if (total > 0) {
            // Removes the comma that follows the last tuple.
            String str = sb.substring(0, sb.length() - 1);
            bs.add(str);
            bs.exec();
        }

        // Returns true in every case that does not throw; Search ignores the result.
        return true;
    }

    @Description(value = "加载一条单据参数信息")
    public DataSet Download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tb = headIn.getString("TB_");//获取单别
        // Loads the single options row for the requested TB_ and throws if it does not exist.
        // Storage is disabled because the lines below add display-only fields.
        DataSet tbOption = EntityOne.open(handle, Tboptions.class, tb)
                .isEmptyThrow(() -> new DataQueryException("数据不存在！"))
                .dataSet()
                .disableStorage();
        // Resolves the creating and last-updating user codes to names for display.
        tbOption.setValue("AppName", UserList.getName(tbOption.getString("AppUser_")));
        tbOption.setValue("UpdateName", UserList.getName(tbOption.getString("UpdateUser_")));

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Fills DeptName_ from the row's DeptCode_ through the department batch cache.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, tbOption.getString("DeptCode_"));
        tbOption.setValue("DeptName_", deptName);

        return tbOption.setOk();
    }

    @Description(value = "修改单据参数")
    @DataValidate(value = "TB_", name = "单别", message = "%s 不能为空")
    public boolean Modify(IHandle handle, DataRow headIn) throws DataException {
        String tb = headIn.getString("TB_");//获取单别
        // OriUPPoint_ is checked only when sent, and must be a single digit from 0 to 4.
        DataValidateException.stopRun("单价保留小数位只能在0-4之间", headIn.hasValue("OriUPPoint_") && !headIn.getString("OriUPPoint_").matches("[0-4]"));
        // Name_, the four flags, DeptCode_ and Remark_ are written on every call, so callers must
        // send their current values. Only OriUPPoint_ and LotNoSource_ are guarded by hasValue and
        // keep their stored value when absent.
        EntityOne.open(handle, Tboptions.class, tb)
                .isEmptyThrow(() -> new DataQueryException(String.format("单别 %s 不存在！", tb)))
                .update(item -> {
                    item.setName_(headIn.getString("Name_"));
                    item.setAutoFinal_(headIn.getBoolean("AutoFinal_"));
                    item.setAutoPrint_(headIn.getBoolean("AutoPrint_"));
                    item.setAutoAc_(headIn.getBoolean("AutoAc_"));
                    item.setAllowDraftPrint_(headIn.getBoolean("AllowDraftPrint_"));
                    item.setWorkFlowEnabled_(headIn.getBoolean("WorkFlowEnabled_"));
                    if (headIn.hasValue("OriUPPoint_")) {
                        // After the precision changes, the per-corp, per-type cached value in
                        // Redis is deleted so the next reader loads the new one.
                        item.setOriUPPoint_(headIn.getInt("OriUPPoint_"));
                        // 更新redis内存的单价保留小数位
                        Redis.delete(
                                MemoryBuffer.buildKey(BufferType.getTBOriUPPoint, handle.getCorpNo(), tb));
                    }
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    if (headIn.hasValue("LotNoSource_"))
                        item.setLotNoSource_(headIn.getInt("LotNoSource_"));
                });
        // 更新内存中Tboptions
        MemoryBuffer.delete(
                BufferType.getTBOptions,
                handle.getCorpNo(),
                tb);
        return true;
    }

    @Description(value = "查询签核指定上级条件的数据")
    @DataValidate(value = "Code_", name = "对象条件", message = "%s 不能为空")
    public DataSet DownloadFlowUser(IHandle handle, DataRow headIn) throws UserNotFindException, ServiceExecuteException {
        DataSet dataOut = new DataSet();

        String code = headIn.getString("Code_");
        String tb = headIn.getString("TB_");
        String scheme = headIn.getString("Scheme_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s ", "wf_flowusers", handle.getCorpNo(), code, tb);
        // A row must match corp, Code_, TB_ and Scheme_ together; TB_ and Scheme_ are not
        // validated, so they are used as sent.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).eq("TB_", tb).eq("Scheme_", scheme).build();
        ds.openReadonly();
        // No matching approval-user row raises UserNotFindException carrying the requested code.
        if (ds.eof())
            throw new UserNotFindException(code);

        // Copies the first matching row into the head; the fields below add display values next to
        // it.
        dataOut.head().copyValues(ds.current());
        //查询部门列表
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        //用户名称
        String userCode = ds.getString("Code_");
        // The user code from the row must also exist in UserList, otherwise the call fails with
        // the same exception type.
        UserInfoEntity userInfo = UserList.build()
                .get(userCode)
                .orElseThrow(() -> new UserNotFindException(userCode));
        dataOut.head().setValue("Name_", userInfo.getName_());
        //部门
        String deptCode = userInfo.getDeptCode_();
        // The department name comes from the user's own department, not from the approval row.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
        dataOut.head().setValue("DeptName_", deptName);
        //岗位
        String roleName = RolesList.getName(userInfo.getRoleCode_());
        dataOut.head().setValue("RoleName", roleName);
        //电话
        dataOut.head().setValue("Mobile_", userInfo.getMobile_());
        //所属上级
        String parentName = "";
        // ParentName_ stays an empty string when the row has no superior account.
        if (!Utils.isEmpty(ds.getString("ParentAccount_"))) {
            parentName = UserList.getName(ds.getString("ParentAccount_"));
        }
        dataOut.head().setValue("ParentName_", parentName);
        //新增人员
        String appName = UserList.getName(ds.getString("AppUser_"));
        dataOut.head().setValue("AppName", appName);
        //操作人员
        String updateName = UserList.getName(ds.getString("UpdateUser_"));
        dataOut.head().setValue("UpdateName", updateName);

        return dataOut.setOk();
    }

    @Description(value = "修改指定用户的数据")
    @DataValidates({
            @DataValidate(value = "TB_", name = "单别", message = "%s 不能为空"),
            @DataValidate(value = "Scheme_", name = "方案", message = "%s 不能为空"),
            @DataValidate(value = "UserType_", name = "签核类型", message = "%s 不能为空"),
            @DataValidate(value = "Code_", name = "对象条件", message = "%s 不能为空")
    })
    public boolean modifyFlowUser(IHandle handle, DataRow headIn) throws UserNotFindException, DataValidateException {
        String tb = headIn.getString("TB_");
        String Scheme_ = headIn.getString("Scheme_");
        String UserType_ = headIn.getString("UserType_");
        String Code_ = headIn.getString("Code_");
        // Opens the configuration by its full key of TB_, Scheme_, UserType_ and Code_, and fails
        // with a validation error when no such row exists.
        EntityOne<WorkflowConfigEntity> flowOne = EntityOne.open(handle, WorkflowConfigEntity.class, tb, Scheme_, UserType_, Code_).
                isEmptyThrow(() -> new DataValidateException(String.format("当前单别 %s 签核用户 %s 不存在！", tb, Code_)));
        WorkflowConfigEntity entity = flowOne.get();
        // A user cannot be set as their own superior; the check compares against the stored Code_.
        if (headIn.getString("ParentAccount_").equals(entity.getCode_()))
            throw new DataValidateException("所属上级不能与当前签核用户一致");
        //修改
        flowOne.update(item -> {
            item.setParentAccount_(headIn.getString("ParentAccount_"));
            item.setIt_(headIn.getInt("It_"));
            item.setScale_(headIn.getDouble("Scale_"));
            item.setRemark_(headIn.getString("Remark_"));
        });
        return true;
    }

    @DataValidates({
            @DataValidate(value = "UID_", name = "UID", message = "%s 不能为空"),
            @DataValidate(value = "TB_", name = "单别", message = "%s 不能为空"),
            @DataValidate(value = "Scheme_", name = "方案", message = "%s 不能为空")
    })
    public DataSet deleteFlowUser(IHandle handle, DataRow headIn) throws UserNotFindException {
        long UID_ = headIn.getLong("UID_");
        String TB_ = headIn.getString("TB_");
        String Scheme_ = headIn.getString("Scheme_");

        // Matches on UID_ together with TB_ and Scheme_, so a UID belonging to another type or
        // scheme finds nothing.
        EntityOne<WorkflowConfigEntity> query = EntityOne.open(handle, WorkflowConfigEntity.class, where -> {
            where.eq("UID_", UID_);
            where.eq("TB_", TB_);
            where.eq("Scheme_", Scheme_);
        });

        // A missing record is reported in the returned data set as an error rather than thrown.
        if (query.isEmpty()) {
            return new DataSet()
                    .setMessage("没有找到指定的签核记录")
                    .setError();
        }

        query.delete();

        return new DataSet().setOk();
    }

    @Description(value = "查询签核设置列表")
    @DataValidates({
            @DataValidate(value = "TB_"),
            @DataValidate(value = "Scheme_")
    })
    public DataSet searchFlowUsers(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String TB_ = headIn.getString("TB_");
        String Scheme_ = headIn.getString("Scheme_");

        SqlQuery ds = EntityMany.open(handle, WorkflowConfigEntity.class, TB_, Scheme_)
                .dataSet();
        // Orders by UserType_ descending, then group It_, then UID_ as a tiebreak. Storage is
        // disabled because FlowCount, maxIt and minIt are written onto the head.
        ds.setSort("UserType_ desc", "It_", "UID_").disableStorage();

        // Counts only rows whose UserType_ is UserTypeEnum.签核, and FlowCount is always set, even
        // to 0.
        long count = ds.records().stream().filter(row -> row.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核).count();
        ds.head().setValue("FlowCount", count);
        // maxIt and minIt are set only when at least one such row exists. For approval rows with
        // It_ 1, 2, 2 and 3 the head gets FlowCount 4, maxIt 3 and minIt 1; minIt is fixed at 1
        // whatever the data holds.
        if (count != 0) {
            int maxIt = ds.records()
                    .stream()
                    .filter(row -> row.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核)
                    .max((row, row1) -> row.getInt("It_") - row1.getInt("It_"))
                    .get()
                    .getInt("It_");
            int minIt = 1; //默认签核组为1
            ds.head().setValue("maxIt", maxIt).setValue("minIt", minIt);
        }

        return ds.setOk();
    }

    @Description(value = "增加签核人员服务")
    @DataValidates({
            @DataValidate(value = "TB_"),
            @DataValidate(value = "Scheme_")
    })
    public DataSet appendFlowUser(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty input set is rejected before any transaction starts.
        if (dataIn.eof()) {
            throw new DataValidateException("添加数据不允许为空！");
        }
        String TB_ = dataIn.head().getString("TB_");
        String Scheme_ = dataIn.head().getString("Scheme_");
        // TB_, Scheme_, UserType_ and Clazz_ come from the head and apply to every row; each row
        // supplies only Code_, ParentAccount_, Scale_ and Remark_.
        UserTypeEnum UserType_ = dataIn.head().getEnum("UserType_", UserTypeEnum.class);
        String Clazz_ = dataIn.head().getString("Clazz_");

        // All rows are inserted in one transaction, so a duplicate found on a later row undoes the
        // inserts of earlier rows.
        try (Transaction tx = new Transaction(handle)) {
            // Rewinds the input so the loop visits each row from the start.
            dataIn.first();
            while (dataIn.fetch()) {
                String Code_ = dataIn.getString("Code_");
                // Reopened for every row, with the user type passed as its ordinal in text, so
                // rows inserted earlier in this same call also count in the duplicate check and
                // the It_ maximum.
                EntityMany<WorkflowConfigEntity> config = EntityMany.open(handle, WorkflowConfigEntity.class, TB_, Scheme_, "" + UserType_.ordinal());
                // A duplicate is an existing entry for this type and scheme with the same Code_
                // and Clazz_.
                if (config.stream().filter(item -> {
                    return Code_.equals(item.getCode_()) && Clazz_.equals(item.getClazz_());
                }).findAny().isPresent()) {
                    throw new DataValidateException(String.format("用户%s在该签核组已是%s人员", Code_, UserType_.name()));
                }
                // Uses the head's It when present. Otherwise the highest existing It_ for this
                // type and scheme is used, so with groups 1 and 3 the new user joins group 3; when
                // no entry exists it defaults to 1.
                int it = dataIn.head().hasValue("It") ? dataIn.head().getInt("It") : config.stream()
                        .map(WorkflowConfigEntity::getIt_)
                        .max((x, y) -> x.compareTo(y))
                        .orElse(1);
                config.insert(item -> {
                    item.setTB_(TB_);
                    item.setScheme_(Scheme_);
                    item.setUserType_(UserType_);
                    item.setCode_(Code_);
                    item.setIt_(it);
                    item.setClazz_(Clazz_);
                    item.setParentAccount_(dataIn.getString("ParentAccount_"));
                    item.setScale_(dataIn.getDouble("Scale_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                });
            }
            tx.commit();
        }
        return dataIn.setOk();
    }

    @Description(value = "指定部门职务签核，查询部门职务列表")
    public DataSet searchDeptPosition(IHandle handle, DataRow headIn) {
        // Lists only enabled departments (Disable_ = 0), narrowed to one department when
        // dept_code_ is sent.
        EntityMany<DeptEntity> manyDept = EntityMany.open(handle, DeptEntity.class, where -> {
            where.eq("Disable_", 0);
            if (headIn.hasValue("dept_code_"))
                where.eq("Code_", headIn.getString("dept_code_"));
        });
        DataSet dataSet = new DataSet();
        for (DeptEntity dept : manyDept) {
            // Positions_ is a comma-separated list. A department without one gets the two default
            // positions, and empty segments are skipped, so "A,,B" yields rows for A and B only.
            String[] positions = dept.getPositions_().orElse("主管,员工").split(",");
            for (String position : positions) {
                if (Utils.isEmpty(position)) continue;
                // One output row per department and position pair.
                dataSet.append()
                        .setValue("dept_name_", dept.getName_())
                        .setValue("dept_code_", dept.getCode_())
                        .setValue("position_", position);
            }
        }
        return dataSet.setOk();
    }

    @Description(value = "查询用户部门职位")
    public DataSet searchUserDeptPosition(IHandle handle, DataRow headIn) {
        // Each filter is applied only when its field is sent; with none sent every record is
        // returned.
        EntityMany<DeptPositionsEntity> many = EntityMany.open(handle, DeptPositionsEntity.class, where -> {
            if (headIn.hasValue("user_code_"))
                where.eq("user_code_", headIn.getString("user_code_"));
            if (headIn.hasValue("status_"))
                where.eq("status_", headIn.getBoolean("status_"));
            if (headIn.hasValue("dept_code_"))
                where.eq("dept_code_", headIn.getString("dept_code_"));
            if (headIn.hasValue("position_"))
                where.eq("position_", headIn.getString("position_"));
        });
        EntityMany<DeptEntity> oneDept = EntityMany.open(handle, DeptEntity.class, where -> {
            where.eq("Disable_", 0);
        });
        // Maps the codes of enabled departments to their names once, instead of looking up each
        // row.
        Map<String, String> deptMap = oneDept.dataSet().toMap("Code_", "Name_");
        DataSet dataSet = many.dataSet().disableStorage();
        while (dataSet.fetch()) {
            // When a record's department is disabled or missing, the code itself is shown as the
            // name.
            String deptName = deptMap.getOrDefault(dataSet.getString("dept_code_"), dataSet.getString("dept_code_"));
            dataSet.setValue("dept_name_", deptName);
            dataSet.setValue("user_name_", UserList.getName(dataSet.getString("user_code_")));
        }
        return dataSet.setOk();
    }

    @Description(value = "保存修改的用户部门职位设置")
    @DataValidates({
            @DataValidate(value = "dept_code_", name = "部门", message = "%s 不允许为空！"),
            @DataValidate(value = "position_", name = "职位", message = "%s 不允许为空！")
    })
    public DataSet modifyUserDeptPosition(IHandle handle, DataRow headIn) throws DataValidateException {
        // The duplicate check and the update run in one transaction and commit together.
        try (Transaction tx = new Transaction(handle)) {
            // The duplicate check runs only when the department changes, because a user may hold
            // just one record per department, whatever the position.
            if (!headIn.getString("dept_code_").equals(headIn.getString("old_dept_code_"))) {
                EntityOne.open(handle, DeptPositionsEntity.class, where ->
                                where.eq("user_code_", headIn.getString("user_code_"))
                                        .eq("dept_code_", headIn.getString("dept_code_"))
                        )
                        .isPresentThrow(() -> new DataValidateException("此部门记录已经存在"));
            }
            // The record to change is found by its old department and old position, so callers
            // must send old_dept_code_ and old_position_ next to the new values.
            EntityOne<DeptPositionsEntity> one = EntityOne.open(handle, DeptPositionsEntity.class, where ->
                            where.eq("user_code_", headIn.getString("user_code_"))
                                    .eq("dept_code_", headIn.getString("old_dept_code_"))
                                    .eq("position_", headIn.getString("old_position_"))
                    )
                    .isEmptyThrow(() -> new DataValidateException("未查询到本条部门职位记录"));
            // Moves the record to the new department and position and sets its status.
            one.update(item -> {
                item.setDept_code_(headIn.getString("dept_code_"));
                item.setPosition_(headIn.getString("position_"));
                item.setStatus_(headIn.getBoolean("status_"));
            });
            tx.commit();
            // Returns the updated record.
            return one.dataSet().setOk();
        }
    }

    @Description(value = "获取用户部门职位信息")
    public DataSet downloadUserDeptPosition(IHandle handle, DataRow headIn) throws DataValidateException {
        // All three of user, department and position must match exactly.
        EntityOne<DeptPositionsEntity> one = EntityOne.open(handle, DeptPositionsEntity.class, where ->
                        where.eq("user_code_", headIn.getString("user_code_"))
                                .eq("dept_code_", headIn.getString("dept_code_"))
                                .eq("position_", headIn.getString("position_"))
                )
                .isEmptyThrow(() -> new DataValidateException("未查询到本条部门职位记录"));
        return one.dataSet().setOk();
    }

    @Description(value = "新增用户部门职位")
    @DataValidates({
            @DataValidate(value = "dept_code_", name = "部门", message = "%s 不允许为空！"),
            @DataValidate(value = "position_", name = "职位", message = "%s 不允许为空！")
    })
    public DataSet appendUserDeptPosition(IHandle handle, DataRow headIn) throws DataValidateException {
        // Rejects the request when the user already has any record in this department, whatever
        // the position.
        EntityOne<DeptPositionsEntity> one = EntityOne.open(handle, DeptPositionsEntity.class, where -> {
                    where.eq("user_code_", headIn.getString("user_code_"));
                    where.eq("dept_code_", headIn.getString("dept_code_"));
                })
                .isPresentThrow(() -> new DataValidateException("已经存在相同部门记录"));
        // The existence check above has passed, so no row is present and this always inserts.
        one.orElseInsert(item -> {
            item.setUser_code_(headIn.getString("user_code_"));
            item.setDept_code_(headIn.getString("dept_code_"));
            item.setPosition_(headIn.getString("position_"));
            item.setStatus_(headIn.getBoolean("status_"));
        });
        return one.dataSet().setOk();
    }

    @Description(value = "获取职务代理人")
    public DataSet getProxyUser(IHandle handle, DataRow headIn) {
        StringBuilder proxyUsers = new StringBuilder();
        // Finds users whose ProxyUsers_ field matches the requested code through a like condition.
        EntityMany.open(handle, UserInfoEntity.class, where -> {
            where.like("ProxyUsers_", headIn.getString("Code_"), SqlWhere.LinkOptionEnum.All);
        }).forEach(item -> {
            proxyUsers.append(item.getCode_() + ",");
        });
        // Joins the matching user codes with commas and removes the trailing comma, for example
        // "U1,U2". When no user matches, proxyUsers is an empty string.
        return new DataSet()
                .append()
                .setValue("proxyUsers", proxyUsers.isEmpty() ? "" : proxyUsers.toString().substring(0, proxyUsers.length() - 1))
                .setOk();
    }

    // ========================tab签核方案维护===========================

    @Description(value = "增加签核方案")
    @DataValidates({
            @DataValidate("tb_"),
            @DataValidate("scheme_"),
            @DataValidate("clazz_")
    })
    public boolean appendScheme(IHandle handle, DataRow headIn) throws DataValidateException {
        // The scheme name is trimmed before both the duplicate check and the insert, so names
        // differing only in surrounding spaces count as the same.
        String scheme = headIn.getString("scheme_").trim();
        String calzz = headIn.getString("clazz_");
        //查询方案类
        Optional<WorkflowSchemeImpl> obj = WorkflowUtils.getScheme(calzz);
        //获取当前方案类的配置数据
        String config = obj.get().getConfig(DataRow.of("min_amount_", 0, "max_amount_", 0, "isAppend", true));
        EntityMany<WorkflowSchemeEntity> many = EntityMany.open(handle, WorkflowSchemeEntity.class, headIn.getString("tb_"));
        // Scheme names must be unique within a document type.
        if (many.stream().filter(item -> scheme.equals(item.getScheme_())).findAny().isPresent()) {
            throw new DataValidateException("已经存在相同签核方案");
        }
        // The new scheme goes after the highest existing It_; with schemes at 0 and 2 it gets 3.
        // The default scheme that downloadScheme inserts has It_ 0.
        int nextIt = many.stream()
                .map(WorkflowSchemeEntity::getIt_)
                .max((x, y) -> x.compareTo(y))
                .get()
                + 1;
        many.insert(item -> {
            item.setIt_(nextIt);
            item.setTb_(headIn.getString("tb_"));
            item.setScheme_(headIn.getString("scheme_").trim());
            item.setClazz_(calzz);
            item.setConfig_(config);
        });
        return true;
    }

    @Description(value = "修改签核方案")
    @DataValidates({
            @DataValidate("tb_"),
            @DataValidate("scheme_"),
            @DataValidate("clazz_"),
            @DataValidate("UID_")
    })
    public boolean modifyScheme(IHandle handle, DataRow headIn) throws DataValidateException {

        long uid = headIn.getLong("UID_");

        // Loads the schemes with this tb_ and scheme_, then picks the one whose UID_ matches.
        EntityMany<WorkflowSchemeEntity> many = EntityMany.open(handle, WorkflowSchemeEntity.class, headIn.getString("tb_"), headIn.getString("scheme_"));

        WorkflowSchemeEntity selected = null;
        for (WorkflowSchemeEntity item : many) {
            if (uid == item.getUID_()) {
                selected = item;
                break;
            }
        }

        if (selected == null) {
            throw new DataValidateException("没有找到要修改的签核方案");
        }

        // Only the config text and the order It_ change; the name and class stay as they are.
        selected.setConfig_(headIn.getString("config_"));
        selected.setIt_(headIn.getInt("it_"));
        selected.post();

        return true;
    }

    @Description(value = "查询签核方案")
    @DataValidate(value = "tb_", name = "单别")
    public DataSet downloadScheme(IHandle handle, DataRow headIn) throws DataValidateException {
        String tb_ = headIn.getString("tb_");
        EntityMany<WorkflowSchemeEntity> many = EntityMany.open(handle, WorkflowSchemeEntity.class, where -> where.eq("tb_", tb_));
        //没有方案时插入默认方案
        if (many.size() == 0) {
            many.insert(item -> {
                item.setTb_(tb_);
                item.setScheme_("默认");
                item.setClazz_("");
                item.setIt_(0);
            });
        }
        // When scheme_ is sent it must be among the rows, including a default inserted just above.
        if (headIn.hasValue("scheme_") && !many.dataSet().locate("scheme_", headIn.getString("scheme_"))) {
            throw new DataValidateException(String.format("%s 方案没有找到", headIn.getString("scheme_")));
        }
        // Returned in It_ order, with UID_ as the tiebreak.
        return many.dataSet().setSort("it_ asc", "UID_").setOk();
    }

    @Description(value = "删除签核方案")
    public DataSet delectScheme(IHandle handle, DataRow headIn) throws DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            // The scheme is deleted only when tb_, scheme_ and UID_ all match one row.
            EntityOne<WorkflowSchemeEntity> one = EntityOne.open(handle, WorkflowSchemeEntity.class, where -> {
                        where.eq("tb_", headIn.getString("tb_"));
                        where.eq("scheme_", headIn.getString("scheme_"));
                        where.eq("UID_", headIn.getString("UID_"));
                    })
                    .isEmptyThrow(() -> new DataValidateException("未查询到该签核方案"));
            one.delete();
            //删除对应签核组人员
            EntityMany<WorkflowConfigEntity> many = EntityMany.open(handle, WorkflowConfigEntity.class, where ->
                    where.eq("Scheme_", headIn.getString("scheme_")).eq("tb_", headIn.getString("tb_")));
            if (many.isPresent()) {
                many.deleteAll();
            }
            tx.commit();
            return one.dataSet().setOk();
        }
    }

    @Description(value = "停用或离职用户时停用用户部门职务对照")
    @DataValidate(value = "user_code_", name = "用户代码")
    public boolean updateDeptPosiStatus(IHandle handle, DataRow headIn) {
        // Marks every department-position record of the user inactive instead of deleting them, so
        // the records remain and can be read again.
        EntityMany.open(handle, DeptPositionsEntity.class, where -> where.eq("user_code_", headIn.getString("user_code_"))
        ).updateAll(item -> {
            item.setStatus_(false);
        });
        return true;
    }
}
