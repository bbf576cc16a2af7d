/*
 * Returns report data for an rptId request parameter by writing text straight into the HTTP
 * response instead of building a page. An empty rptId gets an error DataSet written as JSON.
 * Otherwise the buildReportData service is run locally and its output is printed. Both paths
 * return null once the output has been written.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "my", name = "打印数据预览", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class FrmPrintPreview extends CustomForm {

    @Override
    public IPage execute() throws IOException {

        PrintWriter writer = getResponse().getWriter();

        String rptId = getRequest().getParameter("rptId");

        // 输入参数判空
        if (Utils.isEmpty(rptId)) {
            // The error reply is a DataSet marked as an error with a message, so the caller
            // receives a DataSet in JSON form even when the input is missing.
            DataSet dataSet = new DataSet();
            dataSet.setError();
            dataSet.setMessage("rptId 不允许为空");

            writer.println(dataSet.json());
            return null;
        }

        // 调用服务
        ServiceSign svr = AdminServices.SvrRemotePrint.buildReportData.callLocal(this,
                DataRow.of("RptId_", rptId));

        // The service output is printed as it is returned, whether the call failed or succeeded;
        // this code makes no isFail check.
        writer.println(svr.dataOut());

        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
