/*
 * A UISheetUrl whose default caption is replaced by 数据导出.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 数据导出：导出文件的链接
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}
