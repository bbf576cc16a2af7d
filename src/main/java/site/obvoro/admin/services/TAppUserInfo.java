package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import site.obvoro.common.admin.entity.CurrentUserEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 用户资料
 */
@Component
public class TAppUserInfo implements IService {

    /**
     * 修改本帐套用户 Code_ 的昵称 Name_、QQ号码 QQ_ 与 ERP帐号 ERPAccount_（未传的字段不变）
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    @DataValidate(value = "Name_", name = "用户昵称")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        String name = headIn.getString("Name_").trim();
        String qq = headIn.getString("QQ_").trim();
        String erpAccount = headIn.getString("ERPAccount_").trim();
        if (name.isEmpty())
            throw new WorkingException("用户昵称不允许为空");
        EntityOne<UserInfoEntity> user = EntityOne.open(handle, UserInfoEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code))
                .isEmptyThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", code)));
        user.update(item -> {
            item.setName_(name);
            if (headIn.has("QQ_"))
                item.setQQ_(qq);
            if (headIn.has("ERPAccount_"))
                item.setERPAccount_(erpAccount);
        });
        // 修改的是当前用户时，会话中的姓名随之更新
        if (code.equals(handle.getUserCode()))
            handle.getSession().setProperty(ISession.USER_NAME, name);
        return new DataSet().setOk();
    }

    /**
     * 本帐套用户 Code_ 的基本资料：Code_、Name_、LoginMobile_、SecretMobile_、QQ_，本月登入次数 loginTotal_ 与最近登入时间 LoginTime_
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet getUserInfo(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        UserInfoEntity user = EntityOne.open(handle, UserInfoEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code))
                .orElseThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", code)));
        List<Datetime> logins = EntityMany.open(handle, CurrentUserEntity.class, where -> where.eq("UserCode_", code))
                .stream().map(CurrentUserEntity::getLoginTime_).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        Datetime monthBof = new Datetime().toMonthBof();
        DataSet dataOut = new DataSet();
        dataOut.append()
                .setValue("Code_", user.getCode_())
                .setValue("Name_", user.getName_())
                .setValue("LoginMobile_", user.getMobile_())
                .setValue("SecretMobile_", user.getSecretMobile_())
                .setValue("QQ_", user.getQQ_())
                .setValue("loginTotal_", logins.stream().filter(time -> time.compareTo(monthBof) >= 0).count())
                .setValue("LoginTime_", logins.isEmpty() ? "" : logins.get(0).toString());
        return dataOut.setOk();
    }
}
