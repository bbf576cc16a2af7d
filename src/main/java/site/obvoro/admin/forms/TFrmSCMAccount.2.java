package site.obvoro.admin.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.user.HideHistoryData;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryType;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "李伟", name = "李伟", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    public IPage allSet() {
        // A: 界面布局
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        jspPage.addCssFile("css/sheetCard.css");

        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("帐号权限设置");

        // B: 数据获取
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            jspPage.addScriptFile("js/TFrmSCMAccount.js");
            // Hidden copy-account dialog, opened by the toolbar link javascript:copyAccount()
            // added below for users with update permission.
            jspPage.appendContent(html -> {
                html.println("<div id='copyAccount' style='display: none;'>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("来源帐号：<input id='sourceUser' name='sourceUser' placeholder='请输入要复制的用户帐号'/>　");
                html.println("</div>");
                html.println("<button onclick='copySubmit()'>确认</button>");
                html.println("</div>");
            });

            String userCode = jspPage.getValue(buff, "userCode");

            ServiceSign svr = AdminServices.TAppUserInfo.search.callRemote(new CenterToken(this), DataRow.of(
                    "Code_", userCode));
            // On a failed lookup the error is shown and no section is rendered.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet baseResult = svr.dataOut();
            if (baseResult.eof()) {
                // The account code is HTML-escaped because it comes from the request or buffer and
                // is echoed into the page.
                jspPage.setMessage(String.format("未找到帐号为%s的相关资料", encodeHtml(userCode)));
                return jspPage;
            }

            // C: 输出数据
            // a). 帐号基本资料
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("用户名称：" + baseResult.getString("Name_"));
            section.addLine("用户帐号：" + encodeHtml(userCode));

            // Caches the account's name and role fields in the form buffer under the key above.
            buff.setValue("Name", baseResult.getString("Name_"));
            buff.setValue("RoleName", baseResult.getString("RoleName"));
            buff.setValue("DiyRole", baseResult.getBoolean("DiyRole_"));
            buff.setValue("roleCode", baseResult.getString("RoleCode_"));
            UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
            section1.setCaption("基本资料");

            new UIText(section1).setText(String.format("用户姓名：%s", baseResult.getString("Name_")));
            new UIText(section1).setText(String.format("所属部门：%s", baseResult.getString("DeptName_")));
            new UIText(section1).setText(String.format("联系电话：%s", baseResult.getString("Mobile_")));

            // b). 设备认证
            UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
            section2.setCaption("设备认证设置");

            String securityLevelName;
            switch (baseResult.getInt("SecurityLevel_")) {
                case 0 -> securityLevelName = "0.不指定硬件";
                case 1 -> securityLevelName = "1.指定电脑主机";
                case 2 -> securityLevelName = "2.指定USB安全钥匙";
                // Unknown levels fall back to the raw number so the card still renders.
                default -> securityLevelName = baseResult.getInt("SecurityLevel_") + "";
            }
            new UIText(section2).setText(String.format("认证方式：%s", securityLevelName));
            new UIText(section2).setText(String.format("已使用认证码个数：%s个", getAvailableVerifyCode(userCode, 1)));
            new UIText(section2).setText(String.format("待使用认证码个数：%s个", getAvailableVerifyCode(userCode, 0)));

            // c).关键信息权限
            UISheetCard section3 = new UISheetCard(jspPage.getDocument().getContent());
            section3.setCaption("关键资料权限设置");
            new UIText(section3).setText(String.format("进货价权限：%s", asShow(baseResult.getInt("ShowInUP_"))));
            new UIText(section3).setText(String.format("零售价权限：%s", asShow(baseResult.getInt("ShowOutUP_"))));
            new UIText(section3).setText(String.format("批发价权限：%s", asShow(baseResult.getInt("ShowWholesaleUP_"))));
            new UIText(section3).setText(String.format("出厂价权限：%s", asShow(baseResult.getInt("ShowBottomUP_"))));

            // D).系统功能设置
            UISheetCard section4 = new UISheetCard(jspPage.getDocument().getContent());
            section4.setCaption("系统功能开放设置");

            String usersRole = baseResult.getString("RoleCode_");

            // 如果为自定义角色时，获取标准角色
            RolesList rolesList = RolesList.create();
            // If the role code is not in the role cache, this card shows only its caption.
            rolesList.get(usersRole).ifPresent(item -> {
                String referRole = item.getStandardRole_();

                // A reference role missing from the cache is labelled as a system role.
                var r = rolesList.get(referRole).map(UserRolesInfoEntity::getRoleType_).orElse(UserRolesInfoEntity.RoleTypeEnum.系统角色);
                new UIText(section4).setText(String.format("参考角色：%s（%s）", RolesList.getName(referRole), r.name()));

                // Shown only when the role code equals the account code.
                if (userCode.equals(usersRole))
                    new UIText(section4).setText(String.format("用户角色：%s", RolesList.getName(usersRole)));
                new UIText(section4).setText(String.format("授权菜单：%s", rolesList.getAuthMenu(referRole).size()));
                new UIText(section4).setText(String.format("常用菜单：%s", rolesList.getUserMenu(referRole).size()));
                new UIText(section4).setText(String.format("权限代码：%s", rolesList.getProcList(referRole).size()));
                new UIText(section4).setText("功能描述：设置用户角色授权菜单、常用菜单、用户权限");
            });

            // D). 操作员对象权限
            DataRow headIn1 = DataRow.of("UserCode_", userCode, "Tag", "");
            ServiceSign svr1 = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn1);
            DataSet ds1 = svr1.dataOut();
            String authorizeObject;
            if (ds1.eof())
                authorizeObject = "无";
            else if (ds1.locate("ObjCode_", "0000"))
                authorizeObject = "所有对象";
            else
                authorizeObject = "部分对象";
            UISheetCard section5 = new UISheetCard(jspPage.getDocument().getContent());
            section5.setCaption("往来对象资源分配");
            new UIText(section5).setText(String.format("已授权对象：%s", authorizeObject));
            new UIText(section5).setText("功能描述：在此为当前用户分配企业各类关键资源");

            // E).设置历史数据权限
            String hideHistory = HideHistoryData.isOn(this, userCode) ? "是" : "否";
            UISheetCard section6 = new UISheetCard(jspPage.getDocument().getContent());
            section6.setCaption("设置历史数据权限");
            new UIText(section6).setText(String.format("隐藏历史交易数据：%s", hideHistory));
            new UIText(section6).setText("功能描述：在此为当前用户分配企业各类关键资源");

            // F).职务代理人
            ServiceSign svr3 = AdminServices.TAppUserInfo.getProxyUsers.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            // A failure here stops the page, so the warehouse and log cards are not rendered.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            DataSet ds3 = svr3.dataOut();
            String beProxyUsers = "";
            // The empty-string check guards the substring below, which would throw on an empty
            // value.
            if (ds3.locate("Code_", userCode) && !"".equals(ds3.getString("ProxyUsers_"))) {
                String proxyUsers = ds3.getString("ProxyUsers_");
                // Drops the last character of ProxyUsers_, e.g. a 5-character value keeps its
                // first 4.
                beProxyUsers = proxyUsers.substring(0, proxyUsers.length() - 1);
            }

            UISheetCard section7 = new UISheetCard(jspPage.getDocument().getContent());
            section7.setCaption("职务代理人设置");
            new UIText(section7).setText(String.format("您当前有 %s 个职务代理人", ds3.size() - 1));
            if (!beProxyUsers.isEmpty())
                new UIText(section7).setText(String.format("帐号 %s 已委托您为职务代理", beProxyUsers));
            else
                new UIText(section7).setText("您当前还没有被委托为职务代理");
            new UIText(section7).setText("功能描述：在此设置的职务代理人可代当前用户行使单据签核的权限");

            // G).库别权限排查
            boolean enableSyncERP = EnableSyncERP.isOn(this);
            // The warehouse card appears when either ERP sync or warehouse access control is
            // enabled.
            if (enableSyncERP || CorpConfig.enableWHAccess(this)) {
                UISheetCard section8 = new UISheetCard(jspPage.getDocument().getContent());
                section8.setCaption("库别权限管控登记");
                new UIText(section8).setText("功能描述：在此设置库别权限管控");
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmWHAccess");
                url.putParam("userCode", userCode);
                if ("csm".equals(ServerConfig.getAppOriginal()))
                    url.putParam("isCsm", "true");
                section8.getUrl().setName("修改").setUrl(url.getUrl());
            }
            // H).菜单操作和日志（权限信息历史记录）
            ServiceSign callLocal = AdminServices.SvrUserLogs.searchUserMenuLogs.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            DataSet dataOut = callLocal.dataOut();
            UISheetCard section10 = new UISheetCard(jspPage.getDocument().getContent());
            section10.setCaption("用户执行菜单、导出、打印日志");
            new UIText(section10).setText("最近7天当前用户共：");
            // Only the account code needs URL-encoding; the counts are ints.
            new UIText(section10).setText(String.format("执行菜单 <a href=\"TSchViewUserLogs.searchMenuLogs?userCode=%s\">%s</a> 次；",
                    encodeParam(userCode), dataOut.head().getInt("MenuCount")));
            // Type_ carries the enum ordinal, so reordering the HistoryType constants changes what
            // these links filter on.
            new UIText(section10).setText(String.format("导出文件 <a href=\"TSchViewUserLogs?Type_=%s&userCode=%s\">%s</a> 次；",
                    HistoryType.导出日志.ordinal(), encodeParam(userCode), dataOut.head().getInt("ExportCount")));
            new UIText(section10).setText(String.format("打印报表 <a href=\"TSchViewUserLogs?Type_=%s&userCode=%s\">%s</a> 次；",
                    HistoryType.打印日志.ordinal(), encodeParam(userCode), dataOut.head().getInt("PrintCount")));

            // Without update permission the cards stay read-only and only a notice is shown.
            boolean hasPermission = SecurityPolice.check(this, "base.account.manage", "update");
            if (hasPermission) {
                // Unlock and password reset are offered only to super users and never for system
                // accounts.
                if (isSuperUser() && !UserList.isSystemUser(userCode)) {
                    // 当帐号锁定时，显示解锁帐号
                    new UIText(section1).setText(String.format("若帐号已被锁定可 <a href=\"TFrmSCMAccount.unlock?code=%s\">解锁帐号</a>", encodeParam(userCode)));
                    // 重置密码
                    new UIText(section2).setText(String.format("若忘记登录密码可 <a href=\"TFrmSCMAccount.updatePassword?code=%s\">重置密码</a>", encodeParam(userCode)));
                }

                // 不允许修改系统用户
                if (!UserList.isSystemUser(userCode)) {
                    section1.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyData?code=%s", encodeParam(userCode)));
                    section2.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.setSecurityLevel?code=%s", encodeParam(userCode)));
                    section3.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyKeyInformation?userCode=%s", encodeParam(userCode)));
                    section4.getUrl().setName("修改").setUrl(UrlRecord.builder("TFrmSCMAccount.modifySysFunction")
                            .put("userCode", userCode).build().getUrl());
                    // This link carries no account code.
                    section5.getUrl().setName("修改").setUrl("TFrmSCMAccount.setContactObject?PCode=0000");
                    section6.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyHistoryAccess?code=%s", encodeParam(userCode)));
                    section7.getUrl().setName("修改").setUrl("TFrmSCMAccount.setPositionProxy");
                }

                // The copy link is added for system accounts as well, as long as the viewer has
                // update permission.
                UISheetUrl section9 = new UISheetUrl(toolbar);
                section9.addUrl().setSite("javascript:copyAccount();").setName(
                        "复制其他账号权限");
            } else
                jspPage.setMessage("您没有修改权限，所以无法修改相关资料，若要修改，请与管理员联系！");

            // Plugin cards are added after the built-in ones whatever the viewer's permission.
            for (var plugins : PluginsFactory.getPluginsList(this, TFrmSCMAccount_allSetImpl.class)) {
                plugins.dataCard(jspPage, userCode);
            }

            // A message left in the buffer is shown once, then cleared so a reload does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
                return jspPage;
            }
        }
        return jspPage;
    }

    /**
     * Encodes as UTF-8; a space becomes "+".
     */
    private static String encodeParam(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String encodeHtml(String value) {
        // "&" must be replaced first; otherwise the entities added later would be escaped again,
        // e.g. "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Extension point: each plugin found for this form may add its own card for the account shown.
     */
    public interface TFrmSCMAccount_allSetImpl extends PluginsImpl {
        void dataCard(UIPage page, String userCode);
    }
}
