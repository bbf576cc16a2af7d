/*
 * Builds the self-service "更改我的资料" pages for the logged-in user: a desktop summary, a phone
 * layout, an avatar cropping and upload page, and an action that switches back to the default
 * avatar. Each page loads the user from the UserList cache by getUserCode(). For any corporation
 * other than 220701, it also loads the company profile from OurInfoList. The avatar page and the
 * reset action share a per-user MemoryBuffer keyed on "TFrmYGTMyAccount.udpateHeadImage": the
 * reset stores a message there and redirects, and the avatar page shows that message once and then
 * clears it. Uploaded avatars go to MongoOSS, and the resulting URL is saved through a remote
 * AdminServices call that carries a CenterToken.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.ImageBase64;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.huawei.ImageCheckUtil;

/**
 * Prototype scope makes Spring build a fresh instance each time the bean is requested, so one
 * user's form state is not shared with another request.
 */
@Scope("prototype")
@Component
@Permission("base.account.update")
@Webform(module = "my", group = MenuGroupEnum.基本设置, name = "更改我的资料")
@LastModified(name = "王小明", date = "2024-01-11")
public class TFrmYGTMyAccount extends CustomForm {

    /***
     * 显示企业资料、个人帐号、员工信息(人员代码、挂靠部门)及登录设备
     * @return 页面
     * @throws WorkingException 自定义业务异常
     * @throws UserNotFindException 找不到用户
     * @throws ServiceExecuteException 执行服务异常
     * @throws CorpNotFindException 企业ID找不到异常
     */
    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException,
            CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("更改我的资料");
        jspPage.addCssFile("css/sheetCard.css");

        UIToolbar toolbar = jspPage.getToolBar();
        var section = new UISheetHelp(toolbar);
        section.addLine("如您的企业注册资料有需要调整，请联系管理员或客服予以修正！");

        if (!"220701".equals(getCorpNo())) {
            // 企业 220701 不显示企业资料
            OurInfoEntity ourinfo = OurInfoList.get(getCorpNo())
                    .orElseThrow(() -> new CorpNotFindException(getCorpNo()));
            // The lookup above throws CorpNotFindException when the corporation is missing from
            // the cache, so the whole page fails instead of showing an empty company card.
            var section1 = new UISheetCard(jspPage.getDocument().getContent());
            section1.setCaption("企业资料");
            new UIText(section1).setText(String.format("企业编号：%s", ourinfo.getCorpNo_()));
            new UIText(section1).setText(String.format("企业名称：%s", ourinfo.getName_()));
            new UIText(section1).setText(String.format("企业简称：%s", ourinfo.getShortName_()));
            new UIText(section1).setText(String.format("企业负责人：%s", ourinfo.getContact_()));
            new UIText(section1).setText(String.format("联系电话：%s", ourinfo.getTel_()));
            new UIText(section1).setText(String.format("备注说明：%s", ourinfo.getRemark_()));
        }

        // A missing user aborts the page with UserNotFindException. The single DeptEntity batch
        // cache created next serves both the user's own department name and every linked
        // department name in the loop below.
        UserInfoEntity userinfo = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        BatchCache<DeptEntity> batchDept = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = batchDept.getOrDefault(DeptEntity::getName_, userinfo.getDeptCode_());
        String roleName = RolesList.getName(userinfo.getRoleCode_());

