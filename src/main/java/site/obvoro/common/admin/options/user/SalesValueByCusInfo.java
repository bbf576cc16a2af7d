/*
 * Registers the per-user switch that lets a user act as sales assistant on customer-driven
 * documents.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：行使业务助理职责（业务订单、销售出货等依客户基本资料的业务人员），值为 on 时开启
 */
@Component
public class SalesValueByCusInfo implements IUserOption {

    @Override
    public String getTitle() {
        return "行使业务助理职责";
    }
}
