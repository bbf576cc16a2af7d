// Replacement of the cn.cerc web framework's interface of the same name: the members this program calls.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    AppClient getClient();

    String getName();

    String _call(String funcId) throws Exception;
}
