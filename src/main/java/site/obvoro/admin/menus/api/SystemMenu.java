/*
 * Web form for reading and registering menus. execute is a health probe that reports true with the
 * current time. getMenuInfo returns one registered menu plus the calling user's role permissions
 * on it. appendMenu updates an existing menu, or inserts a new one, from the request's head row.
 * Both data methods read input through DataInTool and answer through ResponseData with a result
 * flag and message, returning false early when input is missing. The permission lookup chains
 * three sources: the menu entity, then the cached user entity for its role code, then the role
 * access table keyed by role and permission code.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ResponseData;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.ISystemTable;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.security.menu.MenuStatusEnum;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuOrderType;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;

@Permission("guest")
@Component
@Scope("prototype")
@Webform(module = "my", group = MenuGroupEnum.管理报表, name = "系统菜单")
public class SystemMenu extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(SystemMenu.class);

    @Override
    public IPage execute() {
        JsonPage jsonPage = new JsonPage(this);
        jsonPage.put("result", true);
        // No input is read here, so this reply only shows that the form can be reached and run.
        jsonPage.put("message", "系统运行正常 " + new Datetime().toString());
        return jsonPage;
    }

    /**
     * 查询指定菜单的信息及当前用户对其的权限
     */
    public IPage getMenuInfo() throws WorkingException, ServiceExecuteException, UserNotFindException {

        // 创建通用回复数据格式类
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(this.getResponse());

        // 取出调用者传入的DataSet
        DataInTool reqIn = new DataInTool();
        DataSet dataIn = reqIn.getDataIn(this.getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }

        // 读取菜单代码
        DataRow headIn = dataIn.head();
        String menuCode = headIn.getString("menuCode");
        log.debug("menuCode {}", menuCode);
        if (Utils.isEmpty(menuCode)) {
            return jsonPage.setResultMessage(false, "menuCode 不允许为空");
        }

        // 从请求路径取出当前帐套
        String[] uri = this.getRequest().getRequestURI().split("/");
        // Splitting a path such as "/abc/SystemMenu.getMenuInfo" on "/" gives an empty first
        // element, so index 1 is the first path segment. Beyond the check below, it is used only
        // in the log line.
        String curBookNo = uri[1];
        if (Utils.isEmpty(curBookNo)) {
            DataSet dataOut = new DataSet();
            DataRow headOut = dataOut.head();
            // Only this failure carries a dataOut, with menuExists false, in addition to the
            // message.
            headOut.setValue("menuExists", false);
            jsonPage.setDataOut(dataOut);
            return jsonPage.setResultMessage(false, "目标帐套 不允许为空");
        }
        log.info("响应者帐套 {}", curBookNo);

        // An unregistered code throws WorkingException instead of returning a false result, so the
        // caller sees an error rather than a normal reply.
        MenuInfoEntity entity = EntityQuery.findOne(this, MenuInfoEntity.class, menuCode)
                .orElseThrow(() -> new WorkingException(String.format("菜单 %s 没有注册", menuCode)));

        jsonPage.setDataOut(this.getMenuInfo(entity));
        log.debug("result: {}", jsonPage.getData());

        return jsonPage.setResultMessage(true, "查询成功");
    }

    /**
     * Builds a head-only DataSet. Menu fields are always filled; the access columns are added only
     * when the user's role has a matching access row.
     */
    private DataSet getMenuInfo(MenuInfoEntity menu) throws ServiceExecuteException, UserNotFindException {
        // 创建返回的DataSet
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        headOut.setValue("code", menu.getCode_());
        headOut.setValue("name", menu.getName_());
        headOut.setValue("remark", menu.getRemark_());
        headOut.setValue("module", menu.getFolder_());
        headOut.setValue("parent", menu.getParent_());
        // custom is true only when the stored order type equals the ordinal of 选购菜单, the same
        // mapping appendMenu uses when writing.
        headOut.setValue("custom", menu.getOrderType_() == MenuOrderType.选购菜单.ordinal());
        headOut.setValue("hide", menu.getHide_());
        headOut.setValue("group", menu.getGroup_());
        headOut.setValue("edition", menu.getEdition_());

        boolean isWin = menu.getWin_();
        headOut.setValue("native", isWin);

        boolean isWeb = menu.getWeb_();
        boolean isPhone = menu.getPhone_();
        // Example: web and phone both true gives "general"; phone alone gives "phone"; win alone
        // gives "window". When web is true but phone and win are false, no platform key is set.
        if (isWeb && isPhone) {
            headOut.setValue("platform", "general");
        } else if (isPhone) {
            headOut.setValue("platform", "phone");
        } else if (isWin) {
            headOut.setValue("platform", "window");
        }

        // 传回权限数值
        String procCode = menu.getProcCode_();
        // The menu's permission code is returned as is and is also the key for the role access
        // lookup below.
        headOut.setValue("permission", procCode);

        // 查找用户资料表
        UserInfoEntity userinfo = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String roleCode = userinfo.getRoleCode_();

        ISystemTable systemTable = Application.getSystemTable();
        MysqlQuery cdsAcc = new MysqlQuery(this);
        cdsAcc.add("select * from %s", systemTable.getRoleAccess());
        cdsAcc.add("where RoleCode_='%s' and ProcCode_='%s'", roleCode, procCode);
        // Only the first matching access row is read, so at most one set of access values is
        // returned.
        cdsAcc.setMaximum(1);
        cdsAcc.open();
        // With no access row, the reply still holds the menu details and permission code, but none
        // of the execute through output keys are present.
        if (cdsAcc.eof()) {
            return dataOut;
        }

        DataRow access = cdsAcc.current();
        // Each access flag is copied as an int under a lowercase key, matching the key names of
        // the access block that main parses.
        headOut.setValue("execute", access.getInt("Execute_"));
        headOut.setValue("append", access.getInt("Append_"));
        headOut.setValue("modify", access.getInt("Modify_"));
        headOut.setValue("delete", access.getInt("Delete_"));
        headOut.setValue("final", access.getInt("Final_"));
        headOut.setValue("cancel", access.getInt("Cancel_"));
        headOut.setValue("recycle", access.getInt("Recycle_"));
        headOut.setValue("print", access.getInt("Print_"));
        headOut.setValue("output", access.getInt("Output_"));
        return dataOut;
    }

    /**
     * 新增菜单，若菜单代码已存在则更新其资料
     */
    @Permission("users")
    public IPage appendMenu() {
        // 创建回复用文字格式
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(this.getResponse());

        // 取出调用者传入的DataSet
        DataInTool reqIn = new DataInTool();
        DataSet dataIn = reqIn.getDataIn(this.getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }

        DataRow headIn = dataIn.head();
        // The code is not checked for emptiness here, unlike menuCode in getMenuInfo.
        String menuCode = headIn.getString("code");
        log.debug("menuCode: {}", menuCode);

        // Loads the menu by code once; isPresent then decides between the update path and the
        // insert path.
        EntityOne<MenuInfoEntity> loadOne = EntityOne.open(this, MenuInfoEntity.class, menuCode);
        if (loadOne.isPresent()) {
            // The update path overwrites only name, remark, parent, order type, hide, group,
            // permission and module. Folder, platform flags, edition, status and the ids keep
            // their stored values.
            loadOne.update(item -> {
                item.setName_(headIn.getString("name"));
                item.setRemark_(headIn.getString("remark"));
                item.setParent_(headIn.getString("parent"));

                // custom true maps to the 选购菜单 ordinal and anything else to 标准菜单; getMenuInfo
                // reverses this mapping.
                boolean isCustom = headIn.getBoolean("custom");
                int orderType = MenuOrderType.标准菜单.ordinal();
                if (isCustom) {
                    orderType = MenuOrderType.选购菜单.ordinal();
                }
                item.setOrderType_(orderType);

                item.setHide_(headIn.getBoolean("hide"));
                item.setGroup_(headIn.getString("group"));
                item.setProcCode_(headIn.getString("permission"));
                item.setModule_(headIn.getString("module"));
            });

            // 创建返回的DataSet
            DataSet dataOut = new DataSet();
            DataRow headOut = dataOut.head();
            // menuExists true tells the caller its data updated an existing menu; the insert path
            // returns no dataOut.
            headOut.setValue("menuExists", true);
            jsonPage.setDataOut(dataOut);

            // 返回菜单代码已存在的文字信息
            return jsonPage.setResultMessage(true, "当前菜单代码已存在");
        }


        // The present case has already returned, so this callback runs only for a code with no
        // stored menu and fills every column of the new row.
        loadOne.orElseInsert(item -> {
            item.setCode_(menuCode);
            item.setName_(headIn.getString("name"));
            item.setRemark_(headIn.getString("remark"));
            item.setFolder_(false);
            item.setParent_(headIn.getString("parent"));

            boolean isCustom = headIn.getBoolean("custom");
            int orderType = MenuOrderType.标准菜单.ordinal();
            if (isCustom) {
                orderType = MenuOrderType.选购菜单.ordinal();
            }
            item.setOrderType_(orderType);

            item.setElement_(false);
            item.setHide_(headIn.getBoolean("hide"));
            item.setGroup_(headIn.getString("group"));
            item.setSecurity_(true);
            // New menus start with status 开发中, security on, edition "erp" and fresh GUIDs for ID_
            // and UpdateKey_.
            item.setStatus_(MenuStatusEnum.开发中);
            item.setProcCode_(headIn.getString("permission"));
            item.setModule_(headIn.getString("module"));
            item.setEdition_("erp");
            item.setAppDate_(new Datetime());
            item.setUpdateKey_(Utils.newGuid());
            item.setID_(Utils.newGuid());

            // Maps the platform text back to the three flags, the inverse of getMenuInfo. Any
            // other value, including null, sets none of the flags.
            String platform = headIn.getString("platform");
            if ("general".equals(platform)) {
                // 通用，即同时适合于web和手机
                item.setWin_(false);
                item.setWeb_(true);
                item.setPhone_(true);
            } else if ("phone".equals(platform)) {
                item.setWin_(false);
                item.setWeb_(false);
                item.setPhone_(true);
            } else if ("window".equals(platform)) {
                item.setWin_(true);
                item.setWeb_(false);
                item.setPhone_(false);
            }
        });

        return jsonPage.setResultMessage(true, "保存成功");
    }

    public static void main(String[] args) {
        // Sample payload with a nested permission object holding an id and an access block of 0 or
        // 1 values, parsed with Gson to print a few of its fields.
        String json = "{\"code\":\"TFrmPartInfo\",\"name\":\"商品资料维护\","
                + "\"remark\":\"\",\"module\":\"false\",\"parent\":\"TBase\","
                + "\"native\":false,\"custom\":false,\"platform\":\"window\","
                + "\"permission\":{"
                + "\"id\":\"base.product.manage\","
                + "\"access\":{"
                + "\"execute\":1,"
                + "\"append\":1,"
                + "\"modify\":0,"
                + "\"delete\":0,"
                + "\"final\":1,"
                + "\"cancel\":1,"
                + "\"recycle\":0,"
                + "\"print\":1,"
                + "\"output\":0}}}";
        var gson = new Gson();
        var menu = gson.fromJson(json, MenuInfo.class);
        System.out.println(menu.getCode());
        System.out.println(menu.getPermission().getId());
        System.out.println(menu.getPermission().getAccess().getCancel());
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // All function-code dispatch is left to the parent's callDefault.
        return super.callDefault(funcCode);
    }
}
