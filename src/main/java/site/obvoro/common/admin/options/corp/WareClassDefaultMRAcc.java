/*
 * Registers the book option for the default material account of product classes, with a static
 * reader for callers that hold no injected bean.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：商品分类默认材料科目
 */
@Component
public class WareClassDefaultMRAcc implements IBookOption {

    @Override
    public String getTitle() {
        return "商品分类默认材料科目";
    }

    /** 当前帐套商品分类默认的材料科目，未设置时为空字符串 */
    public static String getAccCode(IHandle handle) {
        // Fetches the Spring-managed instance, so this component must be registered in the running
        // context. It then reads this book's value through the handle.
        return Application.getBean(WareClassDefaultMRAcc.class).getValue(handle);
    }
}
