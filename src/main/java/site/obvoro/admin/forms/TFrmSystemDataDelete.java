/*
 * Renders a request page for bulk deletion of company data and handles its submission in the same
 * method. Super users get one checkbox switch per deletion item, plus three fleet items when the
 * server config enables them. Everyone else gets a notice and an empty form. A footer button hands
 * the escaped company short name and corp number to the client-side `deleteData` function. When
 * the request carries a non-empty `opera` parameter and the user is a super user, the checkbox
 * values are copied into a row and appended through the remote delete service, with its result
 * shown as the page message.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.SystemDataDeleteRecord;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The permission annotation gates access to the page; the super-user check inside `execute` is a
 * further condition on top of it.
 */
@LastModified(name = "张明", date = "2024-01-30")
@Webform(module = "it", name = "系统数据删除", group = MenuGroupEnum.其它工具)
@Permission("other.system.backup")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmSystemDataDelete extends CustomForm {

    /**
     * Submission is recognised only by a non-empty `opera` request parameter; without it the
     * method only renders.
     */
    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.setPageTitle("系统数据删除");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("系统数据删除，请勾选需要删除的项目，点击删除申请后，系统会再次审核确认，若长时间未删除，请联系客服");

        jspPage.addScriptFile("js/TFrmSystemDataDelete.js");
        jspPage.addCssFile("css/TFrmSystemDataDelete.css");
        // The inline call relies on `systemDataDeleteInit` being defined by the script file added
        // just above.
        jspPage.addScriptCode(e -> {
            e.println("systemDataDeleteInit();");
        });

        boolean superUser = this.isSuperUser();
        // For non-super users this list stays empty, so the loop below renders no fields at all.
        List<SystemDataDeleteRecord> items = new ArrayList<>();
        if (superUser) {
            items.add(new SystemDataDeleteRecord("chkTranData", "删除系统所有的单据记录", ""));
            // Format "text" marks the single item that also gets a date input in the loop below.
            items.add(new SystemDataDeleteRecord("chkDeleteTo", "删除在此日期之前的系统所有单据记录", "text"));
            items.add(new SystemDataDeleteRecord("chkPartCode", "删除所有的商品基本资料，包括商品资料、BOM等资料", ""));
            items.add(new SystemDataDeleteRecord("chkAC", "删除财务相关基本资料，主要是会计科目等资料", ""));
            items.add(new SystemDataDeleteRecord("chkSupInfo", "删除所有的供应商基本资料，包括联系人等资料", ""));
            items.add(new SystemDataDeleteRecord("chkCusInfo", "删除所有的客户基本资料，包括联系人等资料", ""));
            items.add(new SystemDataDeleteRecord("chkOtherData", "删除所有的其他资料，恢复到系统初始化状态", ""));
            // Fleet items appear only under this config, but their parameters are read on every
            // submit and are null when not shown.
            if (ServerConfig.isFplOriginal()) {
                // 车队长、司机与车辆数据的额外删除项
                items.add(new SystemDataDeleteRecord("chkCaptainInfo",
                        "删除车队长相关数据，包括车队长和司机车队长绑定历史记录等信息", ""));
                items.add(new SystemDataDeleteRecord("chkDriverInfo", "删除司机相关数据，包括司机信息和车队长指派司机等", ""));
                items.add(new SystemDataDeleteRecord("chkCarInfo", "删除车辆相关数据，包括车辆信息和车辆绑定等", ""));
            }
        } else
            jspPage.setMessage("对不起，您不是超级用户，无法执行此功能！");

        // 表单
        UIForm form = new UIForm(jspPage.getContent());
        form.setAction(TFrmSystemDataDelete.class.getSimpleName());
        form.setId("myForm");
        for (SystemDataDeleteRecord record : items) {
            UIGroupBox box = new UIGroupBox(form);
            UIDiv labelBox = new UIDiv(box);
            // The label's `for` matches the checkbox id set from the same code, so clicking the
            // label toggles the switch.
            new UILabel(labelBox).setFor(record.getCode()).setText(String.format("<em>%s</em>", record.getName()));
            if ("text".equals(record.getFormat())) {
                // The date defaults to today, and it is sent to the service only when
                // `chkDeleteTo` is checked.
                StringField fdDateTo = new StringField(labelBox, "，日期：", "dateTo");
                fdDateTo.setDialog(DialogConfig.showDateDialog());
                fdDateTo.setValue(new Datetime().getDate());
            }
            UIDiv boolSwitch = new UIDiv(box);
            boolSwitch.setRole("switch");
            // A checked box submits "1" under its code; unchecked boxes submit nothing, so their
            // parameters read as null.
            new UIInput(boolSwitch).setInputType("checkbox").setValue("1").setName(record.getCode()).setId(record.getCode());
        }

        // 底部工具条
        String shortName = OurInfoList.getShortName(getCorpNo());
        footer.setButtonStyle();
        // Backslashes are escaped before quotes so the name cannot break out of the single-quoted
        // JS string, e.g. O'Ne becomes O\'Ne; reversing the order would double the backslash that
        // the quote escape adds.
        footer.addButton("确认执行删除", String.format("javascript:deleteData('%s(%s)')",
                shortName.replace("\\", "\\\\").replace("'", "\\'"), getCorpNo()));

        // 底部工具条提交时
        String submit = getRequest().getParameter("opera");
        // Re-checking `superUser` stops a non-super user's post carrying `opera` from reaching the
        // service.
        if (superUser && submit != null && !"".equals(submit)) {
            DataRow head = new DataRow();
            head.setValue("ChkTran_", getRequest().getParameter("chkTranData"));
            // `TranDate_` is set only when the cutoff item is ticked; otherwise the row has no
            // date and only `ChkTran_` signals a full deletion.
            if (getRequest().getParameter("chkDeleteTo") != null && !"".equals(getRequest().getParameter("chkDeleteTo")))
                head.setValue("TranDate_", getRequest().getParameter("dateTo"));
            head.setValue("ChkPart_", getRequest().getParameter("chkPartCode"));
            head.setValue("ChkAC_", getRequest().getParameter("chkAC"));
            head.setValue("ChkSup_", getRequest().getParameter("chkSupInfo"));
            head.setValue("ChkCus_", getRequest().getParameter("chkCusInfo"));
            head.setValue("ChkOther_", getRequest().getParameter("chkOtherData"));
            // The field names must match what the service reads; unticked or hidden items pass
            // null here.
            head.setValue("ChkCaptain", getRequest().getParameter("chkCaptainInfo"));
            head.setValue("ChkDriver", getRequest().getParameter("chkDriverInfo"));
            head.setValue("ChkCar", getRequest().getParameter("chkCarInfo"));
            ServiceSign callRemote = AdminServices.SvrSystemDataDelete.append.callRemote(new CenterToken(this), head);
            if (callRemote.isFail())
                jspPage.setMessage(callRemote.dataOut().message());
            else
                jspPage.setMessage("您的删除已提交给后台，若长时间未删除，请联系客服确认！");
        }
        return jspPage;
    }

    /**
     * Dispatching a function code is left to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
