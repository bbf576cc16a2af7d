/*
 * Registers a book option that holds an account code, with a static reader for the current book.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：应付科目
 */
@Component
public class MeetAccSettings implements IBookOption {

    @Override
    public String getTitle() {
        return "应付科目";
    }

    /** 当前帐套应付的会计科目，未设置时为空字符串 */
    public static String getAccCode(IHandle handle) {
        // Looks up the bean on each call and returns its getValue result; the code is not checked
        // here.
        return Application.getBean(MeetAccSettings.class).getValue(handle);
    }
}
