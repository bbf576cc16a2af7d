/*
 * Returns a JSON count of menus in s_menus with Status_ 1, Hide_ 0 and Custom_ 0, open to guests
 * but only when the request's token parameter equals the form's token field.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.CustomSession;
import cn.cerc.mis.security.Permission;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Permission("guest")
@Component("menu-count")
@Scope("prototype")
public class FrmMenuCount extends AbstractForm {

    final String token = "YOUR_MENU_COUNT_TOKEN";

    @Override
    public IPage execute() throws Exception {
        // The token comparison comes first, so a missing or different token gets a failure result
        // and no query runs.
        if (!token.equals(getRequest().getParameter("token")))
            return new JsonPage(this).setResultMessage(false, "token校验失败");

        JsonPage jsonPage = new JsonPage(this);
        // The query runs on a handle built from a fresh CustomSession, not on this form's own
        // handle.
        IHandle handle = new Handle(new CustomSession());
        MysqlQuery ds = new MysqlQuery(handle);
        // The count comes back as a single row with the column menuCount, which ds.json() puts
        // into the page data.
        ds.add("select count(*) as menuCount from %s where Status_=1 and Hide_=0 and Custom_=0", "s_menus");
        ds.open();
        jsonPage.setData(ds.json());
        return jsonPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
