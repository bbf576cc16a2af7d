/*
 * Builds the user's contacts page and lets the user switch into another account set that the
 * central service reports for them. execute lists the current and the other live account sets, and
 * each other set links to enterSystem. enterSystem checks the target, has the remote service issue
 * a new token, loads it into the session and redirects to the target account set's own site path.
 * append, modify and delete edit one address book entry through remote services. They share a
 * per-user MemoryBuffer keyed by user code plus "FrmMyContact.modify", which carries the entry's
 * uid and a one-time message. Messages meant for the main page go to a second buffer keyed by user
 * code plus "FrmMyContact".
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.oa.AddressBookEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIMainFooter;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.start.login.AppLogout;

/**
 * Prototype scope makes Spring create a fresh instance each time the bean is requested, so
 * per-request state such as the session and request is not shared across calls.
 */
@LastModified(name = "李明", date = "2024-01-29")
@Webform(module = "my", name = "通讯录", group = MenuGroupEnum.日常操作)
@Permission
@Component
@Scope("prototype")
public class FrmMyContact extends CustomForm {
    /**
     * Used only by enterSystem, to log why a switch forced a logout and the user and device before
     * and after a switch.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmMyContact.class);

    /**
     * Finds the user's ID through the UserList cache and throws UserNotFindException if the code
     * is unknown. It then asks the account service for that user's live account sets, and a failed
     * call becomes a WorkingException. On a phone client the footer marks item 2 as current and
     * the aside and header are hidden.
     */
    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.disableHelp();
        UIToolbar toolbar = jspPage.getMainToolBar();

