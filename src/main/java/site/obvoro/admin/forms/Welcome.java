/*
 * Implements the WeChat official-account entry flow. execute sends the browser to WeChat's OAuth
 * authorize page, and the callback returns to this form under the method named by the homepage
 * parameter: first, second or third. Each of those exchanges the returned code for an openid
 * through get_user_by_aid, stores it on the client with device "phone", and redirects to a fixed
 * form. The static helpers, run from main, fetch an access token and post a three-button custom
 * menu. Each menu link points back at execute with the matching homepage value. All hosts and
 * credentials come from the wx.* keys of the class config.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.db.core.Curl;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "my", name = "微信导向页", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
@Permission("guest")
public class Welcome extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(Welcome.class);
    /**
     * Supplies wx.host, wx.appid and wx.secret to every static and instance method here.
     */
    private static final ClassConfig config = new ClassConfig(Welcome.class, null);

    private static final String oauth2 = "https://open.weixin.qq.com/connect/oauth2/authorize";
    /**
     * The first format slot takes the access token; the second template takes appid and then
     * secret.
     */
    public static final String WX_MENUS_CREATE = "https://api.weixin.qq.com/cgi-bin/menu/create?access_token=%s"; // 微信菜单创建
    public static final String WX_TOKEN_GET = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s"; // 微信通行证获取

    @Override
    public IPage execute() {
        String homePage = getRequest().getParameter("homepage");
        String redirect_uri = "https://" + config.getString("wx.host", null) + "/forms/welcome." + homePage;
        StringBuffer url = new StringBuffer();
        url.append(oauth2);
        url.append("?appid=" + config.getString("wx.appid", null));
        url.append("&redirect_uri=" + redirect_uri);
        // snsapi_base requests silent authorization that returns only an openid, and the
        // #wechat_redirect fragment has to stay at the end of the URL.
        url.append("&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect");
        log.warn("WX:{}", url.toString());
        return new RedirectPage(this, url.toString());
    }

    public IPage first() throws ServletException, IOException {
        // 跳转到登录页面
        String openid = get_user_by_aid(this.getRequest().getParameter("code"));
        AppClient client = getClient();
        client.setDevice("phone");
        client.setId(openid);
        return new RedirectPage(this, "/forms/TFrmWelcome?wx=true&device=weixin");
    }

    public IPage second() throws JsonProcessingException {
        // 跳转到功能简介页面
        String openid = get_user_by_aid(this.getRequest().getParameter("code"));
        getClient().setDevice("phone");
        getClient().setId(openid);
        return new RedirectPage(this, "/forms/TFormHelpFile?wx=true&device=weixin");
    }

    public IPage third() throws JsonProcessingException {
        String openid = get_user_by_aid(getRequest().getParameter("code"));
        AppClient client = getClient();
        client.setDevice("phone");
        client.setId(openid);
        return new RedirectPage(this, "/forms/TFrmContact?wx=true&device=weixin");
    }

    /**
     * 通过 code 获取 openid
     */
    public static String get_user_by_aid(String code) throws JsonProcessingException {
        StringBuffer url = new StringBuffer();
        url.append("https://api.weixin.qq.com/sns/oauth2/access_token?");
        url.append("appid=").append(config.getString("wx.appid", null));
        url.append("&secret=").append(config.getString("wx.secret", null));
        url.append("&code=").append(code);
        url.append("&grant_type=authorization_code");

        Curl curl = new Curl();
        String json = curl.doGet(url.toString());
        if (json == null || "false".equals(json)) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode result = mapper.readTree(json);
        if (result.has("openid")) {
            return result.get("openid").asText();
        } else {
            log.info("wxUrl:{}", url.toString().replaceAll("secret=[^&]*", "secret=***"));
            log.info("************");
            log.info(json);
            log.info("************");
            log.info("openid get error!");
            return null;
        }
    }

    /**
     * 初始化微信公众号定制菜单
     */
    public static void updateVineMall() throws JsonProcessingException, WorkingException {
        String appID = config.getString("wx.appid", null);
        String appSecret = config.getString("wx.secret", null);
        // 获取票据
        String token = getVineToken(appID, appSecret);

        if (token == null) {
            log.info("无法获取 token");
            return;
        }

        log.info("token obtained");

        StringBuffer data = get_HWAData();
        Curl curl = new Curl();
        String response = "";
        try {
            response = curl.doPost(String.format(WX_MENUS_CREATE, token), data);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(response);
        // An errmsg other than "ok" counts as failure and is logged as an error; a missing errmsg
        // or "ok" leads to logging the full response.
        if (root.has("errmsg") && !"ok".equals(root.get("errmsg").asText())) {
            log.error(root.get("errmsg").asText());
            return;
        }

        log.info(response);
    }

    /**
     * Hand-builds the menu JSON as three view buttons. Each url is filled with wx.host and a
     * homepage value that matches one of the callback methods.
     */
    private static StringBuffer get_HWAData() {
        StringBuffer data = new StringBuffer();
        // The template ends in a comma because sub_button always follows it inside the same
        // object.
        String url = "\"url\": \"https://%s/forms/welcome?device=weixin&wx=true&homepage=%s\",";
        data.append("{");
        data.append("\"button\": [");

        {
            data.append("{");
            data.append("\"type\": \"view\",");
            data.append("\"name\": \"进入系统\",");
            data.append(String.format(url, config.getString("wx.host", null), "first"));
            data.append("\"sub_button\": [ ]");
            data.append("}, ");
        }

        {
            data.append("{");
            data.append("\"type\": \"view\",");
            data.append("\"name\": \"功能简介\", ");
            data.append(String.format(url, config.getString("wx.host", null), "second"));
            data.append("\"sub_button\": [ ]");
            data.append("}, ");
        }

        {
            data.append("{");
            data.append("\"type\": \"view\",");
            data.append("\"name\": \"联系客服\", ");
            data.append(String.format(url, config.getString("wx.host", null), "third"));
            data.append("\"sub_button\": [ ]");
            // The last button has no trailing comma, which keeps the array valid JSON.
            data.append("}");
        }

        data.append("]}");

        return data;
    }

    /**
     * 获得 token
     */
    private static String getVineToken(String appid, String secret) throws JsonProcessingException, WorkingException {
        Curl curl = new Curl();
        String response = curl.doGet(String.format(WX_TOKEN_GET, appid, secret));

        if (response == null) {
            throw new WorkingException("无法获取 token ! ");
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(response);
        if (!root.has("access_token")) {
            throw new WorkingException("无法获取 token ! ");
        }

        return root.get("access_token").asText();
    }

    /**
     * Prints the generated menu JSON and then publishes it. Only static config is used, so this
     * works outside a request.
     */
    public static void main(String[] args) throws JsonProcessingException, WorkingException {
        System.out.println(get_HWAData());
        updateVineMall();
    }

    /**
     * Every funcId goes to the default dispatcher, which serves execute, first, second and third.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
