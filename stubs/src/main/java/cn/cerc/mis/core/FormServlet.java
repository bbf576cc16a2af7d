// Part of the replacement of the cn.cerc web framework: the dispatcher of /forms/<FormId>[.<funcId>].
// It finds the form bean by that id, hands it the request, response, session (restored from its
// token, or from the request's sid) and client, checks its @Permission and that of the function (SecurityPolice) and calls
// _call(funcId) (default execute), whose page writes the answer; a request under /<corp>-<site>/ is
// served as that site (ServerConfig.getAppOriginal); each call of a signed-in user is kept in the
// menu log s_menu_logs with its time taken, a slow one also with the slow services (ServiceSign),
// and a request for a form that does not exist in the log of wrong addresses s_url_error. A form's
// exception is answered with its message as a UTF-8 page (status 500).
package cn.cerc.mis.core;

import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UIComponent;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Pattern SITE = Pattern.compile("^/\\w+-(\\w+)/");

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        Matcher site = SITE.matcher(request.getRequestURI().substring(request.getContextPath().length()));
        ServerConfig.setRequestOriginal(site.find() ? site.group(1).toLowerCase() : null);
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        path = path.substring(path.lastIndexOf('/') + 1);
        String formId = path;
        String funcId = "execute";
        int point = path.indexOf('.');
        if (point > 0) {
            formId = path.substring(0, point);
            funcId = path.substring(point + 1);
        }
        if ("i".equals(formId)) { // 二维码地址 /i.<code>：转至其 s_qrcode 所记的处理类 Class_（无此码时为写出此地址的任务码的），带 code
            MysqlQuery qr = new MysqlQuery(null).add("select Class_ from s_qrcode");
            qr.addWhere().eq("Code_", funcId).build();
            response.sendRedirect(String.format("/%s/%s?code=%s", Application.getBean(IAppConfig.class).getFormsPath(),
                    qr.open().eof() ? "FrmIssueApply.parsingQRCode" : qr.getString("Class_"), URLEncoder.encode(funcId, "UTF-8")));
            return;
        }
        IForm form = findForm(formId);
        if (form == null) {
            MysqlQuery.execute("insert into s_url_error (url_,num_,create_time_) values (left(?,255),1,now())"
                    + " on duplicate key update num_=num_+1", Arrays.asList(request.getRequestURI()));
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "form not found: " + formId);
            return;
        }
        WebSession session = new WebSession(request.getSession());
        String sid = request.getParameter("sid");
        if (!Utils.isEmpty(sid) || session.logon())
            session.loadToken(Utils.isEmpty(sid) ? session.getToken() : sid);
        AbstractForm item = (AbstractForm) form;
        item.setRequest(request);
        item.setResponse(response);
        item.setSession(session);
        item.setClient(new AppClient(request, session));
        String name = funcId;
        if (!SecurityPolice.check(form, form.getClass()) || !Arrays.stream(form.getClass().getMethods())
                .filter(method -> method.getName().equals(name)).allMatch(method -> SecurityPolice.check(form, method))) {
            String accept = request.getHeader("Accept");
            if (accept != null && accept.contains("application/json")) {
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print("{\"result\":false,\"message\":\"您没有执行此功能的权限，或尚未登录\"}");
            } else
                response.sendRedirect(Application.getBean(IAppConfig.class).getDefaultPage());
            return;
        }
        try {
            long start = System.currentTimeMillis();
            form._call(funcId);
            ServiceSign.recordTimeout(1, path, session, request::getQueryString, System.currentTimeMillis() - start);
            if (session.logon())
                MysqlQuery.execute("insert into s_menu_logs (corp_no_,user_code_,log_,times_,exec_date_) values (?,?,?,?,now())",
                        Arrays.asList(session.getCorpNo(), session.getUserCode(), String.format("%s（%s）", form.getName(), path),
                                System.currentTimeMillis() - start));
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            log("form " + path + " failed", e);
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            String accept = request.getHeader("Accept");
            if (accept != null && accept.contains("application/json")) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print(JsonCoder.toJson(java.util.Map.of("result", false, "message", message)));
            } else {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>500</title></head><body><h3>"
                        + UIComponent.escape(message) + "</h3></body></html>");
            }
        }
    }

    /** 按表单 id 取表单 */
    public static IForm findForm(String formId) {
        String name = Application.beanName(formId);
        if (name == null || !Application.getContext().isTypeMatch(name, IForm.class))
            return null;
        return Application.getContext().getBean(name, IForm.class);
    }
}
