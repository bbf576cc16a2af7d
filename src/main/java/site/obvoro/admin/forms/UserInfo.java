/*
 * Builds a user profile page for one user code. It reads the code through a per-user memory
 * buffer, fetches the user's record from a remote admin service and this month's sales totals from
 * a local trade service, then renders three cards: basic data, sales statistics and recent
 * activity. If either service call fails, rendering stops and the page carries only that service's
 * message. A pending message stored under "msg" in the same buffer is shown once and then cleared.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "用户基本资料", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-19")
public class UserInfo extends CustomForm {

    @Override
    public IPage execute() throws DataValidateException {
        // 创建jsp对象
        UICustomPage jspPage = new UICustomPage(this);
        // 创建并设置表头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用户基本资料");

        // 工具栏帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("可点击每个模块的相关链接查看/操作具体内容");

        // 加载通用css文件
        jspPage.addCssFile("css/sheetCard.css");

        // The buffer is keyed by the session user's code and "UserInfo", so values such as code
        // and msg persist across requests to this form; try-with-resources closes it on every path
        // out, including the early returns below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "UserInfo")) {
            // 获取用户代码值
            String userCode = jspPage.getValue(buff, "code");
            // An empty code ends the request with a message before any service is called.
            if (Utils.isEmpty(userCode)) {
                return jspPage.setMessage("用户代码不允许为空!");
            }

            // 根据用户代码查询用户基本信息
            ServiceSign userSvr = AdminServices.TAppUserInfo.getUserInfo.callRemote(new CenterToken(this),
                    DataRow.of("Code_", userCode));
            // On failure the message from the service output is shown and no cards are rendered.
            if (userSvr.isFail()) {
                jspPage.setMessage(userSvr.dataOut().message());
                return jspPage;
            }
            DataSet userData = userSvr.dataOut();

            // 创建sheetCard，显示用户基本信息
            UISheetCard cardBasic = new UISheetCard(jspPage.getDocument().getContent());
            cardBasic.setCaption("基本资料");
            // 排除系统用户
            if (!UserList.isSystemUser(userCode)) {
                cardBasic.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode));
            }

            new UIText(cardBasic).setText(String.format("用户名称：%s", userData.getString("Name_")));
            new UIText(cardBasic).setText(String.format("用户帐号：%s", userData.getString("Code_")));
            new UIText(cardBasic).setText(String.format("登录手机：%s", userData.getString("LoginMobile_")));
            new UIText(cardBasic).setText(String.format("密保手机：%s", userData.getString("SecretMobile_")));
            new UIText(cardBasic).setText(String.format("QQ号码：%s", userData.getString("QQ_")));

            // Both bounds come from the current date, so the range always spans the first to the
            // last day of the current month.
            String TBDate_From = new Datetime().toMonthBof().toString();
            String TBDate_To = new Datetime().toMonthEof().toString();

            // 查询本月销售数据
            DataRow headIn = new DataRow();
            headIn.setValue("Code_", userCode);
            headIn.setValue("TBDate_From", TBDate_From);
            headIn.setValue("TBDate_To", TBDate_To);
            // The sales query runs in-process with this form as the handle, unlike the remote user
            // lookup, and is filtered by user code and the month range above.
            ServiceSign salesSvr = TradeServices.TAppTranB1H.getSalesInfo.callLocal(this, headIn);
            if (salesSvr.isFail()) {
                jspPage.setMessage(salesSvr.dataOut().message());
                return jspPage;
            }
            DataSet salesData = salesSvr.dataOut();

            // 创建sheetCard，显示用户的业绩统计数据
            UISheetCard cardSales = new UISheetCard(jspPage.getDocument().getContent());
            cardSales.setCaption("业绩统计");

            // Each line pairs a count field with an amount field that share a prefix; both are
            // read with getDouble, so a count of 3 prints as "3.0".
            new UIText(cardSales).setText(String.format("本月销售笔数：%s， 金额：%s；", salesData.getDouble("TBCNum_"), salesData.getDouble("TBCOriAmount_")));
            new UIText(cardSales).setText(String.format("本月销售退货笔数：%s， 金额：%s；", salesData.getDouble("TAGNum_"), salesData.getDouble("TAGOriAmount_")));
            new UIText(cardSales).setText(String.format("本月零售笔数：%s， 金额：%s；", salesData.getDouble("TBENum_"), salesData.getDouble("TBEOriAmount_")));
            new UIText(cardSales).setText(String.format("本月零售退货笔数：%s， 金额：%s；", salesData.getDouble("TAINum_"), salesData.getDouble("TAIOriAmount_")));

            // 创建sheetCard，显示用户的最近活动数据
            UISheetCard cardActivity = new UISheetCard(jspPage.getDocument().getContent());
            cardActivity.setCaption("最近活动");

            // The activity card reuses userData from the first call, so it needs no further query.
            new UIText(cardActivity).setText(String.format("本月登入次数：%s", userData.getInt("loginTotal_")));
            new UIText(cardActivity).setText(String.format("最近登入时间：%s", userData.getString("LoginTime_")));

            // 提示消息
            String msg = buff.getString("msg");
            // A message left in the buffer is shown on this render and then reset to "", so a
            // reload does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * No form-specific functions exist; every funcId goes to the default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
