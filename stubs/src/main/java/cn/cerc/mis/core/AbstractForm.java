// Replacement of the cn.cerc web framework's class of the same name: a web form, handed the
// request, response and session by the dispatcher (FormServlet), whose handlers return pages.
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.Webform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * callDefault finds a public no-argument method by the function name, trying name_phone first for
 * phone clients, and invokes it. When the invoked method throws an Exception, that cause is
 * rethrown as is. A RedirectPage without a form is given this form, and an IPage result is
 * executed for its text; any other result gives its toString, or null. The request, response,
 * session and client are only held here, and are set from outside before a call.
 */
public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private AppClient client;
    private String name;

    public abstract IPage execute() throws Exception;

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /** 按名称调用公开的无参方法（手机端优先 funcId_phone），执行其返回的页面 */
    public String callDefault(String funcId) throws Exception {
        Method method = null;
        if (getClient() != null && getClient().isPhone())
            method = findMethod(funcId + "_phone");
        if (method == null)
            method = findMethod(funcId);
        if (method == null)
            throw new NoSuchMethodException(String.format("%s.%s", getClass().getSimpleName(), funcId));
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw e;
        }
        if (result instanceof RedirectPage && ((RedirectPage) result).getForm() == null)
            ((RedirectPage) result).setForm(this);
        if (result instanceof IPage)
            return ((IPage) result).execute();
        return result == null ? null : result.toString();
    }

    private Method findMethod(String name) {
        try {
            return getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public String getName() {
        if (name != null)
            return name;
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null ? webform.name() : getClass().getSimpleName();
    }

    /** 表单代码：其类名 */
    public String getId() {
        return getClass().getSimpleName();
    }

    /** 页面的标题，代替 @Webform 的名称 */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public AppClient getClient() {
        return client;
    }

    public void setClient(AppClient client) {
        this.client = client;
    }

    public boolean isPhone() {
        return client != null && client.isPhone();
    }
}
