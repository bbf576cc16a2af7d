/*
 * Reads and writes per-user options stored as UserOptionsEntity rows. The set of known options,
 * with their titles and defaults, comes from the IUserOption beans in the Spring context.
 * getOptionValue returns only a stored value, while DownloadOptions merges stored values with
 * every known option. SaveUserOptions and saveUserDefPage create a missing row first, then set
 * Value_. valueName turns the values "on" and "off" into display text.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Webform;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserOptionsEntity;
import site.obvoro.common.admin.options.user.UserDefaultPage;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项
 */
@Component
public class SvrUserOption implements IService {

    /**
     * 用户 UserCode_ 的选项 Code_：有设置时返回一笔（UserCode_、Code_、Value_），无则无记录
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    @DataValidate(value = "Code_", name = "选项代码")
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        // An absent row is handled as null below and yields an empty result.
        UserOptionsEntity item = EntityOne.open(handle, UserOptionsEntity.class, headIn.getString("UserCode_"),
                headIn.getString("Code_")).get();
        DataSet dataOut = new DataSet();
        if (item != null) {
            dataOut.append()
                    .setValue("UserCode_", headIn.getString("UserCode_"))
                    .setValue("Code_", headIn.getString("Code_"))
                    .setValue("Value_", item.getValue_());
            dataOut.first();
        }
        return dataOut.setOk();
    }

    /**
     * 用户 UserCode_ 的选项：有 Code_ 时为该选项已设置的一笔（无则无记录）；否则为每个选项一笔，
     * 未设置的取其默认值。各笔为 Code_、Name_、Value_ 与显示用的 ValueName
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet DownloadOptions(IHandle handle, DataRow headIn) {
        String userCode = headIn.getString("UserCode_");
        // Stored rows are keyed by Code_; when Code_ is given, the query is narrowed to that
        // option.
        Map<String, UserOptionsEntity> saved = EntityMany.open(handle, UserOptionsEntity.class, where -> {
            where.eq("UserCode_", userCode);
            if (headIn.hasValue("Code_"))
                where.eq("Code_", headIn.getString("Code_"));
        }).stream().collect(Collectors.toMap(UserOptionsEntity::getCode_, item -> item));
        // The TreeMap orders the output by option key, and a later bean with the same key replaces
        // an earlier one.
        Map<String, IUserOption> options = new TreeMap<>();
        for (IUserOption option : Application.getContext().getBeansOfType(IUserOption.class).values())
            options.put(option.getKey(), option);
        DataSet dataOut = new DataSet();
        for (IUserOption option : options.values()) {
            UserOptionsEntity item = saved.get(option.getKey());
            // With Code_ given, an option appears only if it has a stored row; since the loop runs
            // over beans, a stored code with no matching bean never appears.
            if (headIn.hasValue("Code_") && item == null)
                continue;
            // A missing row or a stored null Value_ falls back to the option default; for example,
            // with a default of "off", Value_ is "off" and ValueName is 关.
            String value = item != null && item.getValue_() != null ? item.getValue_() : option.getDefault();
            dataOut.append().setValue("Code_", option.getKey()).setValue("Name_", option.getTitle()).setValue("Value_", value)
                    .setValue("ValueName", valueName(value));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 保存用户选项：表头 UserCode 为用户帐号，每笔一个选项的 Code_ 与 Value_
     */
    public DataSet SaveUserOptions(IHandle handle, DataSet dataIn) {
        // This head key is UserCode, without the trailing underscore used by the other methods.
        String userCode = dataIn.head().getString("UserCode");
        if (Utils.isEmpty(userCode))
            return new DataSet().setState(-1).setMessage("用户帐号不允许为空");
        Map<String, IUserOption> options = Application.getContext().getBeansOfType(IUserOption.class).values().stream()
                .collect(Collectors.toMap(IUserOption::getKey, item -> item));
        for (DataRow row : dataIn) {
            String code = row.getString("Code_");
            // A missing Value_ is saved as null, which DownloadOptions then shows as the option's
            // default.
            String value = row.hasValue("Value_") ? row.getString("Value_") : null;
            IUserOption option = options.get(code);
            // For each row the entity is opened by user and code, inserted with the option title
            // if absent (or with the code itself when no bean matches), then updated with the
            // value.
            EntityOne<UserOptionsEntity> one = EntityOne.open(handle, UserOptionsEntity.class, userCode, code);
            one.orElseInsert(item -> item.setName_(option == null ? code : option.getTitle()));
            one.update(item -> item.setValue_(value));
        }
        return new DataSet().setOk();
    }

    /** 保存当前用户登录后的默认首页：Value_ 空为系统默认首页，否则为本程序中一个表单的编号，存为“编号=名称” */
    public DataSet saveUserDefPage(IHandle handle, DataRow headIn) throws WorkingException {
        String formNo = headIn.getString("Value_");
        String value = "";
        // An empty Value_ skips the checks and stores "", meaning the system default page.
        if (!Utils.isEmpty(formNo)) {
            // The form number is resolved to a bean name and then to its class, which must
            // implement IForm, or the number is refused.
            String name = Application.beanName(formNo);
            Class<?> clazz = name == null ? null : Application.getContext().getType(name);
            if (clazz == null || !IForm.class.isAssignableFrom(clazz))
                throw new WorkingException(String.format("菜单编号 %s 不存在", formNo));
            Webform webform = clazz.getAnnotation(Webform.class);
            // The value is stored as "number=name", with the name from the Webform annotation, or
            // the number again when there is none; for example, a form FrmA named "Sales" gives
            // "FrmA=Sales".
            value = formNo + "=" + (webform != null ? webform.name() : formNo);
        }
        // An effectively final copy is needed for use inside the lambda below.
        String saved = value;
        // The option is keyed by the simple class name of UserDefaultPage.
        EntityOne<UserOptionsEntity> one = EntityOne.open(handle, UserOptionsEntity.class, handle.getUserCode(),
                UserDefaultPage.class.getSimpleName());
        one.orElseInsert(item -> item.setName_(Application.getBean(UserDefaultPage.class).getTitle()));
        one.update(item -> item.setValue_(saved));
        return new DataSet().setOk();
    }

    /**
     * "on" shows as 开, "off" or an empty value shows as 关, and anything else is shown unchanged.
     */
    private static String valueName(String value) {
        switch (value) {
        case "on":
            return "开";
        case "off":
        case "":
            return "关";
        default:
            return value;
        }
    }
}
