/*
 * Shows the operator's favourite menus from a remote service in a grid and a phone view inside one
 * form, where sort order and remarks can be edited and saved back. clear and delete remove all
 * entries or one entry remotely. All three entry points share a MemoryBuffer keyed by the
 * operator's code and "FrmUserMenuHobby". clear, delete and a successful save write a "msg" there
 * and redirect to the main page, which shows it once and then blanks it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.phone.UIPhoneView;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UISearchPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "我的菜单", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmUserMenuHobby extends CustomForm {

    @Override
    public IPage execute() throws WorkingException {
        UISearchPage page = new UISearchPage(this);
        page.addScriptFile("js/FrmUserMenuHobby.js");
        page.addCssFile("css/FrmUserMenuHobby.css");

        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、调整菜单显示次序");
        section1.addLine("2、按照从小到大排序");
        section1.addLine("3、置顶显示前20菜单");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmUserMenuHobby.clear").setName("删除所有");

        // The buffer stays open for the whole method because the pending message is read and
        // cleared at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserMenuHobby")) {
            ServiceSign svr = AdminServices.SvrUserMenuConsole.searchUserMenuHobby.callRemote(new CenterToken(this));
            if (svr.isFail())
                return page.setMessage(svr.dataOut().message());

            // One data style feeds both the desktop grid and the phone view, and its dataset also
            // receives edits gathered from the submit.
            DataSet dataOut = svr.dataOut();
// 参数设置
            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataOut);

            dataStyle.addFieldIt();

            dataStyle.addField("form_no_").setName("编号").setWidth(3);
            // Each name becomes a link to the form named in menu_code_, opened in a new tab.
            dataStyle.addField("menu_name_").setName("名称").onGetText(data -> {
                UrlRecord url = UrlRecord.builder(data.source().getString("menu_code_"))
                        .target("_blank").build();
                return UIUrl.html(url, data.getString());
            }).setWidth(6);
            // Only sort_ and remark_ are editable, so only order and remarks change on save.
            dataStyle.addField("sort_").setName("次序").setReadonly(false);
            dataStyle.addField("remark_").setName("备注").setReadonly(false);

            // "opera" is not a dataset column; its text is a delete link that passes the row's
            // menu_code_ as menuCode.
            dataStyle.addField("opera").setName("操作").setAlignCenter().onGetText(data -> {
                String url = UrlRecord.builder("FrmUserMenuHobby.delete")
                        .put("menuCode", data.source().getString("menu_code_"))
                        .build().getUrl();
                return UIUrl.html(url, "删除");
            });

            UIForm uiForm = new UIForm(page.getContent());
            uiForm.setId("uiForm");
            new UIGridView(uiForm).setDataStyle(dataStyle);

            UIPhoneView view = page.createPhoneView(dataStyle);
            view.setId("phoneView");
            view.addLine().addIt()
                    .addCell("opera");
            view.addLine().addCell("form_no_", "menu_name_");
            view.addLine().addCell("sort_", "remark_");

            // A positive gatherRequest result means the form2 submit carried values into the
            // dataset, which is then sent whole to the save service; after success the redirect
            // makes a page refresh reload the list rather than resend the form.
            uiForm.addSubmit("保存").setId("form2");
// 保存最新数据
            if (uiForm.gatherRequest("form2") > 0) {
                ServiceSign saveSvr = AdminServices.SvrUserMenuConsole.saveUserMenuHobby.callRemote(new CenterToken(this), dataStyle.dataSet());
                if (saveSvr.isFail()) {
                    return page.setMessage(saveSvr.dataOut().message());
                } else {
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, "FrmUserMenuHobby");
                }
            }
// 判断是否有保存成功的消息需要提示
            String msg = page.getValue(buff, "msg");
            // The message is blanked after being shown so it appears only on the first view after
            // the redirect.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    public IPage clear() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserMenuHobby")) {
            ServiceSign svr = AdminServices.SvrUserMenuConsole.clearUserMenuAll.callRemote(new CenterToken(this));
            // A message is written whether or not the call fails, and the redirect always happens,
            // so the main page reports the outcome.
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : "最近菜单全部删除成功");
            return new RedirectPage(this, "FrmUserMenuHobby");
        }
    }

    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserMenuHobby")) {
            String menuCode = this.getRequest().getParameter("menuCode");
            // The menu code from the delete link is sent as MenuCode_; the success message echoes
            // it, such as "X 菜单删除成功" for menu X.
            ServiceSign svr = AdminServices.SvrUserMenuConsole.clearUserMenu.callRemote(new CenterToken(this),
                    DataRow.of("MenuCode_", menuCode));
            buff.setValue("msg",
                    svr.isFail() ? svr.dataOut().message() : String.format("%s 菜单删除成功", menuCode));
            return new RedirectPage(this, "FrmUserMenuHobby");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
