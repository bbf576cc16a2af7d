/*
 * Shows the mail subscriptions returned by a remote check call as a form of toggle switches and
 * saves the user's choice. execute renders a checkbox named project for each permitted row, and
 * the form posts to save. save turns the ticked values into Project_ rows and sends them to
 * changeService. The outcome is passed through a per-user memory buffer keyed by the form name,
 * and execute shows it once after the redirect.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "张三", date = "2023-10-16")
@Webform(module = "my", name = "自动预警设置", group = MenuGroupEnum.基本设置)
@Permission("base.account.update")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmAutoMail extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("自动预警设置");

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmAutoMail")) {
            ServiceSign svr = AdminServices.TAppMailService.check.callRemote(new CenterToken(this), new DataSet());

            // When the check fails, the page shows only the service message, with no form, no save
            // button and no buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");
            form.setAction("TFrmAutoMail.save");

            DataGrid grid = new DataGrid(form);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "订阅", "Subject_", 30).setShortName("");
            AbstractField col2 = new StringField(grid, "当前设置", "Checked", 5).setShortName("");
            // Rows whose Execute flag is false render 权限不足 instead of an input, so save can never
            // receive those projects. The recNo suffix gives each checkbox and its label a
            // matching, row-unique id, such as checked1 and checked2 for the first two rows.
            col2.createText((ds, html) -> {
                if (ds.getBoolean("Execute")) {
                    html.print("<span style='float: right;' class='switch'>");
                    html.print("    <input name='project' value='%s' id='checked%s'",
                            ds.getString("Project_"), ds.dataSet().recNo());
                    if (ds.getBoolean("Checked")) {
                        html.print("checked='checked'");
                    }
                    html.print("    autocomplete='off' type='checkbox'>");
                    html.print("    <label for='checked%s'><span></span></label>",
                            ds.dataSet().recNo());
                    html.print("</span>");
                } else {
                    html.print("权限不足");
                }
            });
            // The row layout and the empty-data notice are built only for phone clients; when the
            // result is empty, no grid line is added.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                } else {
                    grid.addLine().addItem(it, col2, col1);
                }
            }

            // The button calls a submitForm script with form1's id, which posts the ticked
            // checkboxes to save.
            footer.addButton("保存", String.format("javascript:submitForm('%s','0')", form.getId()));
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("消息订阅");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage save() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmAutoMail")) {
            // Browsers send only ticked checkboxes, so items holds just the selected projects.
            // When none are ticked, items is null and an empty DataSet is still sent to the
            // service.
            String[] items = getRequest().getParameterValues("project");
            DataSet dataIn = null;
            if (items != null && items.length > 0) {
                dataIn = new DataSet();
                // Each ticked value becomes its own row; for example, ticking projects A and B
                // sends two rows with Project_ A and B.
                for (String item : items) {
                    dataIn.append();
                    dataIn.setValue("Project_", item);
                    dataIn.post();
                }
            } else {
                dataIn = new DataSet();
            }

            ServiceSign svr = AdminServices.TAppMailService.changeService.callRemote(new CenterToken(this), dataIn);
            // execute reads back and clears whichever message is stored here after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "保存成功");
            }
            return new RedirectPage(this, "TFrmAutoMail");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
