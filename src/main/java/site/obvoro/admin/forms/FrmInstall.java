/*
 * Serves the app-download page for desktop and phone, plus endpoints that show an app's update
 * history, redirect to a download, return client update data as JSON and issue QR codes for kanban
 * devices. Both download pages call the install service's client list and index its rows by
 * AppCode_. When a non-empty qr parameter resolves to a URL through the QR service, they redirect
 * there before building any markup. Their download links point back at getDownloadUrl, which
 * repeats the client-list call and redirects to the matching row's DownloadUrl_. Which platform
 * columns appear is fixed when the class loads, from the product configuration.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITable;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UITh;
import cn.cerc.ui.vcl.UITr;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ClientType;
import site.obvoro.common.MyConfig;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.page.UIPageWelcome;

/**
 * Registered under the bean name "install", which matches the "install" redirect target and the
 * install.getDownloadUrl and install.download links built below. Prototype scope gives each lookup
 * its own form instance.
 */
@Webform(module = "my", group = MenuGroupEnum.其它工具, name = "应用下载")
@Component("install")
@Permission("guest")
@Scope("prototype")
public class FrmInstall extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmInstall.class);
    public static final String INSTALL_IMG = ImageConfig.Install_Download();
    public static final String LOADIOCN_IMG = ImageConfig.Install_LoadIocn();
    /**
     * These flags are static finals read once at class load, so a later change to the product
     * configuration is not seen by already loaded code.
     */
    private static final boolean installWindows = MyConfig.product().client_enabled(ClientType.Window);
    private static final boolean installAndroid = MyConfig.product().client_enabled(ClientType.Android);
    private static final boolean installIOS = MyConfig.product().client_enabled(ClientType.Ios);
    /**
     * Key of a Redis hash whose "standardText" field, when present, replaces the default caption
     * on the 4plc phone page.
     */
    private static final String FPL_PHONE_KEY = MemoryBuffer.buildObjectKey(FrmInstall.class, "fpl-phone");

    @Override
    public IPage execute() throws Exception {
        // 创建页面
        UIPageWelcome jspPage = new UIPageWelcome(this);
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addSummerScriptFile("js/summer.js");
        jspPage.addScriptFile("js/myapp.js");
        jspPage.addScriptFile("js/client/FrmInstall.js");
        jspPage.addScriptFile("js/jquery.qrcode.min.js");

        jspPage.addCssFile("css/FrmInstall.css");
        jspPage.addScriptCode(html -> {
            html.println("initQrCode();");
        });

        // Custom_ is sent as false for this client list. A failed call aborts with the service
        // message as a WorkingException instead of rendering a partial page.
        ServiceSign svr = AdminServices.SvrInstall.clients.callRemote(new CenterToken(this), new DataRow()
                .setValue("Custom_", false));
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        // 遍历根据 appCode 放在 map 中
        DataSet dataOut = svr.dataOut();
        // The logo for the QR box comes from whichever row the cursor is on after first(), before
        // the loop indexes the rows.
        dataOut.first();
        String logoUrl = dataOut.getString("LogoUrl_");
        // HashMap.put keeps the last row for each AppCode_, so when codes repeat, the later row
        // replaces the earlier one.
        Map<String, DataRow> map = new HashMap<String, DataRow>();
        dataOut.first();
        while (dataOut.fetch()) {
            map.put(dataOut.getString("AppCode_"), dataOut.current());
        }

        // 扫码跳转
        String qr = getRequest().getParameter("qr");
        // A redirect happens only when the lookup succeeds and returns a non-empty url_. A failed
        // lookup or an empty url falls through, and the normal download page is rendered.
        if (!Utils.isEmpty(qr)) {
            ServiceSign qrSvr = AdminServices.SvrQRCode.scanCodeNoJudgment.callRemote(new CenterToken(this),
                    new DataRow().setValue("code_", qr));

            if (qrSvr.isOk() && !Utils.isEmpty(qrSvr.dataOut().head().getString("url_")))
                return new RedirectPage(this, qrSvr.dataOut().head().getString("url_"));
        }

        // Only the product value "4plc" sets this flag. It switches the iOS link from the local
        // download endpoint to a fixed app-store address.
        boolean isFpl = "4plc".equals(ServerConfig.getAppProduct());

        UIDiv headerBox = new UIDiv(jspPage.getContent());
        headerBox.setCssClass("headerBox");
        // 头部
        UIDiv header = new UIDiv(headerBox);
        header.setCssClass("header");
        UIUrl logoHref = new UIUrl(header);
        logoHref.setHref("WebDefault");
        (new UIImage(logoHref)).setSrc(ImageConfig.NEW_LOGO());
        new UIButton(header).setText("进入系统").setClickUrl("WebDefault");

        // 顶部背景
        UIDiv banner = new UIDiv(jspPage.getContent());
        banner.setCssClass("banner");
        new UIImage(banner).setSrc(ImageConfig.Install_Bgtop());

        // 扫码封装
        UIDiv code = new UIDiv(banner);
        code.setCssClass("qrCodeBox");
        // 生成二维码存放框
        new UISpan(code).setText("").setId("qrCodeIco");
        // 默认二维码图片
        new UIImage(code).setSrc(logoUrl);
        // 版本信息
        UIDiv install = new UIDiv(jspPage.getContent());
        install.setCssClass("install");

        // 蝶灯封装
        UIDiv obvoroBox = new UIDiv(install);
        obvoroBox.setCssClass("install_box");
        // logo
        UIDiv obvoroSite = new UIDiv(obvoroBox);
        obvoroSite.setCssClass("install_content");
        // The Android standard row supplies the logo, version and remark shown here. If the client
        // list has no row with that AppCode_, map.get returns null and rendering stops with an
        // exception.
        new UIImage(obvoroSite).setSrc(map.get("vine-android-standard").getString("LogoUrl_"));

        // con
        UIDiv obvoroSiteText = new UIDiv(obvoroSite);
        obvoroSiteText.setCssClass("install_description");
        // The product name is wrapped in an italic tag and the version is appended directly after
        // it, giving markup such as "<i>Name</i>1.0".
        new UIDiv(obvoroSiteText)
                .setText("<i>" + getName() + "</i>" + map.get("vine-android-standard").getString("Version_"));
        new UIDiv(obvoroSiteText).setText(map.get("vine-android-standard").getString("Remark_"));
        // url
        UIDiv obvoroSiteVersion = new UIDiv(obvoroSite);
        obvoroSiteVersion.setCssClass("install_version");

        // 蝶灯
        if (installWindows)
            setVersionColumn(obvoroSiteVersion, "Windows版", "install.getDownloadUrl?type=vine-print-server", INSTALL_IMG);
        if (installAndroid)
            setVersionColumn(obvoroSiteVersion, "Android版", "install.getDownloadUrl?type=vine-android-standard", INSTALL_IMG);
        // When iOS is enabled, the 4plc product gets the store address and every other product
        // gets the vine-iphone-standard row through getDownloadUrl. When iOS is disabled, neither
        // branch runs.
        if (installIOS && isFpl) {
            // 4pl应用商店地址
            setVersionColumn(obvoroSiteVersion, "iOS版", "https://apps.apple.com/cn/app/4pl%E7%AE%A1%E5%AE%B6/id1640707162", INSTALL_IMG);
        } else if (installIOS) {
            setVersionColumn(obvoroSiteVersion, "iOS版", "install.getDownloadUrl?type=vine-iphone-standard", INSTALL_IMG);
        }

        // The footer is added only for visitors without a logged-on session.
        if (!getSession().logon())
            new UIFoot(this, jspPage.getContent());


        // download() sends msg back to this page on failure. It is escaped before display. An
        // absent parameter yields null, which passes this test and reaches setMessage as null.
        // Only an exact empty string is skipped.
        String msg = getRequest().getParameter("msg");
        if (!("".equals(msg))) {
            jspPage.setMessage(escapeHtml(msg));
        }
        return jspPage;
    }

    /**
     * Phone layout of the download page. It uses the same client list and qr redirect as execute,
     * but shows one block whose content depends on whether the product is 4plc.
     */
    @Override
    public IPage execute_phone() throws Exception {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.disableAside();
        jspPage.addScriptFile("js/client/FrmInstall.js");
        jspPage.addScriptFile("js/client/qrcode.js");
        boolean isFpl = "4plc".equals(ServerConfig.getAppProduct());

        // Used only in the 4plc branch, to choose between the test-version and normal label.
        boolean isBeta = ServerConfig.isServerBeta();

        jspPage.addScriptCode(html -> {
            html.println("initPhoneInstall();");
        });

        jspPage.addCssFile("css/FrmInstall.css");
        ServiceSign svr = AdminServices.SvrInstall.clients.callRemote(new CenterToken(this), new DataRow()
                .setValue("Custom_", false));
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        DataSet dataOut = svr.dataOut();
        Map<String, DataRow> map = new HashMap<String, DataRow>();
        dataOut.first();
        while (dataOut.fetch()) {
            map.put(dataOut.getString("AppCode_"), dataOut.current());
        }
        // As on desktop, a resolvable qr code redirects after the client list has already been
        // fetched, and its failure still aborts the request.
        String qr = getRequest().getParameter("qr");
        if (!Utils.isEmpty(qr)) {
            ServiceSign qrSvr = AdminServices.SvrQRCode.scanCodeNoJudgment.callRemote(new CenterToken(this),
                    new DataRow().setValue("code_", qr));
            if (qrSvr.isOk() && !Utils.isEmpty(qrSvr.dataOut().head().getString("url_")))
                return new RedirectPage(this, qrSvr.dataOut().head().getString("url_"));
        }

        new UIImage(jspPage.getContent()).setSrc(ImageConfig.Install_Bgphone());
        UIDiv installBox = new UIDiv(jspPage.getContent()).setCssClass("installBox fplInstallBox");
        if (isFpl) {
            String standardText = "手机用户请下载此版本";
            // try-with-resources returns the Redis connection. Optional keeps the default caption
            // when the hash field is missing.
            try (var redis = JedisFactory.getJedis()) {
                standardText = Optional.ofNullable(redis.hget(FPL_PHONE_KEY, "standardText"))
                        .orElse(standardText);
            }
            var brock = new UIDiv(installBox);
            {
                var logo = new UIDiv(brock);
                // Both branches read the logo from the Android standard row, so that row must
                // exist in the client list.
                new UIImage(logo).setSrc(map.get("vine-android-standard").getString("LogoUrl_"));
            }
            // con
            var content = new UIDiv(brock);
            new UILabel(content).setText(isBeta ? "呈链 - 测试版" : "呈链");
            new UISpan(content).setText(standardText);
            // url
            var version = new UIDiv(content);
            version.setCssClass("version");
            // On the 4plc page, Android downloads go through getDownloadUrl, while iOS uses the
            // fixed store address, whatever the platform flags are.
            new UIUrl(version).setText("安卓下载").setHref("install.getDownloadUrl?type=vine-android-standard");
            // 4pl应用商店地址
            new UIUrl(version).setText("iOS下载")
                    .setHref("https://apps.apple.com/cn/app/4pl%E7%AE%A1%E5%AE%B6/id1640707162");
        } else {
            var brock = new UIDiv(installBox);
            {
                var logo = new UIDiv(brock);
                new UIImage(logo).setSrc(map.get("vine-android-standard").getString("LogoUrl_"));
            }
            // con
            var content = new UIDiv(brock);
            new UILabel(content).setText(getName() + "下载");
            // The non-4plc caption comes from the iPhone row's Remark_, so that row must also
            // exist or map.get returns null.
            new UISpan(content).setText(map.get("vine-iphone-standard").getString("Remark_"));
            // url
            var version = new UIDiv(content);
            version.setCssClass("version obvoroColor");
            new UIUrl(version).setText("安卓下载").setHref("install.getDownloadUrl?type=vine-android-standard");
            new UIUrl(version).setText("iOS下载").setHref("install.getDownloadUrl?type=vine-iphone-standard");

            // Only the non-4plc phone page shows the msg parameter.
            String msg = getRequest().getParameter("msg");
            if (!("".equals(msg))) {
                jspPage.setMessage(escapeHtml(msg));
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-significant characters one by one, so `&` never gets escaped twice.
     * Example: `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`. Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Appends one column with a label, an icon and a "下载" link to the given container. execute
     * calls it once for each enabled platform.
     */
    private void setVersionColumn(UIDiv version, String edition, String url, String img) {
        UIDiv column = new UIDiv(version);
        new UISpan(column).setText(edition);
        new UIImage(column).setSrc(img);
        new UIUrl(column).setText("下载").setHref(url);
    }

    /**
     * Update page for one app. appCode and curVersion go to findAPP. The head row holds the latest
     * version, size, logo, UID and descriptions, and the data rows hold the version history. On
     * failure only the service message is shown.
     */
    public IPage update() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmInstall-update.css");

        String curVersion = getRequest().getParameter("curVersion");
        String appCode = getRequest().getParameter("appCode");

        DataRow dataIn = new DataRow();
        dataIn.setValue("AppCode_", appCode);
        dataIn.setValue("CurVersion_", curVersion);

        ServiceSign svr = AdminServices.SvrInstall.findAPP.callRemote(new CenterToken(this), new DataRow().setValue("AppCode_", appCode)
                .setValue("CurVersion_", curVersion));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // 获取最近更新信息\应用简介
        DataRow headOut = svr.dataOut().head();

        UIDiv titleBox = new UIDiv(jspPage.getContent());
        UIDiv title = new UIDiv(titleBox);
        UIDiv titleText = new UIDiv(title);
        titleText.setCssClass("titleText");
        new UISpan(titleText).setText(String.format("版本：%s", headOut.getString("Version_")));
        new UISpan(titleText).setText("/");
        new UISpan(titleText).setText(String.format("大小：%s", headOut.getString("Size_")));

        UIDiv content = new UIDiv(jspPage.getContent());
        content.setCssClass("install_box");
        UIDiv logo = new UIDiv(content);
        new UIImage(logo).setSrc(headOut.getString("LogoUrl_"));

        // 点击安装
        UIDiv install = new UIDiv(content);
        // The install link goes to download() with the head's UID_, which resolves the real URL on
        // the server side.
        UIUrl url = new UIUrl(install).setHref(String.format("install.download?uid=%s", headOut.getString("UID_")));
        new UIImage(url).setSrc(LOADIOCN_IMG);
        new UISpan(url).setText("点击安装");

        // 更新说明
        UIDiv instructions = new UIDiv(content);
        new UISpan(instructions).setText("更新说明");
        new UISpan(instructions).setText(headOut.getString("Remark_"));

        // 历史版本下载
        UIDiv tableDiv = new UIDiv(content);
        tableDiv.setCssClass("tableBox");
        new UISpan(tableDiv).setText("历史版本下载");
        UITable table = new UITable(tableDiv);
        table.setCssClass("table");
        UITr thTr = new UITr(table);
        new UITh(thTr).setText("更新日期");
        new UITh(thTr).setText("版本");
        new UITh(thTr).setText("更新说明");
        new UITh(thTr).setText("操作");
        // The history is rendered twice from the same rows. First as a four-column table, then as
        // table2, where each version becomes four header/value rows.
        while (dataOut.fetch()) {
            UITr tr = new UITr(table);
            new UITd(tr).setText(dataOut.getString("CreateDate"));
            new UITd(tr).setText(dataOut.getString("Version_"));
            new UITd(tr).setText(dataOut.getString("Remark_"));
            UITd urlTd = new UITd(tr);
            new UIUrl(urlTd).setText("下载").setHref(String.format("install.download?uid=%s", dataOut.getString("UID_")));
        }
        UITable table2 = new UITable(tableDiv);
        table2.setCssClass("table2");
        // The first loop leaves the cursor at the end, so the data set is rewound before the
        // second table can read the rows again.
        dataOut.first();
        while (dataOut.fetch()) {
            UITr dateTr = new UITr(table2);
            new UITh(dateTr).setText("更新日期");
            new UITd(dateTr).setText(dataOut.getString("CreateDate"));

            UITr versionTr = new UITr(table2);
            new UITh(versionTr).setText("版本");
            new UITd(versionTr).setText(dataOut.getString("Version_"));

            UITr remarkTr = new UITr(table2);
            new UITh(remarkTr).setText("更新说明");
            new UITd(remarkTr).setText(dataOut.getString("Remark_"));

            UITr opTr = new UITr(table2);
            new UITh(opTr).setText("操作");
            UITd urlTd = new UITd(opTr);
            new UIUrl(urlTd).setText("下载").setHref(String.format("install.download?uid=%s", dataOut.getString("UID_")));
        }
        UIDiv foot = new UIDiv(content);
        foot.setCssClass("about");
        new UISpan(foot).setText("应用介绍");
        new UISpan(foot).setText(headOut.getString("PRemark_"));

        return jspPage;
    }

    /**
     * Resolves one file UID to its URL and redirects there. Any problem sends the user back to the
     * install page with a msg parameter, which execute shows escaped.
     */
    public IPage download() {
        String uid = getRequest().getParameter("uid");
        String url = "install";
        var svr = AdminServices.SvrInstall.download.callRemote(new CenterToken(this), new DataRow().setValue("UID_", uid));
        DataSet dataSet = svr.dataOut();
        // The failing UID and the service message are logged before redirecting. The message shown
        // to the user comes from the data set, not from svr.message().
        if (svr.isFail()) {
            log.error("{} 系统应用下载失败 {}", uid, svr.message());
            return new RedirectPage(this)
                    .setUrl(url)
                    .put("msg", dataSet.message());
        }
        // A successful call with no rows means the UID matched nothing, so a fixed message is
        // shown instead.
        if (dataSet.eof()) {
            return new RedirectPage(this)
                    .setUrl(url)
                    .put("msg", "无效的文件下载地址");
        }
        String download = dataSet.getString("DownloadUrl_");
        // A row with an empty DownloadUrl_ redirects to the install page with no message.
        if (Utils.isNotEmpty(download))
            url = download;
        return new RedirectPage(this).setUrl(url);
    }

    /**
     * Maps a type parameter to that client's DownloadUrl_. For example, type=vine-android-standard
     * redirects to that row's URL. A missing or unmatched type redirects to "install". A failed
     * service call throws instead of redirecting.
     */
    public IPage getDownloadUrl() throws WorkingException {
        String type = this.getRequest().getParameter("type");
        String url = "install";

        ServiceSign svr = AdminServices.SvrInstall.clients.callRemote(new CenterToken(this),
                new DataRow().setValue("Custom_", false));

        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        DataSet dataOut = svr.dataOut();

        if (dataOut.locate("AppCode_", type)) {
            url = dataOut.getString("DownloadUrl_");
        }
        return new RedirectPage(this).setUrl(url);
    }

    /**
     * JSON endpoint for installed clients checking for updates. result and message are always
     * present. Version, readme list, reset and incremental-update flags and updateUID are added
     * only on success, all taken from the first returned record.
     */
    public IPage client() {
        String curVersion = getRequest().getParameter("curVersion");
        String appCode = getRequest().getParameter("appCode");

        ArrayList<String> list = new ArrayList<>();
        ServiceSign svr = AdminServices.SvrInstall.client.callRemote(new CenterToken(this), new DataRow()
                .setValue("AppCode_", appCode)
                .setValue("CurVersion_", curVersion));
        Boolean result = svr.isOk();

        Map<String, Object> items = new HashMap<>();
        items.put("result", result);
        items.put("message", result ? "" : svr.dataOut().message());
        // The startup image entry is a fixed string sent on both success and failure.
        items.put("startupImage", "1;http://static.example/000000/app/startImager/startupImage.png");

        if (result) {
            // appUpdateReadme is a list holding the single Remark_ of the first record.
            list.add(svr.dataOut().records().get(0).getString("Remark_"));
            items.put("appVersion", svr.dataOut().records().get(0).getString("Version_"));
            items.put("appUpdateReadme", list);
            items.put("appUpdateReset", svr.dataOut().records().get(0).getBoolean("Update_"));
            items.put("appIncUpdate", svr.dataOut().records().get(0).getBoolean("IncUpdate_"));
            items.put("updateUID", svr.dataOut().records().get(0).getInt("updateUID"));
        }
        return new JsonPage(this).setData(items);
    }

    @Override
    public String getName() {
        // The product name from configuration, shown in headings on the desktop and non-4plc phone
        // pages.
        return MyConfig.product().name();
    }

    /**
     * Returns a stable QR code for a kanban device. deviceNo and deviceType are required, and a
     * missing deviceName becomes "未知设备". Every response, error or success, is JSON with
     * result_status_ and msg.
     */
    @Description("看板设备根据硬件码请求二维码")
    public IPage getDeviceQrCode() {
        String deviceNo = this.getRequest().getParameter("deviceNo");
        String deviceName = this.getRequest().getParameter("deviceName");
        String deviceType = this.getRequest().getParameter("deviceType");

        if (Utils.isEmpty(deviceNo)) {
            return new JsonPage(this).setData(
                    new DataRow().setValue("result_status_", false)
                            .setValue("msg", "deviceNo 不能为空")
                            .json()
            );
        }

        if (Utils.isEmpty(deviceType)) {
            return new JsonPage(this).setData(
                    new DataRow().setValue("result_status_", false)
                            .setValue("msg", "deviceType 不能为空")
                            .json()
            );
        }

        if (Utils.isEmpty(deviceName)) {
            deviceName = "未知设备";
        }

        // 二维码code
        String code = MD5.get(deviceNo).substring(10, 20);

        // 检查二维码是否存在
        ServiceSign downloadQrSvr = AdminServices.SvrQRCode.download.callRemote(new CenterToken(this),
                new DataRow().setValue("code_", code));
        if (downloadQrSvr.isFail()) {
            return new JsonPage(this).setData(
                    new DataRow().setValue("result_status_", false)
                            .setValue("msg", downloadQrSvr.message())
                            .json()
            );
        }

        DataSet qrDataSet = downloadQrSvr.dataOut();
        // 二维码不存在，或者存在且当前时间晚于过期时间，则新增二维码记录
        if (qrDataSet.eof() || (!qrDataSet.eof()
                && new Datetime().compareTo(qrDataSet.getDatetime("expiration_time_")) > 0)) {
            DataRow qrData = new DataRow();
            qrData.setValue("device_no_", deviceNo);
            qrData.setValue("device_name_", deviceName);
            qrData.setValue("device_type_", deviceType);

            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_("222016");
            qrEntity.setData_(qrData.json());
            qrEntity.setCode_(code);
            qrEntity.setName_("看板设备二维码");
            // Expiry is set 99 years ahead and the record is flagged as long-lived, so after
            // creation, later requests reuse it.
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
            qrEntity.setClass_("kanban");
            qrEntity.setRemark_("看板设备请求生成二维码记录");
            qrEntity.setIsLong_(true);

            DataRow qrHeadIn = new DataRow();
            qrHeadIn.loadFromEntity(qrEntity);
            ServiceSign createQrSvr = AdminServices.SvrQRCode.create.callRemote(new CenterToken(this), qrHeadIn);
            if (createQrSvr.isFail()) {
                return new JsonPage(this).setData(
                        new DataRow().setValue("result_status_", false)
                                .setValue("msg", createQrSvr.message())
                                .json()
                );
            }
            qrDataSet = createQrSvr.dataOut();
        }

        // The code is returned whether it was just created or already existed.
        return new JsonPage(this).setData(
                new DataRow().setValue("result_status_", true)
                        .setValue("msg", "获取成功")
                        .setValue("code", code)
                        .json()
        );
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids go to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
