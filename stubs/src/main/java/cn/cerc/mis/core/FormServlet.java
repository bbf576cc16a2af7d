// Part of the replacement of the cn.cerc web framework: the dispatcher of /forms/<FormId>[.<funcId>].
// It finds the form bean by that id, hands it the request, response, session and client, checks its
// @Permission and calls _call(funcId) (default execute), whose page writes the answer.
package cn.cerc.mis.core;

import cn.cerc.mis.security.Permission;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String formId = path;
        String funcId = "execute";
        int point = path.indexOf('.');
        if (point > 0) {
            formId = path.substring(0, point);
            funcId = path.substring(point + 1);
        }
        IForm form = findForm(formId);
        if (form == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "form not found: " + formId);
            return;
        }
        WebSession session = new WebSession(request.getSession());
        AbstractForm item = (AbstractForm) form;
        item.setRequest(request);
        item.setResponse(response);
        item.setSession(session);
        item.setClient(new AppClient(request, session));
        if (!allow(form)) {
            response.sendRedirect("WebDefault");
            return;
        }
        try {
            form._call(funcId);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            log("form " + path + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** 按表单 id 取表单 */
    public static IForm findForm(String formId) {
        String name = Application.beanName(formId);
        if (name == null || !Application.getContext().isTypeMatch(name, IForm.class))
            return null;
        return Application.getContext().getBean(name, IForm.class);
    }

    /** 未声明权限或为 guest 的表单人人可用，其它表单须已登录 */
    private static boolean allow(IForm form) {
        Permission permission = form.getClass().getAnnotation(Permission.class);
        if (permission == null || Arrays.asList(permission.value()).contains(Permission.guest))
            return true;
        return form.getSession().logon();
    }
}
