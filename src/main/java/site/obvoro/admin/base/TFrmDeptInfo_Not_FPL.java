/*
 * Supplies the department maintenance page's extra toolbar links, edit-page links, new-department
 * fields and phone menu entry, as the TFrmDeptInfo_executeImpl variant that takes part only when
 * ServerConfig.isFplOriginal() is false.
 */
package site.obvoro.admin.base;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@LastModified(name = "李大华", date = "2024-01-25")
public class TFrmDeptInfo_Not_FPL implements TFrmDeptInfo.TFrmDeptInfo_executeImpl {

    /**
     * The owner argument is ignored, and the result depends only on the server configuration.
     */
    public boolean setOwner(Object owner) {
        return !ServerConfig.isFplOriginal();
    }

    public List<String> getSupportCorpList() {
        return null;
    }

    @Override
    public void execute_add_section(IHandle handle, UIToolbar toolbar, boolean isPhone) {
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmTranBA").setName("生产领料单");
        // The code-generation link runs page JavaScript, appendAll with FrmAccountingObj.appendAll
        // and '4', and it is left off on phones.
        if (!isPhone) {
            section.addUrl().setName("生成对象代码")
                    .setSite("javascript:appendAll('FrmAccountingObj.appendAll', '4')");
        }
    }

    @Override
    public void modify_add_section(UISheetUrl section, String code) {
        // Both links carry the department code as deptCode and target the exportProcUP and deptAcc
        // functions of TFrmDeptInfo.
        UrlRecord urlExport = section.addUrl();
        urlExport.setName("导出本部门报价");
        urlExport.setSite("TFrmDeptInfo.exportProcUP");
        urlExport.putParam("deptCode", code);
        UrlRecord urlAccount = section.addUrl();
        urlAccount.setName("部门科目维护");
        urlAccount.setSite("TFrmDeptInfo.deptAcc");
        urlAccount.putParam("deptCode", code);
    }

    @Override
    public void append_add_fields(UIFormVertical form) {
        //外发否
        OptionField fdDepute = new OptionField(form, "外发否", "Depute_");
        fdDepute.put("false", "否");
        fdDepute.put("true", "是");

        //效率系数
        new DoubleField(form, "效率系数", "EfficiencyCoefficient_");
        // The current record of a new department starts with an efficiency coefficient of 1.
        form.current().setValue("EfficiencyCoefficient_", 1);

        // Assignee_ holds the code, and the name is shown from Assignee_name. The field is
        // read-only and has the user dialog attached for picking.
        CodeNameField assigneeField = new CodeNameField(form, "负责人", "Assignee_");
        assigneeField.setNameField("Assignee_name");
        assigneeField.setDialog(DialogConfig.showUserDialog());
        assigneeField.setReadonly(true);
    }

    @Override
    public void execute_phone_init_map(LinkedHashMap<String, String> map) {
        // Key "0" names the phone map's entry 部门资料维护.
        map.put("0", "部门资料维护");
    }
}
