/*
 * Factory methods that build SsrField column definitions for a chunk. The custom fields carry a
 * Supplier that is called while each record is output, so the HTML it returns reflects whichever
 * record is current at that moment.
 */
package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.SsrField.Kind;

import java.util.function.Supplier;

/**
 * 区块（VuiChunk）的通用样式：内容于输出每笔记录时自定义
 */
public class SsrChunkStyleCommon {

    /** 标题与自定义内容（HTML） */
    public SsrField getCustomString(String title, String field, Supplier<String> html) {
        return new SsrField(Kind.自定义, title, field).custom(html);
    }

    /** 人员：显示 nameField 中的姓名，无则显示 codeField 中的代码 */
    public SsrField getUserField(String title, String codeField, String nameField) {
        return new SsrField(Kind.人员, title, codeField).nameField(nameField);
    }

    /**
     * 单号：dataSet 当前记录的单号 tbNoField 链接到 url，后接状态 statusField（0 草稿，1 已生效，-1 已作废）
     */
    public SsrField getNewTBNo(DataSet dataSet, String title, String tbNoField, String statusField, Supplier<String> url) {
        // The lambda reads dataSet when it is called, not when the field is built, so dataSet must
        // be the DataSet whose records are being output.
        return getCustomString(title, tbNoField, () -> {
            int status = dataSet.getInt(statusField);
            // Any status other than 0, 1 or -1 gives an empty label while the CSS class still
            // carries the number; for example, status 2 yields class status2 with no text.
            String statusText = status == 0 ? "草稿" : status == 1 ? "已生效" : status == -1 ? "已作废" : "";
            // The link target and the document number are escaped; the status text is one of the
            // fixed labels above.
            return String.format("<a href=\"%s\">%s</a> <span class=\"status%d\">%s</span>", UIComponent.escape(url.get()),
                    UIComponent.escape(dataSet.getString(tbNoField)), status, statusText);
        });
    }

    /** 独占一行的标题与自定义内容（HTML） */
    public SsrField getCustomRowString(String title, String field, Supplier<String> html) {
        return getCustomString(title, field, html).row();
    }
}
