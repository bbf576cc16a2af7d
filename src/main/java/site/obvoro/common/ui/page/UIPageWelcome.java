/*
 * An AbstractPage for pages shown without login; addSummerScriptFile simply forwards to
 * addScriptFile.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 欢迎页、介绍页等免登录页面
 */
public class UIPageWelcome extends AbstractPage {

    public UIPageWelcome(IForm form) {
        super(form);
    }

    /** 公共脚本（如 jQuery），排在页面自身脚本之前 */
    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }
}
