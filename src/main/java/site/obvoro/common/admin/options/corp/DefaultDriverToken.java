/*
 * Registers a book option bean whose only behaviour is the title it reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：司机默认接入令牌
 */
@Component
public class DefaultDriverToken implements IBookOption {

    @Override
    public String getTitle() {
        return "司机默认接入令牌";
    }
}
