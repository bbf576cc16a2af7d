package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.AllowViewCarAffiliatedType;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInTallyUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowLogisticsArrangeUP;
import site.obvoro.common.admin.options.user.ShowLogisticsOrderUP;
import site.obvoro.common.admin.options.user.ShowOutTallyUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * ## 用户帐号管理
 * 该程序是用于管理用户帐号与设备验证码
 */
@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * 设置用户权限（设备密钥）首页
     */
    public IPage setSecurityLevel() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("设备认证设置");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 显示帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、每个验证码的有效期是15分钟");
        section.addLine("2、超过3个月未使用需重新认证");
        section.addLine("3、未绑定手机号的用户系统会显示验证码");
        section.addLine("4、已绑定手机号的用户请查看短信验证码");
        section.addLine("5、删除设备验证码会将使用中用户踢下线");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.setSecurityLevel")) {
            String userCode = jspPage.getValue(buff, "code");
            UserInfoEntity userinfo = (UserInfoEntity) UserList.build().get(userCode).orElseThrow(() -> new UserNotFindException(userCode));

            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.setCaption("帐号详情");
            infoSection.addLine("用户代码：%s", userCode);
            infoSection.addLine("用户名称：%s", userinfo.getName_());
            // 下载用户的设备验证信息
            ServiceSign svr = AdminServices.SvrDeviceVerify.DownloadAccountVerify
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            String mobile = userinfo.getMobile_();
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(dataGrid);
            StringField col2 = null;
            // 未绑定手机号时才显示验证码
            if (Utils.isEmpty(mobile)) {
                col2 = new StringField(dataGrid, "验证码 ", "VerifyCode_", 3);
                col2.setAlign("center");
            }

            RadioField col1 = new RadioField(dataGrid, "状态 ", "Used_", 3);
            col1.setAlign("center");
            col1.add("待使用", "使用中", "已停用");
            StringField col5 = new StringField(dataGrid, "名称 ", "MachineName_", 4);
            col5.setShortName("");
            new StringField(dataGrid, "设备码", "MachineCode_", 12);
            DateTimeField col6 = new DateTimeField(dataGrid, "首次使用", "FirstTime_");
            DateTimeField col7 = new DateTimeField(dataGrid, "上次使用", "LastTime_");
            OperaField opera = new OperaField(dataGrid);
            opera.setAlign("center");
            opera.setValue("删除");
            opera.createUrl((dataRow, url) -> {
                url.setSite("TFrmSCMAccount.securityLevelDelete");
                url.putParam("userCode", userCode);
                url.putParam("machineCode", dataRow.getString("MachineCode_"));
            });

            if (getClient().isPhone()) {
                dataGrid.addLine().addItem(new AbstractField[]{it, col5});
                dataGrid.addLine().addItem(new AbstractField[]{col1}).setTable(true);
                if (Utils.isEmpty(mobile)) {
                    dataGrid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                }
                dataGrid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
                dataGrid.addLine().addItem(new AbstractField[]{col7}).setTable(true);
                dataGrid.addLine().addItem(new AbstractField[]{opera}).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 查询指定账号下的验证码数量
     *
     * @param userCode 账号编号
     * @param used     小于 2 时按此状态过滤，否则不按状态过滤
     * @return 返回满足条件的数量
     */
    private int getAvailableVerifyCode(String userCode, int used) {
        DataRow headIn = new DataRow();
        headIn.setValue("UserCode_", userCode);
        if (used < 2) {
            headIn.setValue("Used_", used);
        }
        ServiceSign svr = AdminServices.SvrDeviceVerify.getAllAvailableVerifyCode.callRemote(new CenterToken(this),
                headIn);
        if (svr.dataOut().size() > 0) {
            return svr.dataOut().getInt("Count_");
        }
        return 0;
    }

    /**
     * 删除设备密钥
     */
    public IPage securityLevelDelete() {
        String userCode = getRequest().getParameter("userCode");
        String machineCode = getRequest().getParameter("machineCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.setSecurityLevel")) {
            ServiceSign svr = AdminServices.SvrDeviceVerify.DeleteVerifyCode
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode,
                            "MachineCode_", machineCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "该验证码已被删除！");
            }
        }
        return new RedirectPage(this, "TFrmSCMAccount.setSecurityLevel");
    }

    /**
     * 关键资料权限设置：显示所有关键资料
     */
    public IPage modifyKeyInformation() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("关键资料权限设置");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.modifyKeyInformation")) {
            String userCode = jspPage.getValue(buff, "userCode");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");

            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmSCMAccount.allSet")) {
                    buff1.setValue("msg", "您没有此权限，请与管理员联系！");
                    return new RedirectPage(this, "TFrmSCMAccount.allSet");
                }
            }

            if (UserList.build().get(userCode).isEmpty()) {
                jspPage.setMessage(String.format("%s 用户代码不存在", userCode));
                return jspPage;
            }
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.addLine("设置对象：%s(%s)", UserList.getName(userCode), userCode);

            // 下载用户配置信息
            ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(dataGrid);
            StringField col1 = new StringField(dataGrid, "参数描述", "Name_", 15);
            col1.setShortName("");
            StringField col2 = new StringField(dataGrid, "当前状态", "ValueName", 4);
            OperaField opera = new OperaField(dataGrid);
            opera.setShortName("");
            opera.setValue("设置");
            opera.createUrl((dataRow, url) -> {
                url.setSite("TFrmSCMAccount.modify");
                url.putParam("code", dataRow.getString("Code_"));
            });

            if (getClient().isPhone()) {
                dataGrid.addLine().addItem(new AbstractField[]{it, col1, opera});
                dataGrid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 关键资料权限设置：分别显示不同的设置页面
     */
    public IPage modify() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.addLeftMenu("TFrmSCMAccount.allSet", "帐号权限设置");
        header.addLeftMenu("TFrmSCMAccount.modifyKeyInformation", "关键资料权限设置");
        header.setPageTitle("设置权限");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置权限");

        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.modifyKeyInformation")) {
            jspPage.addCssFile("css/TFrmVineOptions.css");
            String userCode = jspPage.getValue(buff, "userCode");
            if (Application.getBean(ShowInUP.class).getKey().equals(code)
                    || Application.getBean(ShowOutUP.class).getKey().equals(code)
                    || Application.getBean(ShowWholesaleUP.class).getKey().equals(code)
                    || Application.getBean(ShowLogisticsOrderUP.class).getKey().equals(code)
                    || Application.getBean(ShowBottomUP.class).getKey().equals(code)
                    || Application.getBean(ShowOutTallyUP.class).getKey().equals(code)
                    || Application.getBean(ShowInTallyUP.class).getKey().equals(code)
                    || Application.getBean(ShowLogisticsArrangeUP.class).getKey().equals(code)) {
                // 各类单价显示权限
                return this.processShowInUPOutUP(jspPage, code, userCode);
            } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code)
                    || Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code)
                    || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code))
                // 最大折扣类权限
                return this.processMaxDiscount(jspPage, code, userCode);
            else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
                // 文本输入框设置
                return this.processTextBox(jspPage, code, userCode);
            }
            // 设置各类 Option 的默认显示页面
            return this.processCommon(jspPage, code, userCode);
        }
    }

    /**
     * 文本框类型参数的设置处理
     *
     * @param jspPage  页面
     * @param code     Option代号
     * @param userCode 被设置的用户
     */
    private IPage processTextBox(UICustomPage jspPage, String code, String userCode) {
        this.setProcessInfo(jspPage, code, userCode);
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String value = getRequest().getParameter("textBox");
            // 下载用户配置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            DataSet dataIn2 = new DataSet();
            dataIn2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                dataIn2.append();
                dataIn2.copyRecord(ds1.current());
            }
            if (!dataIn2.locate("Code_", code)) {
                dataIn2.append();
                dataIn2.setValue("Code_", code);
            }
            dataIn2.setValue("Value_", value);
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions
                    .callRemote(new CenterToken(this), dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                jspPage.add("Value", value);
                return jspPage;
            }
            return this.getRedirectPage();
        }
        return jspPage;
    }

}
