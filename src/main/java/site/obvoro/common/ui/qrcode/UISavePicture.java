/*
 * Renders one button whose inline script draws the element matched by the selector into a canvas
 * and downloads it; the selector from setSelector is escaped and placed in the quoted
 * querySelector argument.
 */
package site.obvoro.common.ui.qrcode;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 将页面中选择器所指的区域保存为图片的按钮（由页面引用的 html2canvas 绘制）
 */
public class UISavePicture extends UIComponent {
    private String selector;

    public UISavePicture(UIComponent owner) {
        super(owner);
    }

    public UISavePicture setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The canvas becomes a data URL on a temporary link whose download attribute names the
        // file qrcode.png, and clicking that link saves the image.
        html.print("<button class=\"savePicture\" onclick=\"html2canvas(document.querySelector('%s')).then(c => "
                + "{let a = document.createElement('a'); a.href = c.toDataURL(); a.download = 'qrcode.png'; a.click();})\">保存图片</button>",
                escape(selector));
    }
}
