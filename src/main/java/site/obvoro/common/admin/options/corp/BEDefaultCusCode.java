/*
 * Registers a book option bean whose only behaviour is the title it reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：默认客户编号
 */
@Component
public class BEDefaultCusCode implements IBookOption {

    @Override
    public String getTitle() {
        return "默认客户编号";
    }
}
