/*
 * Serves the user's messaging pages: a main chat page and a one-to-one conversation page, a list
 * and detail view of message reports, a cache refresh action, and two upload actions that turn an
 * audio or image file into a sent message. On the chat pages the server fills only the toolbar
 * side panels; the chat itself is a React component mounted through UIVersionReact and fed a
 * DataRow of user data. Remote calls go through MessageServicesConfig or AdminServices, mostly
 * with a CenterToken. The upload actions write JSON straight to the response and return null.
 * myReport and content share one MemoryBuffer key, so content leaves an error under "msg" and
 * myReport later shows and clears it.
 */
package site.obvoro.admin.message.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITextarea;
import cn.cerc.ui.vcl.UIUrl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.entity.UserMessageEntity;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.message.MessageServicesConfig;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIMainFooter;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "消息管理", group = MenuGroupEnum.日常操作)
@Permission
@Scope("prototype")
@Component
@LastModified(name = "王小明", date = "2024-03-27")
public class FrmMyMessage extends CustomForm {

    /**
     * Builds the main message page. If a toUser is given it first opens a connection to that user,
     * and a failure returns a page holding only the error message, with no toolbar or component.
     * Otherwise it adds the image viewer, fills the side panels for the desktop or phone layout,
     * and mounts the chat component with the current user's code, name, corp name and driver flag.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.disableHelp();
        // toUser is optional. When it is empty or absent no connect call is made, and the
        // component gets "" rather than null, via the ternary further down.
        var toUser = getRequest().getParameter("toUser");
        if (!Utils.isEmpty(toUser)) {
            ServiceSign svr = MessageServicesConfig.SvrMessages.connectTo.callRemote(new CenterToken(this),
                    DataRow.of("toUser", toUser));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        // Every 1000 ms the script re-applies the viewer plugin to each .messageImage element, so
        // images the chat adds later also become zoomable. Zoom stays between 0.3 and 2 in steps
        // of 0.1, and rotation, scaling, fullscreen and titles are off. On app clients that are
        // not tablets it also calls setAppliedTitleStatus(true).
        jspPage.addScriptCode(html -> {
            html.println("if((window.ApiCloud.isApiCloud() || window.AppMobile.isApp()) && !isPad()){");
            html.println("setAppliedTitleStatus(true);");
            html.println("}");
            html.println("setInterval(function(){");
            html.println("$('.messageImage').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: false,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("  zoomRatio : 0.1,");
            html.println("  minZoomRatio : 0.3,");
            html.println("  maxZoomRatio : 2,");
            html.println("});");
            html.println("}, 1000);");
        });
        // 手机版隐藏侧边栏和页头
        if (getClient().isPhone()) {
            jspPage.disableAside();
            jspPage.disableHeader();
        }
        // One report link serves both the desktop and the phone toolbar. The literal corp number
        // "000000" gets FrmManageReport, captioned for reviewing reports; any other corp gets this
        // form's myReport, captioned for viewing them.
        UrlRecord reportUrl = new UrlRecord();
        if ("000000".equals(getCorpNo())) {
            reportUrl.setName("审核举报记录").setSite("FrmManageReport");
        } else {
            reportUrl.setName("查看举报记录").setSite("FrmMyMessage.myReport");
        }
        // isGPS serves as the driver flag. Drivers get no quick-reply links, and the same flag
        // goes to the React component.
        boolean isDriver = getClient().isGPS();
        if (!getClient().isPhone()) {
            jspPage.addCssFile("css/FrmMyMessage.css");
            UIToolbar toolBar = jspPage.getToolBar();
            // 对方的资料信息
            UISheetLine section1 = new UISheetLine(toolBar);
            // The server writes no data into the userName, belong and contact spans or the remark
            // textarea; they are only placeholders with ids, and saveBtn is likewise only an
            // id-bearing button.
            section1.setCaption("对方资料");
            // 联系人
            new UISpan(section1).setText("当前联系人").setId("userName");
            // 角色
            new UISpan(section1).setText("所属角色：<i id='belong'></i>");
            // 联系方式
            new UISpan(section1).setText("联系方式：<i id='contact'></i>");
            // 备注栏
            UIDiv remarkBox = new UIDiv(section1).setCssClass("remarkBox");
            new UISpan(remarkBox).setText("备注：");
            new UIButton(remarkBox).setText("保存").setId("saveBtn");
            new UITextarea(section1).setPlaceholder("请输入备注...").setId("remark");

            // 组织消息的url按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 增加查看举报记录的按钮
            section2.addUrl(reportUrl);
            // 非司机，展示快速回复相关功能
            if (!isDriver) {
                // 查询快速回复列表
                ServiceSign svr = MessageServicesConfig.SvrQuickReply.list.callRemote(new CenterToken(this), new DataRow());
                // A failed quick-reply lookup ends the page with its message, even though the
                // profile panel has already been built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet ds = svr.dataOut();
                UrlRecord quickReplyUrl = new UrlRecord().setSite("FrmQuickReplyManage");
                // 查询无结果，展示新增快速回复的按钮
                if (ds.size() <= 0) {
                    quickReplyUrl.setName("新增快速回复");
                } else {
                    quickReplyUrl.setName("编辑快速回复");
                }
                section2.addUrl(quickReplyUrl);
                // 把快速回复的列表展示在侧边栏
                ds.first();
                while (ds.fetch()) {
                    section2.addUrl(new UrlRecord().setSite("javascript:;").setName(String.format("快速回复：<span class='quickReply'>%s</span>",
                            escapeHtml(ds.getString("reply_content_")))));
                }
            }

            // 显示操作提示
            // 长按操作
            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption("操作提示");
            new UISpan(section3).setText("长按某条消息可对该消息进行举报");
        } else {
            // The phone layout gets only a help line and the report link: no profile panel, quick
            // replies or hints.
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolBar);
            section1.addLine("消息管理");
            UISheetUrl section2 = new UISheetUrl(toolBar);
            section2.setCaption("相关操作");
            section2.addUrl(reportUrl);
        }
        // The component mounts into the "fullContent" element, and the keys of the DataRow below
        // are the values it receives.
        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
        react.addReact(AuiConfig.FrmMessage, DataRow.of(
                "userCode", getUserCode(),
                "userName", getSession().getUserName(),
                "toUser", Utils.isEmpty(toUser) ? "" : toUser,
                "userCorp", OurInfoList.getName(getSession().getCorpNo()),
                "isDriver", isDriver
        ));
        // 增加手机页脚
        if (getClient().isPhone()) {
            UIMainFooter footer = new UIMainFooter(jspPage.getPageFooter());
            footer.setCurrentNum(1);
        }
        return jspPage;
    }

    /**
     * Removes the current user's cached UserMessageEntity entry from Redis and then redirects to
     * the main page. The key is built from the entity class, the user code and 10, so other users'
     * entries stay. Try-with-resources closes the Jedis connection even if del throws.
     */
    public IPage refresh() throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(MemoryBuffer.buildObjectKey(UserMessageEntity.class, getUserCode(), 10));
        }
        return new RedirectPage().setUrl("FrmMyMessage");
    }

    // 消息详情
    public IPage details() throws UserNotFindException {
        var faq = getRequest().getParameter("faq");
        var fromUser = getRequest().getParameter("fromUser");
        var name = getRequest().getParameter("name");
        var toUser = getRequest().getParameter("toUser");
        var bgColor = getRequest().getParameter("bgColor");
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.disableHelp();
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        jspPage.addScriptCode(html -> html.println("setInterval(function(){\n" +
                "    $('.messageImage').viewer({\n" +
                "     url: 'data-original',\n" +
                "     rotatable: false,\n" +
                "     scalable: false,\n" +
                "     fullscreen: false,\n" +
                "     title: false,\n" +
                "     zoomRatio : 0.1,\n" +
                "     minZoomRatio : 0.3,\n" +
                "     maxZoomRatio : 2,\n" +
                "     });\n" +
                "}, 1000);"));

        // 开启faq，接入智能问答模块
        if (!Utils.isEmpty(faq) && "1".equals(faq)) {
            // 获取对方用户的公司账套
            ServiceSign svr = AdminServices.ApiUserInfo.fromDetail.callRemote(new CenterToken(this), DataRow.of("FromUser_", fromUser));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            String corpNo = svr.dataOut().getString("CorpNo_");
            // 获取该账套预设的常见问题列表
            ServiceSign svr1 = AdminServices.SvrFaq.search.callRemote(new RemoteToken(this, corpNo), DataRow.of("corpNo", corpNo));
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.dataOut().message());
            }
            // 把预设问题用"`"拼接成字符串
            String questions = svr1.dataOut().records().stream().map(item -> item.getString("question_")).collect(Collectors.joining("`"));
            if (!Utils.isEmpty(questions)) {
                // 发送faq预设问题给对方
                new MVDefaultSender(this.getUserCode(), "<智能FAQ>", questions).send(this, fromUser);
            }
        }
        // Same connect step as in execute, done after the FAQ message.
        if (!Utils.isEmpty(toUser)) {
            ServiceSign svr = MessageServicesConfig.SvrMessages.connectTo.callRemote(new CenterToken(this),
                    DataRow.of("toUser", toUser));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
        }
        // 增加对方资料信息栏
        jspPage.addCssFile("css/full/fullContent.css");
        jspPage.addCssFile("css/FrmMyMessage.css");
        UIToolbar toolBar = jspPage.getToolBar();
        // 对方的资料信息
        UISheetLine section1 = new UISheetLine(toolBar);
        section1.setCaption("对方资料");
        // 联系人
        new UISpan(section1).setText("当前联系人").setId("userName");
        // 角色
        new UISpan(section1).setText("所属角色：<i id='belong'></i>");
        // 联系方式
        new UISpan(section1).setText("联系方式：<i id='contact'></i>");
        // 备注
        UIDiv remarkBox = new UIDiv(section1).setCssClass("remarkBox");
        new UISpan(remarkBox).setText("备注：");
        new UIButton(remarkBox).setText("保存").setId("saveBtn");
        new UITextarea(section1).setPlaceholder("请输入备注").setId("remark");
        // 面板上的快捷回复和操作提示
        boolean isDriver = getClient().isGPS();
        // 司机不显示
        if (!isDriver) {
            // 面板上的快捷回复列表
            UISheetLine section2 = new UISheetLine(toolBar);
            // 快捷消息的编辑连接
            section2.setCaption("快速回复");
            // The caption's operation link leads to the quick-reply editor whether or not any
            // replies exist.
            section2.getOperaUrl().setName("编辑").setUrl("FrmQuickReplyManage");

            // 查询快速回复的列表
            ServiceSign svr = MessageServicesConfig.SvrQuickReply.list.callRemote(new CenterToken(this), new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // 展示快速回复的列表
            ds.first();
            // Each stored reply becomes an escaped span with class quickReply, in dataset order.
            while (ds.fetch()) {
                new UISpan(section2).setText(escapeHtml(ds.getString("reply_content_"))).setCssClass("quickReply");
            }
            // 查询无结果，展示新增快速回复的按钮
            if (ds.size() <= 0) {
                UISheetLine section3 = new UISheetLine(toolBar);
                section3.setCaption("快速回复");
                new UIUrl(section3).setText("新增快速回复").setHref("FrmQuickReplyManage");
            }
        }
        // 展示操作提示
        UISheetLine section3 = new UISheetLine(toolBar);
        section3.setCaption("操作提示");
        new UISpan(section3).setText("长按某条消息可对该消息进行举报");

        // 页头展示对方的名称
        jspPage.getHeader().setPageTitle(escapeHtml(name));
        // This page mounts into "fullPage" and uses the details component, not the main one.
        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullPage");
        var row = DataRow.of("fromUser", fromUser, "name", name, "userCode", getUserCode(), "userName", getSession().getUserName(), "toUser", toUser, "bgColor", bgColor, "userCorp", OurInfoList.getName(getSession().getCorpNo()),
                "isDriver", isDriver
        );
        react.addReact(AuiConfig.FrmMessageDetails, row);
        return jspPage;
    }

    /**
     * Handles a multipart upload of one .wav voice message. It stores the file in MongoOSS and
     * sends an MVAudio message whose Content_ JSON holds the file URL and the client-given
     * duration. The JSON response has three outcomes: no non-empty file gives state 1, a failed
     * send gives state 0, and a success prints the service's own output. A file of any other type
     * throws DataValidateException.
     */
    public IPage sendAudio() throws FileUploadException, IOException, DataValidateException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // 5242880 bytes is 5 MiB; smaller items stay in memory.
        factory.setSizeThreshold(5242880);//超过此大小的文件写入临时目录
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<FileItem> fileItems = upload.parseRequest(this.getRequest());//得到所有的表单项
        var path = this.getRequest().getServletContext().getRealPath("uploads");
        String filePath = path + "\\";
        if (!new File(filePath).isDirectory()) {
            new File(filePath).mkdirs();
        }
        for (int i = 0; i < fileItems.size(); i++) {
            var fileItem = fileItems.get(i);
            // Plain form fields such as ToUser_ and Duration_ are skipped here and read by name
            // below; empty file parts are skipped too.
            if (fileItem.isFormField() || fileItem.getSize() == 0) {
                continue;
            }
            var fileName = fileItem.getName().toLowerCase();
            String ossFile;
            // The extension test ignores case through toLowerCase. The stored name is the corp
            // number, a slash, a fresh GUID and .wav, so the client's file name is never used.
            if (fileName.endsWith(".wav")) {
                ossFile = String.format("%s/%s.wav", this.getCorpNo(), Utils.getGuid());
            } else {
                throw new DataValidateException("上传失败!");
            }
            try (InputStream in = fileItem.getInputStream()) {
                MongoOSS.upload(ossFile, in, null);
            }
            DataRow content = new DataRow();
            content.setValue("url", ObvoroOss.host() + "/" + ossFile);
            // Duration_ and ToUser_ are looked up among all parsed items. findFirst().get() throws
            // NoSuchElementException when a field is missing, and by then the file has already
            // been uploaded.
            content.setValue("duration", fileItems.stream()
                    .filter(item -> {
                        return "Duration_".equals(item.getFieldName());
                    }).findFirst().get().getString());
            var headIn = new DataRow()
                    .setValue("ToUser_", fileItems.stream()
                            .filter(item -> {
                                return "ToUser_".equals(item.getFieldName());
                            }).findFirst().get().getString())
                    .setValue("Content_", content.json())
                    .setValue("MVClass_", "MVAudio");
            ServiceSign svr2 = MessageServicesConfig.SvrMessages.sendTo.callRemote(new CenterToken(this), headIn);
            if (svr2.isFail()) {
                this.getResponse().getWriter().print(new DataSet().setState(0).json());
                return null;
            }
            this.getResponse().getWriter().print(svr2.dataOut().json());
            // Returning inside the loop means only the first non-empty file is handled; later
            // files are ignored.
            return null;
        }
        this.getResponse().getWriter().print(new DataSet().setState(1).json());
        return null;
    }

    /**
     * Same flow as sendAudio for a .jpg or .png image, sent as MVImage. Content_ holds a display
     * URL with an OSS processing command, the original URL, and the display width and height.
     */
    public IPage sendImg() throws FileUploadException, IOException, DataValidateException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(5242880);//超过此大小的文件写入临时目录
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<FileItem> fileItems = upload.parseRequest(this.getRequest());//得到所有的表单项
        var path = this.getRequest().getServletContext().getRealPath("uploads");
        String filePath = path + "\\";
        if (!new File(filePath).isDirectory()) {
            new File(filePath).mkdirs();
        }
        for (int i = 0; i < fileItems.size(); i++) {
            var fileItem = fileItems.get(i);
            if (fileItem.isFormField() || fileItem.getSize() == 0) {
                continue;
            }
            var fileName = fileItem.getName().toLowerCase();
            String ossFile;
            // Both accepted extensions are stored under a .png name, whatever the real format is.
            if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                ossFile = String.format("%s/%s.png", this.getCorpNo(), Utils.getGuid());
            } else {
                throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
            }
            BufferedImage image;
            try (InputStream in = fileItem.getInputStream()) {
                // ImageIO.read returns null when no reader recognises the data, such as a renamed
                // text file. The upload reads the item again through a new getInputStream, because
                // this stream has been consumed and closed.
                image = ImageIO.read(in);
            }
            if (image == null) {
                throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
            }
            try (InputStream in = fileItem.getInputStream()) {
                MongoOSS.upload(ossFile, in, null);
            }
            AliyunOssProcess process = new AliyunOssProcess();
            DataRow content = new DataRow();
            // Up to 600 px wide the size is kept at quality 80, and url and originalUrl carry the
            // same processing command. A width of exactly 600 still takes this branch.
            if (image.getWidth() <= 600) {
                process.setHeight(image.getHeight()).setWidth(image.getWidth()).setQuality(80);
                content.setValue("url", ObvoroOss.host() + "/" + ossFile + String.format("?x-oss-process=image%s", process.getCommand()))
                        .setValue("originalUrl", ObvoroOss.host() + "/" + ossFile + String.format("?x-oss-process=image%s", process.getCommand()))
                        .setValue("width", image.getWidth())
                        .setValue("height", image.getHeight());
            } else {
                // Wider images are scaled to 600 px wide with height kept in ratio, and intValue
                // truncates. For 1200x900 the scale is 0.5 and the height 450; for 1000x333 the
                // scale is 0.6 and 199.8 becomes 199. originalUrl has no processing command here.
                Double scale = (double) 600 / image.getWidth();
                Double height = image.getHeight() * scale;
                process.setHeight(height.intValue()).setWidth(600).setQuality(80);
                content.setValue("url", ObvoroOss.host() + "/" + ossFile + String.format("?x-oss-process=image%s", process.getCommand()))
                        .setValue("originalUrl", ObvoroOss.host() + "/" + ossFile)
                        .setValue("width", 600)
                        .setValue("height", height.intValue());
            }
            var headIn = new DataRow()
                    .setValue("ToUser_", fileItems.stream().filter(item -> {
                        return "ToUser_".equals(item.getFieldName());
                    }).findFirst().get().getString())
                    .setValue("Content_", content.json())
                    .setValue("MVClass_", "MVImage");
            ServiceSign svr2 = MessageServicesConfig.SvrMessages.sendTo.callRemote(new CenterToken(this), headIn);
            if (svr2.isFail()) {
                this.getResponse().getWriter().print(new DataSet().setState(0).json());
                return null;
            }
            this.getResponse().getWriter().print(svr2.dataOut().json());
            return null;
        }
        this.getResponse().getWriter().print(new DataSet().setState(1).json());
        return null;
    }

    /**
     * Lists the user's message reports with a search bar, a grid and a link from each row to its
     * detail. The MemoryBuffer is keyed by the user code and "FrmMyMessage.myReport", the same key
     * content uses.
     */
    public IPage myReport() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("消息举报记录");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询消息举报记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMyMessage.myReport")) {
            UIFormHorizontal search = jspPage.createSearch(buff); // 查询栏
            search.setAction("FrmMyMessage.myReport");

            StringField fdSearchText = new StringField(search, "举报编号", "report_no_");
            fdSearchText.setAutofocus(true);

            // The option field maps status code "0" to unprocessed and "1" to processed.
            OptionField fdStatus = new OptionField(search, "消息状态", "status_");
            fdStatus.put("0", "未处理");
            fdStatus.put("1", "已处理");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            String submit = this.getRequest().getParameter("submit");
            // A non-empty submit parameter, such as the one the 查询 button sends, clears the
            // buffer's "action" value.
            if (submit != null && !"".equals(submit)) {
                buff.setValue("action", "");
            }

            // The current search row goes out as the filter. A failed call is not checked, so the
            // grid shows whatever dataOut holds.
            ServiceSign svr = MessageServicesConfig.SvrMessageReport.getReportMessages.callRemote(new CenterToken(this), search.current());
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "举报消息编号", "msg_id_", 15);
            StringField col2 = new StringField(grid, "举报理由", "desc_", 15);
            RadioField col3 = (RadioField) new RadioField(grid, "消息状态", "status_", 4).add("未处理", "已处理").setAlign("center");
            StringField col4 = new StringField(grid, "处理结果", "detail_", 15);
            StringField col5 = (StringField) new StringField(grid, "举报时间", "create_time_", 8).setAlign("center");
            OperaField opera = new OperaField(grid, "操作", 2);
            opera.setShortName("");
            opera.setValue("内容");
            // Each row links to content, passing the row's msg_id_ as msgId.
            opera.createUrl((record, url) -> {
                url.setSite("FrmMyMessage.content");
                url.putParam("msgId", record.getString("msg_id_"));
            });
            // Only the phone layout arranges the columns into explicit lines: the index, the
            // message number and the link on the first line, and the others as table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            // Shows the "msg" left in the shared buffer, for example by a failed content lookup,
            // and then clears it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 消息举报详情
     */
    public IPage content() {
        // Shows one reported message: its sender, receiver, time and subject. It reads msgId from
        // the request and fetches the detail from the report service.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyMessage.myReport", "举报记录");
        header.setPageTitle("消息举报详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("举报消息详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMyMessage.myReport")) {
            String msgId = this.getRequest().getParameter("msgId");
            ServiceSign svr = MessageServicesConfig.SvrMessageReport.getDetailReport.callRemote(new CenterToken(this), DataRow.of("msgId", msgId));
            // A failure stores its message in the buffer shared with myReport and is not shown on
            // this page; the grid is still built from dataOut, and the message appears on the next
            // report list load.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            StringField col1 = new StringField(grid, "发送人", "sender", 6);
            StringField col2 = new StringField(grid, "接收人", "reciever", 6);
            StringField col3 = new StringField(grid, "发送时间", "AppDate_", 6);
            StringField col4 = new StringField(grid, "摘要", "Subject_", 10);
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Null stays null. & must be replaced first, or the & of an entity made by a later step would
     * be escaped again: "<" would end up as "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Quotes are escaped too, so the result also fits inside a single- or double-quoted HTML
        // attribute.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Passes every function id unchanged to the superclass's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