        var section2 = new UISheetCard(jspPage.getDocument().getContent());
        // The caption carries raw HTML, so the edit link is rendered inside the card title rather
        // than as escaped text.
        section2.setCaption(String.format("个人帐号%s", "<a href='TMyUpdateNickName'>修改</a>"));
        new UIText(section2).setText(String.format("用户帐号：%s", getUserCode()));
        new UIText(section2).setText(String.format("用户名称：%s", userinfo.getName_()));
        new UIText(section2).setText(String.format("当前部门：%s", deptName));
        // 手机号码部分隐藏显示
        String mobile = userinfo.getMobile_();
        var uiText = new UIText(section2);
        // Only numbers longer than 7 characters go through Utils.confused with 3 and 4, and an
        // 11-digit mobile is masked this way. A value of 7 characters or fewer is printed as
        // stored.
        if (!Utils.isEmpty(mobile) && mobile.length() > 7) {
            uiText.setText(String.format("手机号码：%s", Utils.confused(mobile, 3, 4)));
        } else {
            uiText.setText(String.format("手机号码：%s", mobile));
        }
        new UIText(section2).setText(String.format("我的密码：%s",
                "<a href='FrmModifyPassword'>修改</a>"));

        // 仅企业 220701 可修改支付密码
        if ("220701".equals(getCorpNo())) {
            new UIText(section2).setText(String.format("我的支付密码：%s",
                    "<a href='FrmModifyPayPassword'>修改</a>"));

        }

