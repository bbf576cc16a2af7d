/*
 * A horizontal form with enctype multipart/form-data, which browsers need in order to send the
 * contents of file inputs.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * 文件上传表单：以 multipart/form-data 提交其中的上传栏位
 */
public class UploadView extends UIFormHorizontal {

    public UploadView(UIComponent owner) {
        super(owner);
        setProperty("enctype", "multipart/form-data");
    }
}
