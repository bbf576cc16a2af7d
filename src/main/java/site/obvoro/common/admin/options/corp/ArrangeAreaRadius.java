/*
 * Registers a book option as a Spring component; the title is its only behaviour here.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：指定地点附近客户的距离
 */
@Component
public class ArrangeAreaRadius implements IBookOption {

    @Override
    public String getTitle() {
        return "指定地点附近客户的距离";
    }
}
