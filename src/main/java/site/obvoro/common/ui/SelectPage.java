package site.obvoro.common.ui;

import cn.cerc.mis.core.IPage;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 选择页：列出服务 serviceCode 的资料供勾选，页内的链接与提交回到本页的网址 action；
 * 打开时 action 为本表单，服务为同名的 Svr 服务的 search（如 FrmGatherStaff 用 SvrGatherStaff.search）
 */
public abstract class SelectPage extends CustomForm {
    protected String action = getClass().getSimpleName();
    protected String serviceCode = getClass().getSimpleName().replaceFirst("^Frm", "Svr") + ".search";

    /** 选择页的页面 */
    public abstract AbstractPage exec(Object... params);

    @Override
    public IPage execute() throws Exception {
        return exec();
    }
}
