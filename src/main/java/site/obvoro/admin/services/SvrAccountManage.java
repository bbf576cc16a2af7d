package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 主帐号管理：主帐号为 ID_ 相同的各用户帐号（同一人在各帐套的帐号）
 */
@Component
public class SvrAccountManage implements IService {

    /**
     * 主帐号资料：headIn 为 AccountID_；返回一笔 AccountID_、LoginMobile_（登录手机）、SecretMobile_（密保手机）、WeChatUnionID_（绑定的微信）
     */
    @DataValidate(value = "AccountID_", name = "主帐号ID")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String accountId = headIn.getString("AccountID_");
        List<UserInfoEntity> users = EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", accountId))
                .stream().collect(Collectors.toList());
        if (users.isEmpty())
            throw new WorkingException(String.format("主帐号 %s 不存在", accountId));
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("AccountID_", accountId);
        dataOut.setValue("LoginMobile_", firstOf(users, UserInfoEntity::getMobile_));
        dataOut.setValue("SecretMobile_", firstOf(users, UserInfoEntity::getSecretMobile_));
        dataOut.setValue("WeChatUnionID_", firstOf(users, UserInfoEntity::getWeChatUnionID_));
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 当前用户的主帐号绑定微信：headIn 为 UnionID_；一个微信只能绑定一个主帐号
     */
    @DataValidate(value = "UnionID_", name = "微信 unionid")
    public DataSet bindingWeChat(IHandle handle, DataRow headIn) throws WorkingException {
        String unionId = headIn.getString("UnionID_");
        UserInfoEntity user = currentUser(handle);
        if (!Utils.isEmpty(user.getWeChatUnionID_()))
            throw new WorkingException("您的帐号已绑定微信，请先解绑");
        boolean usedByOther = EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("WeChatUnionID_", unionId))
                .stream().anyMatch(item -> !item.getID_().equals(user.getID_()));
        if (usedByOther)
            throw new WorkingException("该微信已绑定其它帐号");
        EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", user.getID_()))
                .updateAll(item -> item.setWeChatUnionID_(unionId));
        return new DataSet().setOk();
    }

    /**
     * 当前用户的主帐号解除微信绑定
     */
    public DataSet unbindingWeChat(IHandle handle, DataRow headIn) throws WorkingException {
        UserInfoEntity user = currentUser(handle);
        if (Utils.isEmpty(user.getWeChatUnionID_()))
            throw new WorkingException("您的帐号尚未绑定微信");
        EntityMany.open(handle, UserInfoEntity.class, where -> where.eq("ID_", user.getID_()))
                .updateAll(item -> item.setWeChatUnionID_(null));
        return new DataSet().setOk();
    }

    private static UserInfoEntity currentUser(IHandle handle) throws WorkingException {
        return EntityOne.open(handle, UserInfoEntity.class, handle.getUserCode())
                .orElseThrow(() -> new WorkingException(String.format("用户帐号 %s 不存在", handle.getUserCode())));
    }

    /** 各帐号中第一个不为空的值 */
    private static String firstOf(List<UserInfoEntity> users, Function<UserInfoEntity, String> getter) {
        return users.stream().map(getter).filter(Objects::nonNull).filter(value -> !value.isEmpty()).findFirst()
                .orElse("");
    }
}
