/*
 * Base for the product's forms, adding defaults on top of AbstractForm. The phone entry falls back
 * to the desktop execute. append and modify throw NoSuchMethodException naming the class and the
 * method until a subclass overrides them. The session helpers read the super-user flag and the
 * role code from session properties, and the industry code is looked up from the current
 * corporation number.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;

import site.obvoro.common.cache.OurInfoList;

/**
 * 本产品表单的基类
 */
public abstract class CustomForm extends AbstractForm {

    /** 手机端的页面，默认同电脑端 */
    public IPage execute_phone() throws Exception {
        return execute();
    }

    /** 增加：由有此功能的表单提供 */
    public IPage append() throws Exception {
        throw new NoSuchMethodException(getClass().getSimpleName() + ".append");
    }

    /** 修改：由有此功能的表单提供 */
    public IPage modify() throws Exception {
        throw new NoSuchMethodException(getClass().getSimpleName() + ".modify");
    }

    /** 当前用户是否为超级用户 */
    public boolean isSuperUser() {
        // True only when the property is exactly Boolean.TRUE, so a missing value or a value of
        // any other type gives false.
        return Boolean.TRUE.equals(getSession().getProperty(ISession.SUPER_USER));
    }

    /** 当前用户的角色代码 */
    public String getUsersRole() {
        Object role = getSession().getProperty(ISession.ROLE_CODE);
        // A missing role property yields an empty string rather than null.
        return role == null ? "" : role.toString();
    }

    /** 当前帐套的行业代码 */
    public String getIndustry() {
        return OurInfoList.getIndustryCode(getCorpNo());
    }

    /** 是否不限设备 */
    public boolean passDevice() {
        return false;
    }
}
