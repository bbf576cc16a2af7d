/*
 * Lists customers' applications to join as companies and records the review of each one. search
 * and download read applications through the shared SELECT, which adds the applicant book's name.
 * modifyApplyStatus accepts an application only while it is still submitted. On approval it reads
 * the customer record from the CRM service, opens a new book with an initial account through the
 * admin Append service, and stores the new book number on the application. A rejection stores an
 * empty book number.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.system.entity.CusApplyEntity;
import site.obvoro.admin.system.entity.CusApplyEntity.CusApplyStatus;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.OurInfoEntity.CorpStatus;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.start.SystemTable;

/**
 * 客户申请接入企业：审核通过时以客户资料开立其帐套（含管理员帐号，登录手机为客户手机）
 */
@Component
public class SvrCusApply implements IService {
    /**
     * The left join keeps applications whose apply_corp_ has no row in the book table;
     * apply_corp_name_ is then null for them.
     */
    private static final String SELECT = "select a.*,o.Name_ as apply_corp_name_ from " + CusApplyEntity.TABLE
            + " a left join " + SystemTable.BOOK_INFO + " o on o.CorpNo_=a.apply_corp_";

    /** 各申请及申请企业名称 apply_corp_name_；条件 apply_status_（-1 或未传为全部）、MaxRecord_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(SELECT + " where 1=1");
        // A missing value and any negative value, such as -1, both skip this filter, so every
        // status is returned.
        if (headIn.hasValue("apply_status_") && headIn.getInt("apply_status_") >= 0)
            query.add("and a.apply_status_=?", headIn.getInt("apply_status_"));
        query.add("order by a.create_time_ desc");
        // A MaxRecord_ of zero or less, including an absent one, adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }

    /** 帐套 apply_corp_ 的客户 apply_cus_code_ 的申请，一笔 */
    @DataValidate(value = "apply_corp_", name = "申请方帐套")
    @DataValidate(value = "apply_cus_code_", name = "申请方客户代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        return new ParamQuery(SELECT + " where a.apply_corp_=? and a.apply_cus_code_=?", headIn.getString("apply_corp_"),
                headIn.getString("apply_cus_code_")).open().setOk();
    }

    /** 审核已提交的申请：apply_status_ 为审核通过（开立帐套）或拒绝申请 */
    @DataValidate(value = "apply_corp_", name = "申请方帐套")
    @DataValidate(value = "apply_cus_code_", name = "申请方客户代码")
    @DataValidate(value = "apply_status_", name = "申请状态")
    public DataSet modifyApplyStatus(IHandle handle, DataRow headIn) throws WorkingException {
        String corp = headIn.getString("apply_corp_");
        String cusCode = headIn.getString("apply_cus_code_");
        int status = headIn.getInt("apply_status_");
        // The incoming number is compared with enum ordinals, so only the two final states are
        // accepted; submitted or any other number is refused.
        if (status != CusApplyStatus.审核通过.ordinal() && status != CusApplyStatus.拒绝申请.ordinal())
            throw new WorkingException("申请状态错误");
        EntityOne<CusApplyEntity> apply = EntityOne.open(handle, CusApplyEntity.class, corp, cusCode)
                .isEmptyThrow(() -> new WorkingException(String.format("客户 %s 的申请不存在", cusCode)));
        // Only a submitted application may be reviewed, so an approved or rejected one can never
        // open a second book.
        if (apply.get().getApply_status_() != CusApplyStatus.已提交)
            throw new WorkingException("该申请已审核，不能再次审核");
        String corpNo = "";
        if (status == CusApplyStatus.审核通过.ordinal()) {
            // The customer is read from the applicant book's customer list. Its Mobile_ becomes
            // both the book's phone and the manager login phone, and its Area5_ fills the address.
            ServiceSign cus = CrmServices.TAppCusInfo.DownloadSingleByCorpNo.callLocal(handle,
                    DataRow.of("CorpNo_", corp, "Code_", cusCode));
            if (cus.isFail())
                throw new WorkingException(cus.message());
            DataRow info = cus.dataOut().current();
            ServiceSign append = AdminServices.TAppOurInfo.Append.callLocal(handle, DataRow.of("InitAccount", true,
                    "ShortName_", info.getString("ShortName_"), "Name_", info.getString("Name_"), "Contact_",
                    info.getString("Contact_"), "Tel_", info.getString("Mobile_"), "ManagerPhone_",
                    info.getString("Mobile_"), "Area1_", info.getString("Area1_"), "Area2_", info.getString("Area2_"),
                    "Area3_", info.getString("Area3_"), "Area4_", info.getString("Area4_"), "Address_",
                    info.getString("Area5_"), "Status_", CorpStatus.待安装.ordinal()));
            if (append.isFail())
                throw new WorkingException(append.message());
            // The book number assigned by Append is read from its output. Any failure above throws
            // before the application row is touched.
            corpNo = append.dataOut().getString("CorpNo_");
        }
        // The value is copied into a local that is never reassigned so the update lambda can
        // capture it.
        String newCorp = corpNo;
        apply.update(item -> {
            // status was already checked to be one of two valid ordinals, so this index stays in
            // range.
            item.setApply_status_(CusApplyStatus.values()[status]);
            item.setCorp_no_(newCorp);
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_time_(new Datetime());
        });
        return new DataSet().setOk();
    }
}
