/*
 * Page type that can place an upload form inside its content area and tie that form to a memory
 * buffer the caller supplies.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.ui.other.UploadView;

/**
 * 含文件上传表单的标准页面
 */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
    }

    /** 内容区的上传表单，其值存于 buff */
    public UploadView createUploadView(MemoryBuffer buff) {
        UploadView upload = new UploadView(getContent());
        upload.setBuffer(buff);
        return upload;
    }
}
