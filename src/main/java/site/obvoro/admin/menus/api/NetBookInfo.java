/*
 * Returns the user list of the caller's current account set as a JSON response. execute delegates
 * to getUserList, which first requires request input, then queries the system user table for rows
 * matching the session's corp number. It maps each row to userCode, userName and an inverted
 * disenabled flag. Problems come back as a false result message rather than as an exception.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ResponseData;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.ISystemTable;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Permission("guest")
@Component
@Scope("prototype")
@Webform(module = "my", group = MenuGroupEnum.其它工具, name = "系统帐套")
public class NetBookInfo extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(NetBookInfo.class);

    @Override
    public IPage execute() {
        return this.getUserList();
    }

    /**
     * 查询当前帐套的用户列表
     *
     */
    public IPage getUserList() {

        // 创建通用回复数据格式类
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(this.getResponse());

        // 取出调用者传入的DataSet
        DataInTool reqIn = new DataInTool();
        // The input only has to be present; the query below is filtered by the session's corp
        // number, and no field of dataIn is read.
        DataSet dataIn = reqIn.getDataIn(this.getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }

        ISystemTable table = Application.getSystemTable();
        MysqlQuery dsr = new MysqlQuery(this);
        dsr.add("select * from %s", table.getUserInfo());
        // The corp number comes from the form's session context, so a caller can only list users
        // of its own account set.
        dsr.add("where CorpNo_='%s'", this.getCorpNo());
        dsr.open();
        // An empty result returns false with the corp number in the message, so a successful reply
        // never carries an empty dataOut.
        if (dsr.eof()) {
            return jsonPage.setResultMessage(false, "%s 帐套没有创建用户", this.getCorpNo());
        }

        // 创建返回的DataSet
        DataSet dataOut = new DataSet();
        while (dsr.fetch()) {
            dataOut.append();
            dataOut.setValue("userCode", dsr.getString("Code_"));
            dataOut.setValue("userName", dsr.getString("Name_"));
            // disenabled is the negation of Enabled_, so a user row with Enabled_ true is reported
            // as disenabled false.
            dataOut.setValue("disenabled", !dsr.getBoolean("Enabled_"));
        }
        jsonPage.setDataOut(dataOut);

        // 写入调试结果
        log.debug("dataOut: {}", jsonPage.getData());
        return jsonPage.setResultMessage(true, "查询成功");
    }

    /**
     * 本方法仅作调试时用
     *
     */
    public static void main(String[] args) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("bookNo", "911001");
        // Prints the JSON of a head-only DataSet carrying bookNo, the input shape a caller would
        // send.
        System.out.println(dataIn.json());
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
