package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

/**
 * 含文件上传表单的标准页面
 */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
    }
}
