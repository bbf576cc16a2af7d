/*
 * Renders and saves a page that limits how far back a chosen user may see historical transaction
 * data. The execute method takes the target user code from the request or the per-form buffer.
 * When an "opera" parameter is present, it first posts four option rows to the remote save
 * service. It then reads each option back through getUserOption, one remote call per key, and
 * builds a form with a hide checkbox, two day counts and a read-only cutoff date. Because the save
 * runs before the reads, the form shows the stored state after any save.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.HideHistoryData;
import site.obvoro.common.admin.options.user.HideHistoryDateTime;
import site.obvoro.common.admin.options.user.HideHistoryDay;
import site.obvoro.common.admin.options.user.HideHistoryTmpDay;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 锁定用户历史数据访问权限
 *
 */
@LastModified(name = "张三", date = "2023-11-09")
@Component
@Scope("prototype")
@Webform(module = "it", name = "用户参数设置", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
public class TFrmAccountSet2 extends CustomForm {

    @Override
    public IPage execute() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException, ServiceExecuteException,
            WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("历史数据权限");
        // The buffer is keyed by the current login's code and this form name, and
        // try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccountSet2")) {
            jspPage.addScriptFile("js/TFrmAccountSet2-1.js");
            jspPage.addCssFile("css/TFrmAccountSet2.css");

            String userCode = jspPage.getValue(buff, "userCode");
            // With no target user there is nothing to read or save, so the page returns only the
            // message and no form.
            if (userCode == null || "".equals(userCode)) {
                jspPage.setMessage("用户代码不允许为空！");
                return jspPage;
            }

            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The checkbox counts as ticked only when it posts exactly "1"; HideHistoryData is
                // then stored as "on", otherwise null.
                String hideHistoryDataOn = "1".equals(getRequest().getParameter("check1")) ? "on" : null;
                String hideHistoryDayValue = getRequest().getParameter("input1");
                String dateTimeValue = getRequest().getParameter("input3");
                String hideHistoryTmpDayValue = getRequest().getParameter("input4");
                // Unticking clears the three dependent values as well, so every option is saved as
                // null rather than keeping old day counts or a cutoff.
                if (hideHistoryDataOn == null) {
                    hideHistoryDayValue = null;
                    dateTimeValue = null;
                    hideHistoryTmpDayValue = null;
                }

                // The head names the target user, and each appended row pairs one option code with
                // its value, giving four rows in a fixed order.
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("UserCode", userCode);

                dataIn.append();
                dataIn.setValue("Code_", "HideHistoryData");
                dataIn.setValue("Value_", hideHistoryDataOn);

                dataIn.append();
                dataIn.setValue("Code_", "HideHistoryDay");
                dataIn.setValue("Value_", hideHistoryDayValue);

                dataIn.append();
                dataIn.setValue("Code_", "HideHistoryDateTime");
                dataIn.setValue("Value_", dateTimeValue);

                dataIn.append();
                dataIn.setValue("Code_", "HideHistoryTmpDay");
                dataIn.setValue("Value_", hideHistoryTmpDayValue);

                ServiceSign svr = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this),
                        dataIn);
                // A failed save only changes the message; the form below is still rebuilt from
                // whatever the download service now returns.
                if (svr.isFail()) {
                    jspPage.setMessage("保存设置失败！");
                } else {
                    jspPage.setMessage("保存设置成功！");
                }
            }

            String userName = UserList.getName(userCode);
            // This is "" when no row exists for the key (see getUserOption), and that empty value
            // drives the script call, the read-only state and the checkbox.
            String value = this.getUserOption(userCode,
                    Application.getBean(HideHistoryData.class).getKey());
            String day = this.getUserOption(userCode,
                    Application.getBean(HideHistoryDay.class).getKey());
            double hour = 0;
            String date_ = "";

            String tmpDay = this.getUserOption(userCode,
                    Application.getBean(HideHistoryTmpDay.class).getKey());

            // The stored value is placed inside single quotes in the page_main call built by
            // String.format.
            jspPage.addScriptCode(html -> html.print(String.format("page_main('%s');", value)));

            // These defaults of 7 and 30 days are only shown in the form; they are stored only if
            // the user submits it.
            if (Utils.isEmpty(day))
                day = "7";
            if (Utils.isEmpty(tmpDay))
                tmpDay = "30";

            String time = this.getUserOption(userCode,
                    Application.getBean(HideHistoryDateTime.class).getKey());
            if (!Utils.isEmpty(time)) {
                Datetime time_ = new Datetime(time);
                // The millisecond gap to the cutoff is divided by 3,600,000 to give hours and
                // passed to roundTo with -1. For example, a cutoff 5,400,000 ms ahead gives 1.5
                // before rounding.
                hour = Utils.roundTo((time_.getTimestamp() - System.currentTimeMillis()) / (60.0 * 60.0 * 1000), -1);
                // A cutoff already in the past gives a negative gap, which is clamped to 0.
                if (hour <= 0)
                    hour = 0;
                date_ = time_.toString();
            }

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置对象：%s(%s)", userName, userCode);

            UIGroupBox accountBox = new UIGroupBox(jspPage.getContent());
            accountBox.setCssClass("accountBox");
            UIForm form = new UIForm(accountBox);
            form.setAction("TFrmAccountSet2");
            form.setId("form1");

            UIGroupBox box2 = new UIGroupBox(form);
            StringField input1 = new StringField(box2, "仅允许查看", "input1");
            input1.setValue(day);
            // The day field is locked when no HideHistoryData value is stored, so it can only be
            // edited once hiding is on.
            input1.setReadonly("".equals(value));
            new UIText(box2).setText("天内的数据");

            UIGroupBox box3 = new UIGroupBox(form);
            StringField input4 = new StringField(box3, "可临时开放查看在", "input4");
            input4.setReadonly("".equals(value));
            input4.setValue(tmpDay);
            new UIText(box3).setText("天内的数据");

            UIGroupBox box4 = new UIGroupBox(form);
            StringField input3 = new StringField(box4, "临时开放截止日期", "input3");
            input3.setValue(date_);
            // The cutoff date is shown for information and can't be edited here.
            input3.setReadonly(true);

            UIGroupBox box1 = new UIGroupBox(form);
            BooleanField check1 = new BooleanField(box1, "隐藏系统历史交易数据", "check1");
            // Any non-empty stored value, such as "on", ticks the box.
            check1.setValue(!"".equals(value) ? "true" : "false");

            // The button passes the form id "form1" and the action "save" to the page script's
            // submitForm.
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
        }
        return jspPage;
    }

    /**
     * Makes one remote download per option code. A failed call is raised as a WorkingException
     * carrying the service message. An empty result yields "", and otherwise Value_ of the current
     * row is returned.
     */
    private String getUserOption(String userCode, String code) throws WorkingException {
        ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                DataRow.of("UserCode_", userCode, "Code_", code));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        return ds.eof() ? "" : ds.getString("Value_");
    }

    /**
     * Passes the function id straight to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
