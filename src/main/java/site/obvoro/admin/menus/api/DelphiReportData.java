/*
 * Guest-level web entry that relays a JSON request to a local service. The body becomes a DataSet
 * whose head must carry service and token; the token is stored on the session as sid, and the
 * named service is called locally with the whole DataSet. Each failed check returns early with a
 * false result and a message. On success the service's dataOut is written back through
 * ResponseData.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ResponseData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "my", name = "Delphi报表接口", group = MenuGroupEnum.其它工具)
@Permission("guest")
@Component
@Scope("prototype")
public class DelphiReportData extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(DelphiReportData.class);

    @Override
    public IPage execute() throws Exception {
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(super.getResponse());
        //dataIn验证 和 json分离head
        DataSet dataIn = new DataInTool().getDataIn(getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }
        DataRow headIn = dataIn.head();
        //service 验证
        String service = headIn.getString("service");

        if (Utils.isEmpty(service)) {
            return jsonPage.setResultMessage(false, "service 不允许为空");
        }
        //token 验证
        String token = headIn.getString("token");

        if (Utils.isEmpty(token)) {
            return jsonPage.setResultMessage(false, "token 不允许为空");
        }
        // Must run before callLocal. callLocal receives this form, so the service sees the token
        // under sid.
        getSession().setProperty("sid", token);
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            // On failure only the message from dataOut is returned; none of the service's data is
            // sent back.
            return jsonPage.setResultMessage(false, svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        jsonPage.setDataOut(dataOut);
        log.debug("dataOut：{}", jsonPage.getData());
        return jsonPage.setResultMessage(true, "获取成功，返回dataOut");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches by function id through the base class, as the other forms here do.
        return super.callDefault(funcId);
    }
}