        // The role is shown as its cached name followed by the raw role code in parentheses, so an
        // unknown code is still visible.
        new UIText(section2).setText(String.format("角色信息：%s (%s)", roleName, userinfo.getRoleCode_()));
        StringBuilder stringBuilder = new StringBuilder();
        {
            // The department-permission service runs locally for the current user. On failure the
            // page returns at once with the service message, so the staff and login-device cards
            // are not built.
            ServiceSign svr = PdmServices.SvrUserDeptSet.downloadDeptPermission
                    .callLocal(this, new DataRow().setValue("UserCode_", getUserCode()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            // Each row adds its LinkDeptCode_ department name in brackets plus a space, so two
            // rows give "[A] [B] ". An empty builder therefore means no linked department, and the
            // staff card then shows a setup link.
            while (dataOut.fetch()) {
                stringBuilder.append("[");
                stringBuilder.append(batchDept.getOrDefault(DeptEntity::getName_, dataOut.getString("LinkDeptCode_")));
                stringBuilder.append("]");
                stringBuilder.append(" ");
            }
        }
        // 员工资料(人员代码),挂靠部门
        var section3 = new UISheetCard(jspPage.getDocument().getContent());
        section3.setCaption("员工信息");
        // Staff names come from a PhrEntity batch cache keyed by the user's PersonCode_. When that
        // code is empty, the number line shows a link to the setup page instead of a value.
        var hrName = EntityQuery.findBatch(this, PhrEntity.class);
        new UIText(section3).setText(String.format("员工工号：%s",
                Utils.isEmpty(userinfo.getPersonCode_()) ?
                        String.format("还未设置,(<a href='TFrmSCMAccount.modifyData?code=%s'>点此</a>设置)", getUserCode()) : userinfo.getPersonCode_()));
        new UIText(section3).setText(String.format("员工姓名：%s",
                hrName.getOrDefault(PhrEntity::getName_, userinfo.getPersonCode_())));
        new UIText(section3).setText(String.format("挂靠部门：%s",
                Utils.isEmpty(stringBuilder.toString()) ?
                        String.format("还未设置,(<a href='FrmUserDeptSet?userCode=%s'>点此</a>设置)", getUserCode()) : stringBuilder.toString()));


        // The user is looked up again here. If that lookup finds nothing, the page is returned
        // without the login-device card.
        var userOpt = UserList.build().get(getUserCode());
        if (userOpt.isEmpty()) {
            return jspPage;
        }

        Integer securityLevel = userOpt.get().getSecurityLevel_();
        // The Integer is unboxed for the switch. Levels 0, 1 and 2 get labels, and any other level
        // is printed as its bare number, so 5 shows "5".
        String securityLevelName = switch (securityLevel) {
            case 0 -> "0.不指定硬件";
            case 1 -> "1.指定电脑主机";
            case 2 -> "2.指定USB安全钥匙";
            default -> securityLevel + "";
        };
        var section4 = new UISheetCard(jspPage.getDocument().getContent());
        section4.setCaption("登录设备管理 <a href='FrmUserDevice' target='_blank'>修改</a>");
        new UIText(section4).setText(String.format("认证方式：%s",
                securityLevelName));

        // The count comes from getAvailableVerifyCode, a separate remote call made before the
        // device list is fetched.
        new UIText(section4).setText(String.format("已使用认证码个数：%s个",
                getAvailableVerifyCode()));

        // isFail with a consumer hands the failure message to the page, and the page is then
        // returned without the device list line.
        var svrVerify = AdminServices.SvrDeviceVerify.DownloadAccountVerify.callRemote(new CenterToken(this), new DataRow().setValue("UserCode_", getUserCode()));
        if (svrVerify.isFail(jspPage::setMessage)) {
            return jspPage;
        }

        // Machine names are deduplicated in first-seen order and joined with ", ". Rows "PC1",
        // "PC1", "Pad" give "PC1, Pad", and no rows give an empty string.
        String machines = svrVerify.dataOut().records()
                .stream()
                .map(item -> item.getString("MachineName_"))
                .distinct()
                .collect(Collectors.joining(", "));
        new UIText(section4).setText(String.format("已有登录设备：%s", machines));
        return jspPage;
    }

    /**
     * Calls the center service with UserCode_ and Used_ set to 1, then returns Count_ from the
     * current record of the result. An empty result yields 0.
     */
    private int getAvailableVerifyCode() {
        // 获取可用认证码个数
        ServiceSign svr = AdminServices.SvrDeviceVerify.getAllAvailableVerifyCode.callRemote(new CenterToken(this), new DataRow()
                .setValue("UserCode_", getUserCode())
                .setValue("Used_", 1));
        if (svr.dataOut().size() > 0) {
            return svr.dataOut().getInt("Count_");
        }
        return 0;
    }

    /**===================  手机端显示的内容  ===================**/
    public IPage execute_phone() throws WorkingException, UserNotFindException, ServiceExecuteException,
            CorpNotFindException {

        // The phone layout passes data to a VuiForm bound to this class and "execute_phone"
        // instead of building text cards.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmCancelAccount.css");
        header.setPageTitle("更改我的资料");

        UIToolbar toolbar = jspPage.getToolBar();
        var section = new UISheetHelp(toolbar);
        section.addLine("如您的企业注册资料有需要调整，请联系管理员或客服予以修正！");
        VuiForm vuiform = new VuiForm(jspPage.getContent(), TFrmYGTMyAccount.class, "execute_phone");
        UserInfoEntity user = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        String imageUrl = ImageConfig.USER_AVATAR();
        String url = user.getImageUrl_();
        // Any stored URL other than the empty string replaces the configured default avatar.
        if (!"".equals(url)) {
            imageUrl = url;
        }
        DataRow row = new DataRow();
        row.setValue("imageUrl", imageUrl);
        row.setValue("allow_right", ImageConfig.arrow());
        // The route string uses the method name exactly as declared, udpateHeadImage, so renaming
        // that method also requires changing this value.
        row.setValue("updateHeadImage", "TFrmYGTMyAccount.udpateHeadImage");
        vuiform.dataRow(row);

        vuiform.strict(false);
        UserInfoEntity userinfo = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        vuiform.addColumn("个人资料");
        // The callback runs when the form renders and reads the userinfo captured above. The
        // options haspay and updatePayPassword are set only for corporation 220701, so other
        // corporations get no pay-password entry.
        vuiform.onGetHtml("个人资料", ssr -> {
            ssr.option("user_code", getUserCode());
            ssr.option("updateUserCode", "TMyUpdateNickName");
            ssr.option("Name_", userinfo.getName_());
            String mobile = userinfo.getMobile_();
            if (!Utils.isEmpty(mobile) && mobile.length() > 7) {
                mobile = Utils.confused(mobile, 3, 4);
            }
            ssr.option("mobile", mobile);
            ssr.option("user_qq", userinfo.getQQ_());
            ssr.option("updatePassword", "FrmModifyPassword?returnUrl=TFrmYGTMyAccount");
            ssr.option("updatePhone", String.format("FrmUserLoginMobile?userCode=%s&returnUrl=%s", getUserCode(), "TFrmYGTMyAccount"));
            // 仅企业 220701 可修改支付密码
            if ("220701".equals(getCorpNo())) {
                ssr.option("haspay","1");
                ssr.option("updatePayPassword","FrmModifyPayPassword?returnUrl=TFrmYGTMyAccount");
            }
        });
        // The corporation lookup happens before the column is added, so a missing corporation
        // throws before any rendering starts.
        if (!"220701".equals(getCorpNo())) {
            // 企业 220701 不显示企业资料
            OurInfoEntity ourinfo = OurInfoList.get(getCorpNo())
                    .orElseThrow(() -> new CorpNotFindException(getCorpNo()));
            vuiform.addColumn("企业资料");
            vuiform.onGetHtml("企业资料", ssr -> {
                ssr.option("CorpNo_", ourinfo.getCorpNo_());
                ssr.option("Name_", ourinfo.getName_());
                ssr.option("ShortName_", ourinfo.getShortName_());
                ssr.option("Contact_", ourinfo.getContact_());
                ssr.option("Tel_", ourinfo.getTel_());
                ssr.option("Remark_", ourinfo.getRemark_());
            });
        }

        // The cancel-account footer button is added only when the client reports isGPS().
        if (getClient().isGPS()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("注销用户","FrmCancelAccount");
        }
        return jspPage;
    }


    /**
     * Serves both the avatar page and its own form submission. A request carrying a non-empty
     * opera parameter is treated as an upload attempt before the page is drawn.
     */
    public IPage udpateHeadImage() throws ServiceExecuteException, WorkingException, IOException, DataValidateException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/udpateHeadImage.js");
        jspPage.addCssFile("css/udpateHeadImage.css");
        jspPage.addScriptFile("js/cropper.min.js");
        jspPage.addCssFile("css/cropper.min.css");
        jspPage.addScriptCode(html -> {
            if (getClient().isPhone()) {
                html.println("hidePhoneToolBar();");
            }
        });
        if (!getClient().isPhone()) {
            jspPage.addCssFile("css/updateHeadImage-pc.css");
        }
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("更换头像");

        String imageUrl = ImageConfig.USER_AVATAR();
        UserInfoEntity user = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        String url = user.getImageUrl_();
        if (!"".equals(url)) {
            imageUrl = url;
        }
        String opera = getRequest().getParameter("opera");
        if (opera != null && !"".equals(opera)) {
            String userImage = getRequest().getParameter("userImage");
            if (userImage != null && !"".equals(userImage)) {
                // url still holds the stored avatar here. It is empty when the default avatar is in use.
                // A fresh GUID gives every upload its own object key, for example
                // "<corpNo>/usercode/<guid>.jpg", so a new avatar never reuses an earlier name.
                String ossFile = String.format("%s/usercode/%s.jpg", getCorpNo(), Utils.newGuid());
                // The base64 image string is checked before anything is uploaded to object
                // storage.
                ImageCheckUtil.checkImageStr(this, userImage);
                MongoOSS.upload(ossFile, new ImageBase64().getImageInputStream(userImage), null);
                imageUrl = String.format("%s/%s", ObvoroOss.host(), ossFile);
                ServiceSign svrUpdateImage = AdminServices.TAppUserInfo.updateUserImage
                        .callRemote(new CenterToken(this), new DataRow().setValue("ImageUrl_", imageUrl));
                // The previous avatar object is deleted only after the center accepts the new URL,
                // so a failed update leaves the stored avatar untouched.
                if (svrUpdateImage.isFail()) {
                    jspPage.setMessage(svrUpdateImage.dataOut().message());
                } else {
                    // An empty stored URL means the default avatar was in use, so there is no
                    // previous object to delete.
                    if (!Utils.isEmpty(url)) {
                        MongoOSS.delete(url);
                    }
                    jspPage.setMessage("头像更新成功！");
                }
            }else {
                // The upload was requested with an empty userImage field, so the user is asked to
                // crop a picture first.
                jspPage.setMessage("请先截取图片，再更新头像！");
            }
        }

        // Picks up the message left by updateDefaultImage before its redirect. Resetting "msg" to
        // empty makes the message appear only once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmYGTMyAccount" + ".udpateHeadImage")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // The layout has the current avatar with its caption, a "select picture" control and a
        // "default avatar" control, a cropping area with a preview box, and the upload form.
        UIDiv main = new UIDiv(jspPage.getContent());
        main.setCssClass("main");

        // 头部 div
        UIDiv headDiv = new UIDiv(main);

        // 默认图片div
        UIDiv defaultDiv = new UIDiv(headDiv).setCssClass("defaultDiv");
        new UIImage(defaultDiv).setSrc(imageUrl).setCssClass("image");
        new UISpan(headDiv).setText("当前头像");

        // 按钮 div
        UIDiv operaDiv = new UIDiv(main).setCssClass("operaDiv");

        UIDiv selectDiv = new UIDiv(operaDiv).setCssClass("selectDiv");
        UISpan imgSpan1 = new UISpan(selectDiv);
        new UIImage(imgSpan1).setSrc(ImageConfig.icon_img_upload());
        new UISpan(selectDiv).setText("选择图片");

        UIDiv resetDiv = new UIDiv(operaDiv).setCssClass("resetDiv");
        UISpan imgSpan2 = new UISpan(resetDiv);
        new UIImage(imgSpan2).setSrc(ImageConfig.icon_img_reset());
        new UISpan(resetDiv).setText("默认头像");


        UIDiv cropperDiv = new UIDiv(jspPage.getContent()).setCssClass("previewDiv");
        new UIImage(cropperDiv).setId("cropperImg");
        UIDiv previewBox = new UIDiv(jspPage.getContent()).setCssClass("previewBox");
        new UIDiv(previewBox).setCssClass("previewImage");

        UIForm form = new UIForm(jspPage.getContent());
        // The hidden userImage starts empty, and opera is fixed to "update", so any submission of
        // this form enters the upload branch above.
        form.addHidden("userImage", "");
        form.addHidden("opera", "update");
        UIInput file = new UIInput(form);
        file.setName("file").setInputType("file");
        file.setId("file");

        UIButton renewB = new UIButton(form);
        // A button of type "button" does not submit the form by itself in HTML, so something other
        // than this button must submit it.
        renewB.setType("button").setId("clipBtn");
        renewB.setText("更新头像");
        return jspPage;
    }


    /**
     * Deletes the stored avatar object, then sets ImageUrl_ to the empty string, so later pages
     * fall back to ImageConfig.USER_AVATAR(). The result message is written to the shared buffer
     * and the browser is redirected to udpateHeadImage, which displays it.
     */
    public IPage updateDefaultImage() throws ServiceExecuteException, UserNotFindException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmYGTMyAccount" + ".udpateHeadImage")) {
            UserInfoEntity user = UserList.build().get(getUserCode())
                    .orElseThrow(() -> new UserNotFindException(getUserCode()));
            String imageUrl = user.getImageUrl_();
            // The object is deleted before the center is updated, and this happens whatever the
            // service call returns.
            MongoOSS.delete(imageUrl);
            ServiceSign svr = AdminServices.TAppUserInfo.updateUserImage.callRemote(new CenterToken(this), new DataRow().setValue("ImageUrl_", ""));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "使用默认头像成功！");
            }
            return new RedirectPage(this, "TFrmYGTMyAccount" + ".udpateHeadImage");
        }
    }

    /**
     * Dispatches funcId to the base class's callDefault and returns its string result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
