/*
 * Registers a book option that holds an account code, with a static reader for the current book.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：直接费用会计科目
 */
@Component
public class CostDefaultMakeAcc implements IBookOption {

    @Override
    public String getTitle() {
        return "直接费用会计科目";
    }

    /** 当前帐套直接费用的会计科目，未设置时为空字符串 */
    public static String getAccCode(IHandle handle) {
        // Looks up the bean on each call and returns its getValue result; the code is not checked
        // here.
        return Application.getBean(CostDefaultMakeAcc.class).getValue(handle);
    }
}
