/*
 * Shows the devices the signed-in user has logged in from, and lets the user disable or restore
 * any device other than the one in use. execute loads every verification record for the user from
 * a remote admin service and keeps one row per machine code with the latest LastTime_. It then
 * sorts the rows newest first and builds a grid whose action links point at modifyUsed. modifyUsed
 * sends the new Used_ value to the remote service, stores a result message in a per-user memory
 * buffer and redirects back. execute then shows that message once and clears it.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "我的登录设备", group = MenuGroupEnum.基本设置)
@Permission
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmUserDevice extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        // The back link is added only when both originUrl and originName are present; passing just
        // one of them gives no left menu entry.
        String originUrl = getRequest().getParameter("originUrl");
        String originName = getRequest().getParameter("originName");
        if (Utils.isNotEmpty(originUrl) && Utils.isNotEmpty(originName)) {
            header.addLeftMenu(originUrl, originName);
        }

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、标记停用的设备禁止登录系统");
        section.addLine("2、恢复使用的设备需要再次认证");

        // modifyUsed opens a buffer with the same type, user code and key, which is how its result
        // message survives the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserDevice")) {

            String userCode = getUserCode();

            // A user code missing from the user cache aborts the page with UserNotFindException
            // rather than rendering an empty list.
            UserInfoEntity userinfo = UserList.build()
                    .get(userCode)
                    .orElseThrow(() -> new UserNotFindException(userCode));
            section.addLine("用户代码：%s", userCode);
            section.addLine("用户名称：%s", userinfo.getName_());

            ServiceSign svr = AdminServices.SvrDeviceVerify.loadAllVerify
                    .callRemote(new CenterToken(this),
                            DataRow.of("UserId_", userinfo.getID_()));
            // On failure the service text becomes the page message and the page returns without
            // the grid and without showing any buffered message.
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();
            DataSet dataSet = new DataSet();
            // locate moves dataSet's cursor onto the matching row, so copyValues overwrites that
            // row in place. For example, rows for one machine with LastTime_ 10:00 and then 09:00
            // keep the 10:00 row. Equal times keep the first row seen, since after is strict.
            while (dataOut.fetch()) {
                // 同一设备只保留最近一次使用的记录
                if (dataSet.locate("MachineCode_", dataOut.getString("MachineCode_"))) {
                    Datetime curTime = dataSet.getDatetime("LastTime_");
                    Datetime lastTime = dataOut.getDatetime("LastTime_");
                    if (lastTime.after(curTime)) {
                        dataSet.current().copyValues(dataOut.current());
                    }
                } else
                    dataSet.append().current().copyValues(dataOut.current());
            }
            // 按最近使用顺序排序
            dataSet.setSort("LastTime_ desc");

            String mobile = userinfo.getMobile_();

            // 列表展示
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField col2 = null;
            // col2 stays null when the user has a mobile number, and the phone layout checks the
            // same condition before using it.
            if (Utils.isEmpty(mobile)) {
                col2 = new StringField(grid, "验证码 ", "VerifyCode_", 3);
                col2.setAlign("center");
            }
            RadioField col1 = new RadioField(grid, "状态 ", "Used_", 3);
            col1.setAlign("center");
            col1.add("待使用", "使用中", "已停用");

            // Comparing the client id with MachineCode_ marks the device in use and keeps it from
            // getting a toggle link.
            String deviceId = getClient().getId();

            StringField col5 = new StringField(grid, "名称 ", "MachineName_", 6);
            col5.setShortName("").createText((ds, html) -> {
                if (ds.getString("MachineCode_").equals(deviceId))
                    html.println("%s<span style='color:#55d576'>（当前登录）</span>", ds.getString("MachineName_"));
                else
                    html.println(ds.getString("MachineName_"));
            });
            new StringField(grid, "设备码", "MachineCode_", 12);
            DateTimeField col6 = new DateTimeField(grid, "首次使用", "FirstTime_");
            DateTimeField col7 = new DateTimeField(grid, "上次使用", "LastTime_");

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setAlign("center");
            // A disabled device gets the ordinal of UsedEnum.未使用 and the label 恢复. Any other state
            // gets the ordinal of 已停用 and the label 停用. The current device only gets a label and
            // no site.
            opera.createUrl((ds, url) -> {
                if (!ds.getString("MachineCode_").equals(deviceId)) {
                    UsedEnum used = ds.getEnum("Used_", UsedEnum.class);
                    url.setSite("FrmUserDevice.modifyUsed");
                    url.putParam("userId", ds.getString("UserID_"));
                    url.putParam("machineCode", ds.getString("MachineCode_"));

                    if (used == UsedEnum.已停用) {
                        url.putParam("used", String.valueOf(UsedEnum.未使用.ordinal()));
                        opera.setValue("恢复");
                    } else {
                        url.putParam("used", String.valueOf(UsedEnum.已停用.ordinal()));
                        opera.setValue("停用");
                    }
                } else {
                    opera.setValue("当前设备");
                }
            });

            // The line layout is built only for phone clients: it, name and action share the first
            // line, then status, the optional code and both timestamps each go on their own table
            // line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col5, opera);
                grid.addLine().addItem(col1).setTable(true);
                if (Utils.isEmpty(mobile))
                    grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // The message from modifyUsed is shown once and then cleared, so a refresh does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * The user id comes from the signed-in user's cache entry, not from the userId request
     * parameter. If the user is not cached, an empty string is sent.
     */
    public IPage modifyUsed() {
        String userId = UserList.build()
                .get(getUserCode())
                .map(item -> String.valueOf(item.getID_()))
                .orElse("");
        String machineCode = getRequest().getParameter("machineCode");
        String used = getRequest().getParameter("used");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserDevice")) {
            ServiceSign svr = AdminServices.SvrDeviceVerify.ModifyVerifyCodeUsed
                    .callRemote(new CenterToken(this),
                            DataRow.of("UserId_", userId, "MachineCode_", machineCode, "Used_", used));
            // A failure stores the service message and a success stores a fixed confirmation;
            // either way the redirect lets execute display it.
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "操作成功");
            }
        }
        return new RedirectPage(this,"FrmUserDevice");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
