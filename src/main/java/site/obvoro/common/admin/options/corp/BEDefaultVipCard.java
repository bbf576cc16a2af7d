/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：默认会员卡号
 */
@Component
public class BEDefaultVipCard implements IBookOption {

    @Override
    public String getTitle() {
        return "默认会员卡号";
    }
}
