package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：本帐套所属集团（业务中心）的帐套代码，未设置时本帐套不属于集团
 */
@Component
public class MyGroupCorpNo implements IBookOption {

    @Override
    public String getTitle() {
        return "所属业务中心帐套";
    }
}