        // 当前激活帐套
        UISheetLine section1 = new UISheetLine(toolbar);
        section1.setCaption("当前帐套");
        String userId = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode())).getID_();

        ServiceSign svr = AdminServices.SvrAccountManage.listLivingUsers.callRemote(new CenterToken(this),
                DataRow.of("UserId_", userId));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        DataSet dataSet = svr.dataOut();
        List<DataRow> users = dataSet.records();
        // GPS clients only ever see rows whose CorpNo_ equals one fixed corp number, so the
        // branches below count the filtered list.
        if (this.getClient().isGPS()) {
            users = users.stream().filter(row -> "220701".equals(row.getString("CorpNo_"))).collect(Collectors.toList());
        }
        // With several rows, the row whose corp matches the session's current corp is shown as
        // plain text under the current-set caption, and every other row becomes a link under the
        // other-sets caption. With exactly one row, that row's short name is shown without
        // comparing it to the session corp. With no rows, the current-set line keeps only its
        // caption.
        if (users != null && users.size() > 1) {
            // 其他可激活帐套（处于非激活状态的子帐套）
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("其他帐套");

            for (DataRow user : users) {
                String corpNo = user.getString("CorpNo_");

                if (corpNo.equals(this.getCorpNo())) {
                    section1.addComponent(new UIDiv().setText(OurInfoList.getShortName(corpNo)));
                } else {
                    // The link targets enterSystem and carries the device id, the session token
                    // and the row's Code_, which enterSystem reads back as the "code" parameter to
                    // choose the account to enter.
                    String redirectUrl = new UrlRecord.Builder("FrmMyContact.enterSystem")
                            .put("CLIENTID", getClient().getId())
                            .put("sid", getSession().getToken())
                            .put("code", user.getString("Code_"))
                            .build()
                            .getUrl();
                    new UIUrl(section2).setHref(redirectUrl).setText(OurInfoList.getShortName(corpNo));
                }
            }
        } else if (users != null && users.size() == 1) {
            String corpNo = users.get(0).getString("CorpNo_");
            new UIDiv(section1).setText(OurInfoList.getShortName(corpNo));
        }

        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
        react.addReact(AuiConfig.FrmMyContact,
                DataRow.of("userCode", this.getUserCode(), "userName", this.getSession().getUserName()));

        if (this.getClient().isPhone()) {
            UIMainFooter footer = new UIMainFooter(jspPage.getPageFooter());
            footer.setCurrentNum(2);
            jspPage.disableAside();
            jspPage.disableHeader();
        }
        return jspPage;

    }

    /**
     * Hands the raw searchType request parameter to the detail React component together with the
     * user's code and name. The value may be null when the parameter is absent.
     */
    public IPage AllDetails() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.disableAside();
        String searchType = this.getRequest().getParameter("searchType");
        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
        react.addReact(AuiConfig.FrmMyContactDetail, DataRow.of("userCode", this.getUserCode(), "userName",
                this.getSession().getUserName(), "searchType", searchType));
        return jspPage;
    }

    /**
     * Renders the new-entry form and saves it only when the request carries opera=append. Any
     * other request, including the first load, just returns the empty or re-read form.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyContact", "个人通讯录");
        header.setPageTitle("新增通讯资料");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("通讯资料请按实际情况认真填写，第1~3项为必填项。");

        // The buffer key names the modify page, not this page, because the uid stored here on
        // success is what modify reads to know which entry to open.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmMyContact.modify" })) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMyContact.append");
            search.setId("append");

            // 输入框
            new StringField(search, "联系姓名", "name_");
            new StringField(search, "联系电话", "contact_");
            new StringField(search, "用户帐号", "user_code_");
            new StringField(search, "单位", "corp_name_");

            OptionField fdSource = new OptionField(search, "电话来源", "source_");
            fdSource.copyValues(AddressBookEntity.Source.values());

            OptionField flSource = new OptionField(search, "分类", "type_");
            flSource.copyValues(AddressBookEntity.AddressBookType.values());
            // 备注信息
            new StringField(search, "备注信息", "remark_");

            // Fills the fields from the posted request values, so after a failed save the page
            // shows the message next to what the user typed.
            search.readAll();

            // 按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (!"append".equals(submit)) {
                return jspPage;
            }

            // search.current() holds every field read above, so the service receives exactly the
            // form's columns.
            ServiceSign svr = AdminServices.SvrAddressBook.append.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // After a save, the new UID_ and a success message are left in the shared buffer and
            // the browser is redirected. modify then loads the new entry and shows the message
            // once.
            buff.setValue("uid", svr.dataOut().getInt("UID_"));
            buff.setValue("msg", "新增联系人成功！");
            return new RedirectPage(this, "FrmMyContact.modify");
        }
    }

    /**
     * Opens the entry whose uid sits in the shared buffer. When that value is empty, stopRun
     * throws DataValidateException with the "cache expired" message, for example when this page is
     * opened without a prior append.
     */
    public IPage modify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMyContact", "个人通讯录");
        header.setPageTitle("修改通讯资料");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("通讯资料请按实际情况认真填写，第1~3项为必填项。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmMyContact.modify" })) {
            String uid = jspPage.getValue(buff, "uid");
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(uid));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMyContact.modify");
            search.setId("modify");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("UID_", uid);
            // The entry is fetched again on every request, including the save post, so record
            // always reflects the stored row before any edits.
            ServiceSign svr = AdminServices.SvrAddressBook.download.callRemote(new CenterToken(this), dataSet);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataRow record = svr.dataOut().current();
            search.setRecord(record);

            // Rights on "other.addressbook" decide the rest of the page. The fields turn read-only
            // only when the user holds neither modify nor append rights, while the save and delete
            // buttons need modify and delete rights.
            PassportRecord ps = new PassportRecord(this, "other.addressbook");

            // 输入框
            StringField fdContact = new StringField(search, "联系姓名", "name_");

            StringField fdNewCode = new StringField(search, "联系电话", "contact_");

            // No handle is kept for the user-account field, so a posted change to it is never
            // copied into the save request below.
            new StringField(search, "用户帐号", "user_code_");

            OptionField fdType = new OptionField(search, "电话来源", "source_", 4);
            fdType.copyValues(AddressBookEntity.Source.values());

            OptionField odType = new OptionField(search, "分类", "type_", 4);
            odType.copyValues(AddressBookEntity.AddressBookType.values());

            StringField fdCorpName = new StringField(search, "联系单位", "corp_name_");

            StringField fdRemark = new StringField(search, "备注信息", "remark_");

            search.readAll();

            // 设置某些字段仅可读
            if (!(ps.isModify() || ps.isAppend())) {
                fdContact.setReadonly(true);
                fdNewCode.setReadonly(true);
                fdType.setReadonly(true);
                fdCorpName.setReadonly(true);
                fdRemark.setReadonly(true);
            }

            // 按钮
            UIFooter footer = jspPage.getFooter();
            if (ps.isModify()) {
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", search.getId()));
            }
            if (ps.isDelete()) {
                footer.addButton("删除", "FrmMyContact.delete");
            }

            String submit = this.getRequest().getParameter("opera");
            // Both modify rights and opera=modify are required, so a crafted post without rights
            // falls through to a plain render.
            if ("modify".equals(submit) && ps.isModify()) {

                // The downloaded row is copied first so that UID_ and all unedited columns travel
                // with the six overwritten fields. The same append service used for new entries
                // then receives the full row.
                DataRow headIn = new DataRow();
                headIn.copyValues(record);
                headIn.setValue("name_", fdContact.getString());
                headIn.setValue("contact_", fdNewCode.getString());
                headIn.setValue("source_", fdType.getString());
                headIn.setValue("type_", odType.getString());
                headIn.setValue("corp_name_", fdCorpName.getString());
                headIn.setValue("remark_", fdRemark.getString());

                svr = AdminServices.SvrAddressBook.append.callRemote(new CenterToken(this), headIn);

                // Success and failure both redirect back to modify with the message in the buffer.
                // A browser refresh then repeats a GET, not the save.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmMyContact.modify");
                }

                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmMyContact.modify");
            }

            // The stored message is shown once and then cleared to "", so a later visit does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens both buffers. Permission errors and service errors go back to modify through its
     * buffer, while success reports through the main page's buffer.
     */
    public IPage delete() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { this.getUserCode(), "FrmMyContact" });
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { this.getUserCode(), "FrmMyContact.modify" })) {
            if (!new PassportRecord(this, "other.addressbook").isDelete()) {
                buffModify.setValue("msg", "您没有删除权限！");
                return new RedirectPage(this, "FrmMyContact.modify");
            }
            DataRow headIn = new DataRow();
            // The uid comes only from the modify buffer, so delete acts on whichever entry modify
            // last opened for this user.
            headIn.setValue("UID_", buffModify.getInt("uid"));
            ServiceSign svr = AdminServices.SvrAddressBook.delete.callRemote(new CenterToken(this), headIn);

            if (svr.isFail()) {
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmMyContact.modify");
            }

            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmMyContact");
        }
    }

    /**
     * Switches the session to another account code, normally chosen from a link built in execute.
     * A missing device id, including the literal text "null", or a missing client token logs the
     * user out and sends them to WebDefault.
     */
    public IPage enterSystem()
            throws UserNotFindException, WorkingException, ServiceExecuteException, CorpNotFindException {
        String oldUser = this.getUserCode();
        String newUser = this.getRequest().getParameter("code");
        String deviceId = getClient().getId();
        if (Utils.isEmpty(deviceId) || "null".equals(deviceId)) {
            log.info("切换帐号 clientId 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }
        String oldToken = this.getClient().getToken();
        if (Utils.isEmpty(oldToken)) {
            log.info("切换帐号 token 为空需要重新登录");
            new AppLogout(this).exec();
            return new RedirectPage(this, "WebDefault");
        }

        String userId, corpNo;
        // All user-facing validation failures write a message to the main page's buffer and
        // redirect there without touching the session. The buffer is closed before the token
        // refresh below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { oldUser, "FrmMyContact" })) {
            if (Utils.isEmpty(newUser)) {
                buff.setValue("msg", "用户代码不允许为空");
                return new RedirectPage(this, "FrmMyContact");
            }

            log.info("debug 切前用户 {} 设备编码 {}", oldUser, deviceId);

            UserInfoEntity userinfo = UserList.build().get(oldUser)
                    .orElseThrow(() -> new UserNotFindException(oldUser));
            userId = userinfo.getID_();
            if (Utils.isEmpty(userId)) {
                buff.setValue("msg", "当前用户帐号信息异常，请联系客服确认。");
                return new RedirectPage(this, "FrmMyContact");
            }

            // The target code is looked up under the current user's ID. No row means an invalid
            // choice, and Enabled_ below 1, such as 0, means the sub-account may not log in.
            ServiceSign svr = AdminServices.SvrAccountManage.getUserInfo.callRemote(new CenterToken(this),
                    DataRow.of("UserId_", userId, "UserCode_", newUser));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmMyContact");
            }
            DataSet user = svr.dataOut();
            if (user.eof()) {
                buff.setValue("msg", "无效的用户，请重新选择");
                return new RedirectPage(this, "FrmMyContact");
            }

            if (user.getInt("Enabled_") < 1) {
                buff.setValue("msg", "子帐号已被禁止登录，请重新选择");
                return new RedirectPage(this, "FrmMyContact");
            }

            corpNo = user.getString("CorpNo_");
            if (Utils.isEmpty(corpNo)) {
                buff.setValue("msg", "帐套代码不允许为空");
                return new RedirectPage(this, "FrmMyContact");
            }
        }

        // The client IP is taken from the servlet request that the session keeps as its "request"
        // property.
        HttpServletRequest request = (HttpServletRequest) getSession().getProperty("request");
        String clientIP = AppClient.getClientIP(request);

        DataRow headIn = new DataRow();
        headIn.setValue("OldUser_", oldUser);
        headIn.setValue("UserID_", userId);
        headIn.setValue("UserCode_", newUser);
        headIn.setValue("Device_", getClient().getDevice());
        headIn.setValue("Language_", getClient().getLanguage());
        headIn.setValue("DeviceID_", deviceId);
        headIn.setValue("ClientIP_", clientIP);

        // The refresh request names both the old and the new user with the device, language,
        // device id and IP. A failure here throws instead of redirecting, because the session
        // token may already be in question.
        ServiceSign svr = AdminServices.TAppCurrentUser.refreshToken.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        DataRow headOut = svr.dataOut().head();
        String newToken = headOut.getString("Token_");
        // From here on the session runs as the new user, so the cookie cache flushes below run
        // against the switched session.
        this.getSession().loadToken(newToken);

        log.info("debug 切后用户 {} 设备编码 {}", newUser, deviceId);

        Map<String, ICookieCache> items = Application.getContext().getBeansOfType(ICookieCache.class);
        items.forEach((k, v) -> v.flush(this));

        // The target corp must be in the OurInfoList cache, otherwise CorpNotFindException is
        // thrown after the token has already been switched.
        OurInfoEntity ourinfo = OurInfoList.get(corpNo).orElseThrow(() -> new CorpNotFindException(corpNo));
        Original original = ourinfo.getOriginal_();

        // The path joins the corp number and the lower-cased name of its Original constant. For
        // example, corp "100001" with a constant named ABC gives "/100001-abc/FrmMyContact", and
        // the new token is added as "sid".
        String site = "/" + corpNo + "-" + original.name().toLowerCase() + "/FrmMyContact";
        String url = UrlRecord.builder(site).put("sid", newToken).build().getUrl();
        log.info("debug 帐套重定向 {}", site);
        return new RedirectPage(this, url);
    }

    /**
     * Every function id is handed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
