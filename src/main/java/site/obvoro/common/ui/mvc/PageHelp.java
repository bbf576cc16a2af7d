/*
 * Adds to a toolbar a help section with a caption and one line linking to FrmPageHelp for the
 * given page code, opened in a new window.
 */
package site.obvoro.common.ui.mvc;

import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 页面的操作说明：在工具栏中加入链接到该页面说明文档的区块
 */
public class PageHelp {

    /** 在 toolbar 中加入页面 pageCode 的操作说明 */
    public static UISheetHelp get(UIComponent toolbar, String pageCode) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        // This call uses the varargs addLine, so pageCode is escaped before it goes into the link;
        // FrmSale, for example, gives FrmPageHelp?pageCode=FrmSale.
        section.addLine("<a href=\"FrmPageHelp?pageCode=%s\" target=\"_blank\">查看本页操作说明</a>", pageCode);
        return section;
    }
}
