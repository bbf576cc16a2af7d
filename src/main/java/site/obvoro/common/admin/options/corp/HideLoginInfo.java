/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：隐藏登录信息
 */
@Component
public class HideLoginInfo implements IBookOption {

    @Override
    public String getTitle() {
        return "隐藏登录信息";
    }
}
