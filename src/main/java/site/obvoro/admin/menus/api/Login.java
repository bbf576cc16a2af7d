/*
 * Deprecated guest-level form with several entry points. execute reports that the system is
 * running, along with the current time. getToken always answers that this version is retired.
 * getToken_old forwards the posted head to the remote user-login service under a central token and
 * relays its data and message. saveComputerConfig appends one row of client machine details to
 * s_user_computer_info. main prints a sample head and exercises logging.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ResponseData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;

@Deprecated
@Webform(module = "my", name = "登录接口", group = MenuGroupEnum.其它工具)
@Permission("guest")
@Component
@Scope("prototype")
public class Login extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(Login.class);

    @Override
    public IPage execute() {
        var jsonPage = new JsonPage(this);

        jsonPage.put("result", true);
        jsonPage.put("message", "系统运行正常 " + new Datetime().toString());
        return jsonPage;
    }

    public IPage getToken() {
        var response = new ResponseData();
        response.setResponse(getResponse());
        // Always returns a false result; the request body is never read.
        return response.setResultMessage(false, "当前版本已停用，请联系客服升级");
    }

    public IPage getToken_old() {
        var response = new ResponseData();
        response.setResponse(getResponse());
        //dataIn验证 和 json分离head
        DataSet dataIn = new DataInTool().getDataIn(getRequest());
        if (dataIn == null) {
            return response.setResultMessage(false, "dataIn 不允许为空");
        }
        DataRow headIn = dataIn.head();

        // Only the head row is sent, so any body rows in dataIn are not forwarded.
        ServiceSign svr = AdminServices.SvrUserLogin.getToken.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            // On failure the service's dataOut is still passed back, and the message comes from
            // svr.message() rather than from dataOut.
            response.setDataOut(svr.dataOut());
            return response.setResultMessage(false, svr.message());
        }
        response.setDataOut(svr.dataOut());
        return response.setResultMessage(true, svr.message());
    }

    /**
     * 用户打开系统默认保存此用户的电脑信息
     */
    public IPage saveComputerConfig() {
        var jsonPage = new ResponseData();
        jsonPage.setResponse(getResponse());
        //dataIn验证 和 json分离head
        DataSet dataIn = new DataInTool().getDataIn(getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }
        DataRow headIn = dataIn.head();

        //CorpNo 验证
        String corpNo = headIn.getString("CorpNo_");
        if (Utils.isEmpty(corpNo)) {
            return jsonPage.setResultMessage(false, "公司别不允许为空");
        }
        //UserCode 验证
        String userCode = headIn.getString("UserCode_");

        if (Utils.isEmpty(userCode)) {
            return jsonPage.setResultMessage(false, "用户帐号不允许为空");
        }
        var tableName = "s_user_computer_info";
        var ds = new MysqlQuery(this);
        // Limits the read to zero rows, so the select only supplies the column layout for the
        // append that follows.
        ds.setMaximum(0);
        ds.add("select * from %s", tableName);
        ds.open();

        ds.append();
        ds.setValue("CorpNo_", corpNo);
        ds.setValue("UserCode_", userCode);
        // The listed fields are taken from the head under the same names; Scale_ is set separately
        // as a double.
        ds.copyRecord(headIn, "CPU_", "RAM_", "OS_", "Resolution_", "ProcessTime_", "Type_");
        ds.setValue("Scale_", headIn.getDouble("Scale_"));
        // Stamped with the server's current time rather than any value sent by the client.
        ds.setValue("AppDate_", new Datetime());
        // Every call appends a new row. Nothing checks for an existing row with the same CorpNo_
        // and UserCode_, so repeated calls add repeated rows.
        ds.post();

        return jsonPage.setResultMessage(true, "保存成功！");
    }


    public static void main(String[] args) {
        // Builds a sample head and prints its JSON form.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("device", "windows");
        dataIn.head().setValue("clientId", "743873484537");
        dataIn.head().setValue("userCode", "91100124");
        dataIn.head().setValue("password", "123456");
        dataIn.head().setValue("languageId", "cn");
        System.out.println(dataIn.json());

        // 手机号脱敏显示
        log.info("{}", Utils.confused("13800000000", 3, 4));
        // The exception is thrown only to show its message being caught and logged.
        try {
            throw new WorkingException("强行报错");
        } catch (Exception e) {
            log.error("抓到运行异常 {}", e.getMessage());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
