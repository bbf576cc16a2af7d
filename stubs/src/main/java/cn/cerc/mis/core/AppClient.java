// Replacement of the cn.cerc web framework's class of the same name: the client (device and id) of
// a request, taken from its parameters, else from the session, else from the browser's User-Agent
// (the device) or made for the browser (the id).
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Device and client id live only as session properties, so the constructor's choice carries over
 * to later requests of the same session, and the getters read whatever the session holds at call
 * time. A User-Agent containing mobile, android or iphone, in any case, counts as phone.
 */
public class AppClient {
    public static final String phone = "phone";
    public static final String android = "android";
    public static final String iphone = "iphone";
    public static final String pc = "pc";
    public static final String kanban = "kanban";
    private static final String DEVICE = "device";
    private static final String CLIENT_ID = "CLIENTID";
    private final ISession session;

    public AppClient(HttpServletRequest request, ISession session) {
        this.session = session;
        String device = request.getParameter(DEVICE);
        if (!Utils.isEmpty(device))
            setDevice(device);
        else if (Utils.isEmpty(getDevice())) {
            String agent = request.getHeader("User-Agent");
            boolean mobile = agent != null && agent.matches("(?i).*(mobile|android|iphone).*");
            setDevice(mobile ? phone : pc);
        }
        String clientId = request.getParameter(CLIENT_ID);
        if (!Utils.isEmpty(clientId))
            setId(clientId);
        else if (Utils.isEmpty(getId())) // 浏览器不带客户端代码：为它生成一个，保留在会话中
            setId(Utils.getGuid());
    }

    public String getDevice() {
        Object value = session.getProperty(DEVICE);
        return value == null ? "" : value.toString();
    }

    public void setDevice(String device) {
        session.setProperty(DEVICE, device);
    }

    public String getId() {
        Object value = session.getProperty(CLIENT_ID);
        return value == null ? "" : value.toString();
    }

    public void setId(String id) {
        session.setProperty(CLIENT_ID, id);
    }

    /** 车载定位终端（司机）的客户端 */
    public boolean isGPS() {
        return "gps".equals(getDevice());
    }

    /** 看板（大屏）设备 */
    public boolean isKanban() {
        return kanban.equals(getDevice());
    }

    public boolean isPhone() {
        String device = getDevice();
        return phone.equals(device) || android.equals(device) || iphone.equals(device);
    }

    /** 本客户端会话的令牌 */
    public String getToken() {
        return session.getToken();
    }

    /** 界面语言，未设置时为 cn */
    public String getLanguage() {
        Object value = session.getProperty("language");
        return value == null ? "cn" : value.toString();
    }

    /** 请求来自的 IP（经代理时取 X-Forwarded-For 的第一个），无请求时为空字符串 */
    public static String getClientIP(HttpServletRequest request) {
        if (request == null)
            return "";
        String forwarded = request.getHeader("X-Forwarded-For");
        return Utils.isEmpty(forwarded) ? request.getRemoteAddr() : forwarded.split(",")[0].trim();
    }
}
