/*
 * Resolves a scanned task QR code into a redirect to the FrmIssueApply page. It reads the code
 * parameter and downloads the QR record stored under that code with the fixed name 任务管理二维码. If the
 * call fails or finds nothing, it writes a message into the buffer keyed to FrmIssueApply and
 * redirects there. Otherwise it parses the record's data_ JSON and forwards its create_corp_no_
 * and issue_ values as redirect parameters.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;

@Webform(module = "my", name = "任务管理二维码解析", group = MenuGroupEnum.日常操作)
@Description("任务管理二维码解析")
@Scope("prototype")
@Component
public class FrmIssueQRAnalysis extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        // The buffer key is FrmIssueApply, the page every path redirects to, not this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApply")) {
            String captainUserCode = getRequest().getParameter("code");

            ServiceSign qrSvr = AdminServices.SvrQRCode.download.callRemote(new CenterToken(this),
                    DataRow.of("code_", captainUserCode, "name_", "任务管理二维码"));
            if (qrSvr.isFail()) {
                buff.setValue("msg", qrSvr.dataOut().message());
                return new RedirectPage(this, "FrmIssueApply");
            }
            DataSet dataOut = qrSvr.dataOut();
            // An empty result gets its own message, so a code with no stored record still lands on
            // FrmIssueApply.
            if (dataOut.eof()) {
                buff.setValue("msg", "二维码识别失败，未查询到任务");
                return new RedirectPage(this, "FrmIssueApply");
            }
            String json = dataOut.getString("data_");
            // data_ holds a JSON object; only its create_corp_no_ and issue_ keys are read below.
            DataRow data = new DataRow().setJson(json);

            // 跳转至任务申请界面
            return new RedirectPage(this, "FrmIssueApply")
                    .put("corp_no_", data.getString("create_corp_no_"))
                    .put("issue_", data.getString("issue_"));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
