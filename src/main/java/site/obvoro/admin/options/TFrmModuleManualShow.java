/*
 * Shows one module manual read-only, found locally through EntityQuery by moduleId and DataType,
 * and throws WorkingException when none exists. The flowchart script libraries are always loaded.
 * For the flowchart type the content is escaped into a createFlow call next to a canvas div, and
 * any other type shows it as text in a Block106 box.
 */
package site.obvoro.admin.options;

import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.ModulEmanualEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ManualDataType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "操作说明详情", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmModuleManualShow extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // Loads the announcement page's stylesheet, and the boxes below use announcement-* class
        // names.
        jspPage.addCssFile("css/TFrmAnnouncementShow.css");
        // 引入绘制流程图布局的类库
        jspPage.addScriptFile("js/flowchart/raphael.min.js");
        jspPage.addScriptFile("js/flowchart/flowchart.min.js");

        jspPage.addScriptFile("js/FrmModule.js");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmModuleManual", "模块操作说明管理");
        header.setPageTitle("模块操作说明");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("模块操作说明");

        // Keyed by user code and this entry's name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmModuleManualShow")) {

            String moduleID = jspPage.getValue(buff, "moduleId");
            String dataType = jspPage.getValue(buff, "DataType");

            // Uses the same key order as the manual editor: moduleId, then DataType.
            ModulEmanualEntity entity = EntityQuery
                    .findOne(this, ModulEmanualEntity.class, moduleID, dataType)
                    .orElseThrow(() -> new WorkingException("模组不存在"));

            UIGroupBox uiInfo = new UIGroupBox(jspPage.getContent());
            uiInfo.setCssClass("announcement-detail");

            UIGroupBox box = new UIGroupBox(uiInfo);
            box.setCssClass("announcement-header");

            UISpan title = new UISpan(box);
            title.setCssClass("title_text");
            title.setText(entity.getTitle_());

            // An entry without content (Value_ null) shows as empty.
            String value = entity.getValue_() == null ? "" : entity.getValue_();
            UIGroupBox contentBox = new UIGroupBox(uiInfo);

            // DataType must parse as an integer, because a non-numeric value makes parseInt throw
            // NumberFormatException; only the flowchart key sends the content to the browser
            // script.
            if (Integer.parseInt(dataType) == ManualDataType.流程图.getKey()) {
                // 创建画布
                UIGroupBox canvas = new UIGroupBox(contentBox);
                canvas.setId("canvas");

                // 转义为单引号 JS 字符串字面量
                String script = value.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/")
                        .replace("\r\n", "\\r\\n");
                // The escaped text fills the single-quoted argument of createFlow, the call
                // emitted only for the flowchart type.
                jspPage.addScriptCode(
                        html -> html.print("createFlow('%s');", script));

            } else {
                // Non-flowchart content goes into the Block106 content area as its text.
                Block106 block106 = new Block106(contentBox);
                block106.getContent().setText(value);
            }

            // Shows and clears a message left in this entry's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String s) throws Exception {
        // Hands the requested entry name to callDefault.
        return super.callDefault(s);
    }
}
