package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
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
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IUserOption;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * Plugin hook that lets an implementation add its own data card to the settings page for a
     * user code.
     */
    public interface TFrmSCMAccount_allSetImpl extends PluginsImpl {
        void dataCard(UIPage jspPage, String userCode);
    }

    /**
     * Builds the edit form for one user option. Its field name decides how modify reads the posted
     * value: showInUpOutUp, maxDiscount, maxDiscountPrice, textBox or common.
     */
    private void setProcessInfo(UICustomPage jspPage, String code, String userCode) {
        ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode, "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        String value = "";
        // Every IUserOption bean is indexed by its key. Collectors.toMap throws
        // IllegalStateException if two beans share a key.
        Map<String, IUserOption> map = Application.getContext().getBeansOfType(IUserOption.class).values().stream().collect(Collectors.toMap(IUserOption::getKey, Function.identity()));
        // The code must be the key of a registered option. Otherwise bean is null and getTitle
        // throws.
        IUserOption bean = map.get(code);
        String name = bean.getTitle();
        // A stored row takes precedence. Without one, discount limits start at "0", the discount
        // price at "-1", the car type as blank, and any other option at its own default or "off".
        if (!ds.eof()) {
            value = ds.getString("Value_");
        } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code) || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
            value = "0";
        } else if (Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code)) {
            value = "-1";
        } else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
            value = "";
        } else {
            // 未设置时采用选项的默认值，没有默认值则为 off
            if (!Utils.isEmpty(bean.getDefault())) {
                value = bean.getDefault();
            } else {
                value = "off";
            }
        }

        UIFormVertical form = jspPage.createForm();
        // The option code travels in the query string, so modify knows which option the posted
        // field belongs to.
        form.setAction(String.format("TFrmSCMAccount.modify?code=%s", code));
        form.setId("modify");
        // These options share one three-level choice: 0 hides the value, 1 shows it, 2 shows it
        // and allows edits.
        if (Application.getBean(ShowInUP.class).getKey().equals(code) || Application.getBean(ShowOutUP.class).getKey().equals(code)
                || Application.getBean(ShowLogisticsOrderUP.class).getKey().equals(code) || Application.getBean(ShowWholesaleUP.class).getKey().equals(code)
                || Application.getBean(ShowBottomUP.class).getKey().equals(code) || Application.getBean(ShowOutTallyUP.class).getKey().equals(code)
                || Application.getBean(ShowInTallyUP.class).getKey().equals(code) || Application.getBean(ShowLogisticsArrangeUP.class).getKey().equals(code)) {
            OptionField fdShowInUpOutUp = new OptionField(form, name, "showInUpOutUp");
            fdShowInUpOutUp.put("0", "不允许查看");
            fdShowInUpOutUp.put("1", "允许查看");
            fdShowInUpOutUp.put("2", "允许查看、修改");
            form.current().setValue(fdShowInUpOutUp.getField(), value);
        } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code) || Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code) || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
            if (!"AllowMaxDiscountPrice".equals(code)) {
                StringField fdMaxDiscount = new StringField(form, name, "maxDiscount");
                fdMaxDiscount.setRequired(true);
                form.current().setValue(fdMaxDiscount.getField(), value);
            } else {
                StringField fdMaxDiscountPrice = new StringField(form, name, "maxDiscountPrice");
                fdMaxDiscountPrice.setRequired(true);
                form.current().setValue(fdMaxDiscountPrice.getField(), value);
            }
        } else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
            StringField fdTextBox = new StringField(form, name, "textBox");
            form.current().setValue(fdTextBox.getField(), value);
        } else {
            OptionField fdCommon = new OptionField(form, name, "common");
            fdCommon.put("on", "开");
            fdCommon.put("off", "关");
            // A stored row can still hold an empty Value_, so an on/off option with no value is
            // shown as off.
            if (Utils.isEmpty(value)) {
                value = "off";
            }
            form.current().setValue(fdCommon.getField(), value);
        }
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
    }

    public IPage setPositionProxy() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("职务代理设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("职务代理设置");

        // This buffer is keyed by the signed-in user and shared by allSet, setPositionProxy,
        // modifyProxy, resign and unlock. It carries the selected userCode and a pending msg
        // between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            String userCode = jspPage.getValue(buff, "userCode");
            section1.addLine(String.format("当前用户：%s，%s", userCode, UserList.getName(userCode)));
            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            // Only enabled accounts are offered as candidate proxies.
            ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this),
                    DataRow.of("Enabled_", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // 当前用户不能成为自己的代理人
            if (ds.locate("Code_", userCode)) ds.delete();
            // locate and delete move the cursor, so it is rewound before fetch walks every row.
            ds.first();
            while (ds.fetch()) {
                // ProxyUsers_ is a comma-separated list of codes. A row is marked Selected when
                // the current user appears in it.
                String[] proxyUsers = ds.getString("ProxyUsers_").split(",");
                for (String proxyUser : proxyUsers) {
                    if (proxyUser.equals(userCode)) {
                        ds.setValue("Selected", true);
                    }
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

            StringField line1 = new StringField(grid, "用户名称", "Name_", 4);
            line1.setAlign("center");
            StringField line2 = new StringField(grid, "所属部门", "DeptCode_", 4);
            StringField line3 = new StringField(grid, "联系电话", "Mobile_", 4);
            StringField line4 = new StringField(grid, "备注信息", "Remark_", 4);
            BooleanField fdProxy = new BooleanField(grid, "职务代理", "ProxyUsers_", 4);
            fdProxy.createText((record, html) -> {
                if (record.getBoolean("Selected")) {
                    html.println("✔");
                }
            });
            OperaField opera = new OperaField(grid);
            // One link toggles the state. Selected rows get a cancel request and the others get a
            // set request, both keyed by the row's Code_.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmSCMAccount.modifyProxy");
                if (record.getBoolean("Selected")) {
                    opera.setValue("取消").setShortName("");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("proxyTag", "cancel");
                } else {
                    opera.setValue("设置").setShortName("");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("proxyTag", "set");
                }
            });

            // The message is shown once and then cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Phones show the columns grouped into table lines: the name, then department with
            // phone, then the remark.
            if (getClient().isPhone()) {
                grid.addLine().addItem(line1).setTable(true);
                grid.addLine().addItem(line2, line3).setTable(true);
                grid.addLine().addItem(line4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage modifyProxy() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            String code = jspPage.getValue(buff, "code");
            String proxyTag = jspPage.getValue(buff, "proxyTag");
            String userCode = jspPage.getValue(buff, "userCode");

            // Errors are not shown here. They go into the shared buffer, and the redirected list
            // page displays them once.
            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(userCode);
            if (userOpt.isEmpty()) {
                buff.setValue("msg", String.format("%s 用户代码不存在", userCode));
                return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
            }

            String proxyUsers = userOpt.map(UserInfoEntity::getProxyUsers_).orElse("");
            if ("cancel".equals(proxyTag)) {
                proxyUsers = proxyUsers.replaceAll(userCode + ",", "");
            } else {
                // Entries are stored as "code," with a trailing comma. For example, adding b02 to
                // "a01," gives "a01,b02,".
                proxyUsers += userCode + ",";
            }

            ServiceSign svr2 = AdminServices.TAppUserInfo.updateProxy.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", code,
                            "ProxyUsers_", proxyUsers));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
            }
            // On success the message names the proxy code that was set or cancelled.
            buff.setValue("msg", "cancel".equals(proxyTag) ? String.format("您已取消%s为您的职务代理人", code) : String.format("您已设置%s为您的职务代理人", code));
        }
        return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
    }

    public IPage export() throws WorkingException {
        // The export runs through the queue, and the CSP origin ordinal is passed as a header
        // value.
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmSCMAccount", "TFrmSCMAccount.export");
    }

    public IPage resign() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.allSet")) {
            // Changing an account needs the update right on base.account.manage in addition to the
            // page permission. A refused request returns to the detail page with a message.
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            }

            // The success text is the default. Each failing call below overwrites it.
            String msg = String.format("帐户 %s 已离职并停用", code);
            ServiceSign svr = AdminServices.TAppUserInfo.resign.callRemote(new CenterToken(this), DataRow.of("UserCode_", code));
            if (svr.isFail()) {
                msg = svr.message();
            }

            //岗位状态更新
            ServiceSign svr2 = AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this, DataRow.of("user_code_", code));
            if (svr2.isFail()) {
                msg = svr2.message();
            }

            buff.setValue("msg", msg);
        }
        // The detail page picks up msg from the shared buffer.
        return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
    }

    public IPage unlock() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            }

            // A failed unlock replaces the success text with the service message.
            String msg = String.format("帐号 %s 已解锁", code);
            ServiceSign svr = AdminServices.TAppUserInfo.unlock.callRemote(new CenterToken(this), DataRow.of("UserCode_", code));
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }

            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
    }

    /**
     * Dispatches the requested function id through the base form's default routing.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
