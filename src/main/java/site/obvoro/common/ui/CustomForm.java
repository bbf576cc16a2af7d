package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;

/**
 * 本产品表单的基类
 */
public abstract class CustomForm extends AbstractForm {
}
