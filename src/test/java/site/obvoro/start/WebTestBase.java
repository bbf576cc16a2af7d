/*
 * Base for web tests: it starts the program once through Main.start on a free port, then drives
 * forms with java.net.http. Helpers build GET, url-encoded and multipart requests to
 * /forms/<path>. They rebuild with regexes what a browser would submit from a page's form, read
 * single values from the database, and write users straight into s_userinfo. They also poll the
 * message table until an export is written. server and port are static and shared by every
 * subclass in the JVM, while client is per instance, so cookies belong to one test instance.
 */
package site.obvoro.start;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.MD5;
import cn.cerc.db.mysql.MysqlServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;

import site.obvoro.common.core.ParamQuery;

/**
 * 以 Main.start 在空闲端口启动程序（整个测试期间一次），经 HTTP 调用表单
 */
public abstract class WebTestBase {
    /**
     * Stays null until the first startServer and is never reset, so later test classes reuse the
     * same running server.
     */
    private static Server server;
    private static int port;
    /**
     * The CookieManager keeps the session cookie from signIn, so later calls on this client run as
     * the signed-in user.
     */
    protected final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = Main.start(0);
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * No Content-Type header is set, so the body reaches the form as raw text.
     */
    protected HttpResponse<String> post(String path, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** 以表单参数 POST */
    protected HttpResponse<String> postForm(String path, String... pairs) throws Exception {
        // pairs alternate name and value. Only values are URL-encoded, so names must already be
        // URL-safe, and an odd count throws at the last name. Example: ("a", "x y", "b", "1")
        // gives a=x+y&b=1.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(pairs[i]).append("=")
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** 以 multipart/form-data 提交各栏位（成对的名称与值），末尾附上文件栏 fileField 的图片 a.png */
    protected HttpResponse<String> postMultipart(String path, String fileField, byte[] file, String... pairs) throws Exception {
        // A nanoTime boundary differs per call. Field values are written as they are, with nothing
        // escaped.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary, pairs[i],
                    pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        // The file part always comes last and is always sent as a.png with type image/png,
        // whatever the bytes are.
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n", boundary, fileField).getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** 取页面上的地址 address（如 img 的 src）所答的内容 */
    protected byte[] download(String address) throws Exception {
        // uri("") ends in /forms/, so a relative src such as x/y.png resolves to /forms/x/y.png,
        // while one starting with / resolves from the server root.
        return client.send(HttpRequest.newBuilder(uri("").resolve(address)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * 页面 page 中 id（或 action）为 formId 的表单如浏览器所提交的名称与值（依次成对）：输入框、选中的选项、文字区与勾选了的框。
     * changes 为成对的名称与新值：勾选框以非空值勾选、空值取消勾选，其余栏位改为新值，表单中没有的（如 submitForm 的 opera）加在最后
     */
    protected static String[] browserForm(String page, String formId, String... changes) {
        // Takes the first form that has any attribute equal to formId and matches lazily, up to
        // the first </form> after it. formId is read as a regex, so its special characters are not
        // literal.
        Matcher form = Pattern.compile("<form[^>]*=\"" + formId + "\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page);
        if (!form.find())
            throw new AssertionError("no form " + formId + ": " + page);
        Map<String, String> changed = new HashMap<>();
        for (int i = 0; i < changes.length; i += 2)
            changed.put(changes[i], changes[i + 1]);
        List<String> fields = new ArrayList<>();
        // Walks input, select and textarea tags in page order, so fields come out in the order the
        // browser would send them.
        Matcher input = Pattern.compile("<(input|select|textarea)\\b([^>]*)>").matcher(form.group(1));
        while (input.find()) {
            String name = attribute(input.group(2), "name"), type = attribute(input.group(2), "type");
            // The change is taken out of the map before the skip test, so a change aimed at a
            // disabled, nameless or button field is dropped and not appended at the end.
            String change = changed.remove(name);
            if (name == null || input.group(2).matches(".*\\sdisabled\\b.*") || "submit".equals(type) || "button".equals(type))
                continue;
            String value = attribute(input.group(2), "value");
            // For select and textarea, content is the text between the tag and its closing tag.
            // For input it stays empty, so no options are searched.
            String content = input.group(1).equals("input") ? ""
                    : form.group(1).substring(input.end(), form.group(1).indexOf("</" + input.group(1), input.end()));
            if (input.group(1).equals("textarea"))
                value = content;
            // A select has no value attribute, so the first option sets the value, and any option
            // marked selected overrides it. Example: options a, b (selected), c gives b.
            Matcher option = Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*?( selected)?>").matcher(content);
            while (option.find())
                if (value == null || option.group(2) != null)
                    value = option.group(1);
            if ("checkbox".equals(type) || "radio".equals(type)) {
                // A checkbox or radio is sent when the change is non-empty, or with no change when
                // the tag is checked. It keeps its own value attribute, and a missing value
                // becomes "".
                if (change != null ? change.isEmpty() : !input.group(2).contains(" checked"))
                    continue;
            } else if (change != null)
                value = change;
            fields.add(name);
            fields.add(value == null ? "" : value);
        }
        // Changes that matched no field are appended in HashMap order, so their order among
        // themselves is not fixed.
        changed.forEach((name, value) -> fields.addAll(List.of(name, value)));
        return fields.toArray(new String[0]);
    }

    private static String attribute(String attributes, String name) {
        // Only values in double or single quotes are matched. An unquoted value gives null.
        Matcher matcher = Pattern.compile("\\b" + name + "=(\"([^\"]*)\"|'([^']*)')").matcher(attributes);
        // Group 2 holds a double-quoted value and group 3 a single-quoted one.
        return !matcher.find() ? null : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }

    /** 经 WebDefault 登录，返回其应答（成功时为转回 WebDefault） */
    protected HttpResponse<String> signIn(String userCode, String password) throws Exception {
        // The login form reads userCode and password. Failed logins answer with the page itself
        // rather than a redirect.
        return postForm("WebDefault.login", "userCode", userCode, "password", password);
    }

    /** 查询 sql（参数 values）所得首笔记录的第一栏，以文字表示；无记录时测试失败 */
    protected static String value(String sql, Object... values) {
        DataSet dataSet = new ParamQuery(sql, values).open();
        assertFalse(dataSet.eof(), "no row: " + sql);
        // Takes the first column of the first row by the row's field order. A count comes back as
        // "1", and a null value becomes "null".
        return dataSet.current().items().values().iterator().next() + "";
    }

    /** 在平台帐套 000000 建立用户（已有则重设其密码与角色），返回其帐号 */
    protected static String createUser(String userCode, String password, String roleCode, boolean superUser)
            throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "replace into s_userinfo (CorpNo_,Code_,Name_,Password_,RoleCode_,SuperUser_,Enabled_) values ('000000',?,?,?,?,?,1)")) {
            ps.setString(1, userCode);
            ps.setString(2, "测试" + userCode);
            // The stored password is the MD5 of the plain text, while signIn sends the plain text.
            ps.setString(3, MD5.get(password));
            ps.setString(4, roleCode);
            ps.setBoolean(5, superUser);
            ps.executeUpdate();
        }
        return userCode;
    }

    /** 提交页面 page 上表单 form 的导出链接（带查询的 service 与 exportKey），等程序的导出队列写出文件，返回其消息内容 */
    protected String export(String page, String form) throws Exception {
        // In the page HTML the two parameters are joined by &amp;. They are sent below with a
        // plain &.
        Matcher link = Pattern.compile(form + "\\.exportExcel\\?service=([^&\"]+)&amp;exportKey=(\\w+)").matcher(page);
        if (!link.find())
            throw new AssertionError("no export link: " + page);
        Matcher msgId = Pattern.compile("\"msgId\":\"(\\d+)\"").matcher(
                get(form + ".exportExcel?service=" + link.group(1) + "&exportKey=" + link.group(2)).body());
        if (!msgId.find())
            throw new AssertionError("export not submitted");
        String content = "";
        // Polls up to 100 times, 100 ms apart (about 10 s), until the content contains 已生成.
        // Otherwise it returns whatever was last read, so the caller must check the text.
        for (int i = 0; i < 100 && !content.contains("已生成"); i++) {
            Thread.sleep(100);
            content = new ParamQuery("select Content_ from s_usermessages where UID_=?", msgId.group(1)).open()
                    .getString("Content_");
        }
        return content;
    }

    protected URI uri(String path) {
        // Every path is resolved under /forms/ on localhost at the port read in startServer.
        return URI.create("http://localhost:" + port + "/forms/" + path);
    }
}
