/*
 * Serves the enterprise role administration pages. execute lists the roles of the current
 * industry, and each other public method is a separate action reached through URLs of the form
 * "FrmUserRoles.<method>" that earlier pages build. Role data is read from caches such as
 * RolesList and MenuList or from remote admin services called with a CenterToken built from this
 * form, and changes to roles, menus and permissions go through those services. Per-user
 * MemoryBuffer objects, named after an action, carry page parameters such as roleCode between
 * requests, plus a one-shot "msg" that an action stores before returning a RedirectPage and the
 * target action shows and then clears. The main flows are list → setMenu, setOftenMenu or
 * setRoleProc → modifyRoleProc or menusProcDetails; listUsers → selectRole → resetRole; copyRole
 * and appendRole → modifyRole or modifyRoleView; and selectContrastRole → roleMenuContrast.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.admin.menus.entity.MenuOrderType;
import site.obvoro.admin.menus.entity.UserMenusRefusalEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.CorpMenuTool;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.IndustryList;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.cache.ProcList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.SysProcEntity;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The class is a Spring component in prototype scope, so each lookup of the bean yields a new
 * instance. The Permission annotation names the "base.account.manage" code, the same code
 * setUserMenu checks with the "update" right before offering its reset button.
 */
@Webform(module = "it", name = "企业角色管理", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-04-12")
public class FrmUserRoles extends CustomForm {

    /**
     * Builds the role list for the current industry and also handles the "resetIt" reorder link,
     * which reaches this same action with opera=resetIt and ends in a redirect instead of a page.
     * Search criteria are read from the request into a VuiForm backed by the "FrmUserRoles"
     * buffer. The phone and desktop branches render the same service result, either as stacked
     * chunk blocks or as a checkbox grid wrapped in the merge form.
     */
    public IPage execute() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/TFrmUserRoles.js");
        page.addScriptCode(html -> html.print("blockCheck();"));
        
        UIToolbar toolbar = page.getToolBar();
        toolbar.getSheetHelp()
                .addLine("维护每个企业角色的可用菜单、常用菜单、角色名称等信息");

        final UISheetUrl section2 = new UISheetUrl(toolbar);
        // The reorder link targets this same action. The opera=resetIt parameter is checked near
        // the end of the method, after the list has been fetched, because the renumbering walks
        // that fetched list.
        section2.addUrl().setName("重排当前次序").setSite("FrmUserRoles").putParam("opera", "resetIt");
        section2.addUrl().setName("帐号权限管理").setSite("TFrmSCMAccount");

        // 增加按钮文本栏
        UIFooter footer = page.getFooter();
        // The industry code travels with the add button so that appendRole opens with the industry
        // of the list it was started from.
        footer.addButton("增加", new UrlRecord()//
                .setSite("FrmUserRoles.appendRole")//
                .putParam("industryCode", this.getIndustry())//
                .getUrl());

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles");

        // The try/finally closes the buffer on every exit path: the early return after a failed
        // search, the reorder redirect, and the normal page return.
        try {
        	final var search = new VuiForm(page.getContent());
        	search.buffer(buff);
        	// The search form posts to this class's default action, which is the simple class name
        	// "FrmUserRoles", so a search simply reloads this list with new criteria.
        	search.action(this.getClass().getSimpleName());
        	final var searchCurrent = new DataRow();
        	search.dataRow(searchCurrent);
        	search.strict(false);
        	final var style = search.<SsrFormStyleDefault>defaultStyle();
        	search.addBlock(style.getSearchTextButton()
        			.field("SearchText_")
        			.autofocus(true));
        	// The status and name filters start hidden on phones and use the plain template id. On
        	// other clients they are shown as selectable and use the "_pc" template, so on a
        	// desktop the template id becomes "FrmUserRoles_execute_search_pc".
        	int searchDisplay = ViewDisplay.默认隐藏.ordinal();
        	search.templateId(this.getClass().getSimpleName() + "_execute_search");
        	if(!isPhone()) {
            	searchDisplay = ViewDisplay.选择显示.ordinal();
            	search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
        	}
        	// The status options are keyed by the ordinal of UsedEnum written as a string, so the
        	// value posted for Used_ is the enum's ordinal, not its name.
        	search.addBlock(style.getString("使用状态", "Used_")
        			.toMap(String.valueOf(UsedEnum.使用中.ordinal()), UsedEnum.使用中.name())
        			.toMap(String.valueOf(UsedEnum.已停用.ordinal()), UsedEnum.已停用.name()))
        		.display(searchDisplay);
        	search.addBlock(style.getString("角色名称", "Name_"))
        		.display(searchDisplay);
        	// The configuration is loaded before readAll, so values read from the request are
        	// applied on top of the configured form.
        	search.loadConfig(this);
        	search.readAll(this.getRequest(), "submit", "search");
        	// IndustryCode_ and RoleType_ are set after readAll, so request input cannot widen the
        	// search to another industry or role type. roleType is fixed to the enterprise-role
        	// value, and the lambdas below compare against it when they choose links and labels;
        	// with this value the enterprise branch is taken each time.
        	search.dataRow().setValue("IndustryCode_", getIndustry());
        	final var roleType = UserRolesInfoEntity.RoleTypeEnum.企业角色;
        	search.dataRow().setValue("RoleType_", roleType.ordinal());

            // Each row returned by searchAll is one role, and the columns below read its counts:
            // menuOftenNum, roleRoleProcNum, menuUsableNum and userNum.
            ServiceSign svr = AdminServices.SvrUserRolesCorp.searchAll.callRemote(new CenterToken(this),
                    search.dataRow());
            // isFail hands the service message to page::setMessage, and the page is then returned
            // with that message and without any role list.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // The grid is placed inside this form so that the checked "code" boxes post to
            // copyRole. The merge button submits the form with 'copy' as its second argument, and
            // the hidden industryCode goes along with it.
            UIForm roleForm = new UIForm(page.getContent());
            roleForm.setId("form2");
            roleForm.setAction("FrmUserRoles.copyRole");
            roleForm.addHidden("industryCode", getIndustry());
            footer.addButton("合并成新角色", String.format("javascript:submitForm('%s','copy')", roleForm.getId()));
            // The phone layout uses VuiChunk blocks fed straight from dataOut; the desktop layout
            // below builds a DataGrid inside roleForm instead.
            if(getClient().isPhone()) {
            	final var chunk = new VuiChunk(page.getContent());
            	chunk.dataSet(dataOut);
            	chunk.strict(false);
            	final var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
            	final var chunkCommonStyle = new SsrChunkStyleCommon();
            	final var block1 = new  VuiBlock310101(chunk);
            	block1.slot0(chunkStyle.getIt());
            	block1.slot1(chunkStyle.getRowString2("角色名称", "Name_"));
            	// These suppliers read dataOut's current record when they run, so they yield each
            	// role's own code only while the chunk renders dataOut row by row.
            	block1.slot2(chunkStyle.getOpera(() -> {
            		return UrlRecord.builder("FrmUserRoles.modifyRoleView")
            		.put("roleCode", dataOut.getString("Code_"))
            		.build()
            		.getUrl();
            	}).text(roleType == UserRolesInfoEntity.RoleTypeEnum.用户角色 ? "" : "内容"));
            	final var block2 = new VuiBlock2101(chunk);
            	block2.slot0(chunkStyle.getRowString2("参考角色", "StandardRole_"));
            	block2.slot1(chunkCommonStyle.getCustomRowString("常用菜单", "menuOftenNum", () -> {
                    UIUrl url = new UIUrl(null);
                    // Math.max clamps negative counts to zero, so a row whose menuOftenNum is -1
                    // shows 0 and still links to setOftenMenu for that role.
                    url.setText(String.valueOf(Math.max(dataOut.getInt("menuOftenNum"), 0)));
                    url.setSite("FrmUserRoles.setOftenMenu").putParam("roleCode", dataOut.getString("Code_"));
                    return url.toString();
                }));
            	final var block3 = new VuiBlock2101(chunk);
            	block3.slot0(chunkCommonStyle.getCustomRowString("排序", "It_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("#");
                    url.setText(dataOut.getString("It_"));
                    // The onclick passes the role code and the target action;
                    // FrmUserRoles.modifyIt reads them back as the "code" and "it" parameters and
                    // answers with JSON.
                    url.setOnclick(String.format("modifyIt(this, \"%s\", \"FrmUserRoles.modifyIt\")", dataOut.getString("Code_")));
            		return url.toString();
            	}));
            	block3.slot1(chunkCommonStyle.getCustomRowString("角色权限", "roleRoleProcNum", () -> {
            		final UIUrl url = new UIUrl(null);
            		url.setText(String.valueOf(Math.max(dataOut.getInt("roleRoleProcNum"), 0)));
            		url.setSite("FrmUserRoles.setRoleProc").putParam("roleCode", dataOut.getString("Code_"));
            		return url.toString();
            	}));
            	final var block4 = new VuiBlock2101(chunk);
            	block4.slot0(chunkCommonStyle.getCustomRowString("授权菜单", "menuUsableNum", () -> {
            		final UIUrl url = new UIUrl(null);
            		// Unlike the other counts, menuUsableNum is printed without clamping, so a
            		// negative value from the service would be shown as it is.
            		url.setText(String.valueOf(dataOut.getInt("menuUsableNum")));
            		// User-role rows link to the per-user editor with a return address back to
            		// this list, while other roles link to setMenu with their roleCode.
            		if(roleType == UserRolesInfoEntity.RoleTypeEnum.用户角色) {
            			url.setSite("FrmUserRoles.setUserMenu")
                        .putParam("userCode", dataOut.getString("Code_"))
                        .putParam("originUrl", "FrmUserRoles")
                        .putParam("originName", "企业角色管理");
            		}else {
            			url.setSite("FrmUserRoles.setMenu")
                        .putParam("roleCode", dataOut.getString("Code_"));
            		}
            		return url.toString();
            	}));
            	// The user-count cell is added only for enterprise roles. Its link gets a site
            	// only when userNum is above zero, so a role with 0 users renders a UrlRecord with
            	// no site set.
            	if(roleType == UserRolesInfoEntity.RoleTypeEnum.企业角色) {
                	block4.slot1(chunkStyle.getRowNumber("用户数量", "userNum")
                			.url(() -> {
                				final UrlRecord url = new UrlRecord();
                				if (dataOut.getInt("userNum") > 0) {
                                    url.setSite("FrmUserRoles.listUsers")
                                            .putParam("industryCode", dataOut.getString("IndustryCode_"))
                                            .putParam("roleCode", dataOut.getString("Code_"))
                                            .putParam("roleName", dataOut.getString("Name_"));
                                }
                				return url.getUrl();
                			}));
            	}
            } else {
                DataGrid grid = page.createGrid(roleForm, dataOut);
                // No checkbox is printed for rows flagged System_, so built-in roles cannot be
                // picked for merging. The checked values reach copyRole as repeated "code"
                // parameters.
                new OperaField(grid, "选择", 4).setReadonly(false).createText((record, html) -> {
                    if (!record.getBoolean("System_")) {
                        html.print("<input type='checkbox' name='code' value='%s' />", record.getString("Code_"));
                    }
                });

                // 行号列
                new ItField(grid);

                // 排序
                new StringField(grid, "排序", "It_", 3).createText((record, html) -> {
                    // The sort value is shown as a link whose onclick calls modifyIt with the role
                    // code. The inline edit then posts to FrmUserRoles.modifyIt without reloading
                    // the list.
                    String itValue = record.getString("It_");
                    html.print(
                            "<a onclick='modifyIt(this,\"%s\",\"FrmUserRoles.modifyIt\")' href='#'>%s</a>",
                            record.getString("Code_"), itValue);
                }).setAlign("center");

                new StringField(grid, "参考角色", "StandardRole_", 6)
                        .createText((record, html) -> {
                            // Enterprise roles show and link their AdminRole_, and other role
                            // types show and link StandardRole_. Both link to setMenuView, the
                            // read-only menu list of that reference role.
                            if (roleType == UserRolesInfoEntity.RoleTypeEnum.企业角色) {
                                html.println(RolesList.getName(record.getString("AdminRole_")));
                            } else {
                                html.println(RolesList.getName(record.getString("StandardRole_")));
                            }
                        }).createUrl((record, url) -> {
                            if (roleType == UserRolesInfoEntity.RoleTypeEnum.企业角色) {
                                url.setSite("FrmUserRoles.setMenuView").putParam("roleCode",
                                        record.getString("AdminRole_"));
                            } else {
                                url.setSite("FrmUserRoles.setMenuView").putParam("roleCode",
                                        record.getString("StandardRole_"));
                            }
                        });
                new StringField(grid, "角色名称", "Name_", 6);

                //  角色菜单
                new OperaField(grid, "opera0", 5).setName("授权菜单").createText((record, html) -> {
                    int menuUsableNum = record.getInt("menuUsableNum");
                    html.println(String.valueOf(menuUsableNum));
                }).createUrl((ds, url) -> {
                    if(roleType == UserRolesInfoEntity.RoleTypeEnum.用户角色) {
                        url.setSite("FrmUserRoles.setUserMenu")
                                .putParam("userCode", ds.getString("Code_"))
                                .putParam("originUrl", "FrmUserRoles")
                                .putParam("originName", "企业角色管理");
                    }else {
                        url.setSite("FrmUserRoles.setMenu").putParam("roleCode", ds.getString("Code_"));
                    }
                });

                // 常用菜单
                new OperaField(grid, "opera5", 5).setName("常用菜单").createText((record, html) -> {
                    // The often-menu count is clamped to zero the same way as in the phone layout,
                    // for example -1 becomes 0.
                    int menuOftenNum = record.getInt("menuOftenNum");
                    String value = String.valueOf(Math.max(menuOftenNum, 0));
                    html.println(value);
                }).createUrl((ds, url) -> url.setSite("FrmUserRoles.setOftenMenu")
                                .putParam("roleCode", ds.getString("Code_")));

                //  角色权限
                new OperaField(grid).setField("opera2").setName("角色权限")
                        .createText((record, html) -> {
                            int roleRoleProcNum = record.getInt("roleRoleProcNum");
                            String value = String.valueOf(Math.max(roleRoleProcNum, 0));
                            html.println(value);
                        })
                        .createUrl((ds, url) -> url.setSite("FrmUserRoles.setRoleProc").putParam("roleCode", ds.getString("Code_"))).setWidth(5);
                // The user-count column is created only for enterprise roles, and it links to
                // listUsers only when userNum is positive. listUsers needs industryCode, roleCode
                // and roleName to fill its header lines.
                if(roleType == UserRolesInfoEntity.RoleTypeEnum.企业角色) {
                	// 用户数量
                	new DoubleField(grid, "用户数量", "userNum", 4)
                	.createUrl((record, url) -> {
                		if (record.getInt("userNum") > 0) {
                			url.setSite("FrmUserRoles.listUsers")//
                			.putParam("industryCode", record.getString("IndustryCode_"))//
                			.putParam("roleCode", record.getString("Code_"))//
                			.putParam("roleName", record.getString("Name_"));
                		}
                	}).setAlign("center");
                }
                // The content link to modifyRoleView is left empty for user roles; other roles get
                // a "内容" link carrying their roleCode.
                new OperaField(grid).setField("opera3").createText((ds, html) -> {
                    if(roleType == UserRolesInfoEntity.RoleTypeEnum.用户角色) {
                        html.print("");
                    }
                    else {
                        String url = UrlRecord.builder("FrmUserRoles.modifyRoleView").put("roleCode", ds.getString("Code_")).build().getUrl();
                        html.print("<a href='%s'>内容</a>", url);
                    }
                }).setWidth(3).setShortName("");
            }

            // The reorder renumbers the roles in the order searchAll returned them, starting at 10
            // and stepping by 10. For example, three roles get It_ 10, 20 and 30, which leaves
            // room for values such as 15 between them.
            String opera = getRequest().getParameter("opera");
            if ("resetIt".equals(opera)) {
                int _it = 10;
                while (dataOut.fetch()) {
                    String roleCode = dataOut.getString("Code_");
                    // getDataOutElseThrow raises on a failed call and ends the loop there, so
                    // roles before the failing one keep their new numbers and the rest keep their
                    // old ones.
                    AdminServices.SvrUserRoleManage.modifyIt.callRemote(new CenterToken(this),
                            DataRow.of("Code_", roleCode, "It_", _it)).getDataOutElseThrow();
                    _it += 10;
                }
                // The success message is stored in the "FrmUserRoles" buffer and shown after the
                // redirect by the else branch below. The redirect keeps a refresh of the browser
                // from repeating the renumbering.
                buff.setValue("msg", "重排成功");
                return new RedirectPage(this).setUrl("FrmUserRoles");
            } else {
                // The message is cleared as soon as it is read, so it appears on exactly one page
                // load after the action that wrote it.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", "");
                    page.setMessage(msg);
                }
            }
        } finally {
            buff.close();
        }

        return page;
    }

    /**
     * Lists the users of one role, reached from the user-count link of the role list. Each user
     * gets a checkbox, and the selection posts to selectRole to choose a replacement role.
     * selectRole and resetRole redirect back here with messages stored in this same
     * "FrmUserRoles.listUsers" buffer.
     */
    public IPage listUsers() throws ServiceExecuteException {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);

        page.addScriptCode(html -> html.print("blockCheck();"));

        UIHeader header = page.getHeader();
        header.setPageTitle("用户列表");
        header.addLeftMenu("FrmUserRoles", "企业角色管理");

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.listUsers");

        try {
            // The buffer is passed to getValue so that the role can be taken from the buffer when
            // the request lacks it. This is the case on the redirects from selectRole and from
            // resetRole's failure paths, which send no role parameters.
            String roleCode = page.getValue(buff, "roleCode");
            String roleName = page.getValue(buff, "roleName");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("行业代码： %s", getIndustry());
            // The role code and name come from request or buffer input, so they are escaped before
            // being written into the help lines as HTML.
            section1.addLine("角色代码： %s", escapeHtml(roleCode));
            section1.addLine("角色名称： %s", escapeHtml(roleName));

            // 查询表单UIHeader
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, "查询条件", "SearchText_");
            // MaxRecord_ defaults to 500 and RoleCode_ to the current role before readAll, so a
            // submitted value replaces them. CorpNo_ is set after readAll, which keeps the search
            // tied to the current corporation whatever the request holds.
            new StringField(search, "载入笔数", "MaxRecord_").setRequired(true);
            search.current().setValue("RoleCode_", roleCode);
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            search.current().setValue("CorpNo_", getCorpNo());
            // 从服务层获取符合条件的数据
            ServiceSign svr = AdminServices.TAppUserInfo.searchIgnoreCorp.callRemote(new CenterToken(this),
                    search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格
            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            form.setAction("FrmUserRoles.selectRole");
            // The hidden fields carry the origin role into selectRole, which uses them to build
            // its back link and to preselect the user's current role.
            form.addHidden("industryCode", getIndustry());
            form.addHidden("originRoleCode", roleCode);
            form.addHidden("originRoleName", roleName);

            // 增加按钮
            UIFooter footer = page.getFooter();
            footer.addButton("重置", String.format("javascript:submitForm('%s')", form.getId()));

            DataGrid grid = page.createGrid(form, dataOut);
            AbstractField checkField = new OperaField(grid, "选择", 2).setReadonly(false)
                    .createText((record, html) -> {
                        // Each checkbox value joins the user code and name with a backtick, for
                        // example "U01`Sales". selectRole splits the value on the backtick to show
                        // the name and to pass only the code on.
                        html.print("<input type='checkbox' name='CodeName_' value='%s' />",
                                String.join("`", record.getString("Code_"), record.getString("Name_")));
                    });

            // 行号列
            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "用户帐号", "Code_", 6).setAlign("center");
            StringField col2 = new StringField(grid, "用户名称", "Name_", 7);
            col2.setShortName("");
            col2.createText((record, html) -> {
                boolean superUser = record.getBoolean("SuperUser_");
                html.print(record.getString("Name_"));
                if (superUser) {
                    html.print(
                            "<img src='%s' width=\"23\" height=\"23\" title=\"系统管理员\" style=\"vertical-align:middle\">",
                            ImageConfig.ADMIN());
                }
            });
            StringField col3 = new StringField(grid, "角色代码", "RoleCode_", 5);
            StringField col4 = new StringField(grid, "登录手机", "LoginMobile_", 5);
            StringField col5 = new StringField(grid, "密保手机", "SecretMobile_", 5);

            // 完成数据表格
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, checkField});
                grid.addLine().addItem(new AbstractField[] {col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col4, col5}).setTable(true);
            }

            // The message was written by selectRole or resetRole before they redirected here, and
            // it is cleared after it is shown once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", "");
                page.setMessage(msg);
            }

            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Shows the chosen users and the industry's roles as radio buttons, then posts the chosen
     * roleCode and the user codes to resetRole. It opens the "FrmUserRoles.listUsers" buffer only
     * so that its messages appear on listUsers after a redirect.
     */
    public IPage selectRole() {
        UICustomPage page = new UICustomPage(this);

        String originRoleCode = getRequest().getParameter("originRoleCode");
        String originRoleName = getRequest().getParameter("originRoleName");
        String[] codeNames = getRequest().getParameterValues("CodeName_");

        UIHeader header = page.getHeader();
        // The back link rebuilds the listUsers URL from the hidden origin fields, so returning
        // shows the same role's users.
        header.addLeftMenu(//
                UrlRecord.builder("FrmUserRoles.listUsers")//
                        .put("industryCode", getIndustry())//
                        .put("roleCode", originRoleCode)//
                        .put("roleName", originRoleName)//
                        .build()//
                        .getUrl(),
                "用户列表");
        header.setPageTitle("选择新角色");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.listUsers");

        try {
            // When no user is checked, the browser posts no CodeName_ values, so the method stores
            // a message and sends the user back to the list.
            if (Utils.isEmpty(codeNames)) {
                buff.setValue("msg", "请勾选用户后再进行重置");
                return new RedirectPage(this, "FrmUserRoles.listUsers");
            }

            // Each value is split twice. The limit of -1 keeps a trailing empty name, so "U01`"
            // gives ["U01", ""] and shows "U01()"; a plain split would drop the empty part and
            // leave no index 1.
            String codeNameFormat =
                    Arrays.stream(codeNames).map(item -> String.format("%s(%s)", escapeHtml(item.split("`")[0]),
                                    escapeHtml(item.split("`", -1)[1])))
                            .collect(Collectors.joining("</br>"));

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("变更系统所属角色，您可以根据您的使用版本来设置相应的系统角色");
            section1.addLine(String.format("行业代码：%s", getIndustry()));
            section1.addLine(String.format("当前角色：%s(%s)", escapeHtml(originRoleName), escapeHtml(originRoleCode)));
            section1.addLine(String.format("设置用户：</br>%s", codeNameFormat));

            ServiceSign svr = AdminServices.TAppUserInfo.Download_UserRoles.callRemote(new CenterToken(this),
                    DataRow.of("IndustryCode_", getIndustry()));
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet ds = svr.dataOut();

            // 增加按钮
            UIFooter footer = page.getFooter();
            // 数据表格
            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            form.setAction("FrmUserRoles.resetRole");
            form.addHidden("industryCode", getIndustry());
            form.addHidden("originRoleCode", originRoleCode);
            // Only the codes are passed on, again joined by backticks, so ["U01`Sales",
            // "U02`Stock"] becomes "U01`U02", which resetRole splits back into two codes.
            form.addHidden("userCodes",
                    String.join("`", Arrays.stream(codeNames).map(item -> item.split("`")[0]).toList()));

            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // 构建DataGrid
            final DataGrid grid = page.createGrid(form, ds);

            // 行号列
            ItField it = new ItField(grid);

            // 文字列
            StringField col1 = new StringField(grid, "角色代码", "Code_", 4);
            StringField col2 = new StringField(grid, "角色名称", "Name_", 4);
            StringField col3 = new StringField(grid, "描述", "Remark_", 4);

            // 操作列
            AbstractField opera = new OperaField(grid).createText((record, html) -> {
                // The radio of the user's current role is preselected by comparing each role code
                // with originRoleCode.
                boolean isCheck = originRoleCode.equals(record.getString("Code_"));
                html.print("<input type=\"radio\" name=\"roleCode\" value=\"%s\" ", record.getString("Code_"));

                if (isCheck) {
                    html.print("checked='checked' />");
                } else {
                    html.print("/>");
                }

            }).setWidth(3).setField("opera").setValue("设置").setShortName("设置");

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, col1, opera});
                grid.addLine().addItem(new AbstractField[] {col2, col3}).setTable(true);
            }

            // The "msg" read here belongs to the listUsers buffer and is cleared after display.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Assigns the chosen role to each listed user by calling UpdateToDefault once per user. It
     * stops at the first failure, so users earlier in the list have already been changed. All
     * outcomes redirect to listUsers with a message placed in its buffer.
     */
    public IPage resetRole() {
        String roleCode = getRequest().getParameter("roleCode");
        String[] userCodes = getRequest().getParameter("userCodes").split("`");

        // Try-with-resources closes the buffer after the message is written and the redirect
        // object is built.
        try (MemoryBuffer buff =
                new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.listUsers")) {
            if (Utils.isEmpty(roleCode)) {
                buff.setValue("msg", "请选择需要变更的角色");
                return new RedirectPage(this, "FrmUserRoles.listUsers");
            }

            if (Utils.isEmpty(userCodes)) {
                buff.setValue("msg", "需要选择对应的用户再重置角色");
                return new RedirectPage(this, "FrmUserRoles.listUsers");
            }

            // Each call sends one RoleCode_ and UserCode_ pair; no single call covers several
            // users.
            for (String userCode : userCodes) {
                ServiceSign svr = AdminServices.TAppUserAccesss.UpdateToDefault.callRemote(new CenterToken(this),
                        DataRow.of("RoleCode_", roleCode, "UserCode_", userCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmUserRoles.listUsers");
                }
            }

            // The success redirect passes the new roleCode, so listUsers then lists the users of
            // the role they were just moved to.
            buff.setValue("msg", "正在后台处理中，请稍后查询");
            return new RedirectPage(this, "FrmUserRoles.listUsers").put("roleCode", roleCode);
        }
    }

    /**
     * Merges several selected roles into a new role. The first visit comes from the list's
     * checkboxes and shows a form prefilled with the next role code and sort value, plus a grid of
     * the selected roles. Saving with 'append' first creates the role through
     * SvrUserRolesCorp.append and then calls SvrUserRolesCopy.execute with the source codes and
     * the new code. If the copy fails, the new role already exists.
     */
    public IPage copyRole() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("合并角色");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("合并角色");

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles");

        try {
            // On the first visit each checked box arrives as its own value. On the save post the
            // hidden "code" field sends one comma-joined value, for example ["R01,R02"], which the
            // join below leaves unchanged, so RoleCodes_ is the same in both cases.
            String[] roleCodes = getRequest().getParameterValues("code");

            if (Utils.isEmpty(roleCodes)) {
                buff.setValue("msg", "需要合并的角色代码不允许为空");
                return new RedirectPage(this).setUrl("FrmUserRoles");
            }

            // The system roles fill the option list of the new role's AdminRole_, mapped from
            // Code_ to Name_ in the service's order.
            ServiceSign getSystemUserRolesListSvr = AdminServices.SvrUserRolesCorp.getSystemUserRolesList
                    .callRemote(new CenterToken(this));
            if (getSystemUserRolesListSvr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            // getMaxCode supplies the code and sort value the new role will get, read from its
            // head row as maxCode and maxIt.
            ServiceSign getMaxCodeSvr = AdminServices.SvrUserRolesCorp.getMaxCode.callRemote(new CenterToken(this));
            if (getMaxCodeSvr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            String industryName = IndustryList.getName(getIndustry());
            String maxCode = getMaxCodeSvr.dataOut().head().getString("maxCode");
            String maxIt = getMaxCodeSvr.dataOut().head().getString("maxIt");
            LinkedHashMap<String, String> map =
                    getSystemUserRolesListSvr.dataOut().toMap("Code_", "Name_");

            UIFormVertical form = page.createForm();
            form.setAction("FrmUserRoles.copyRole");
            new StringField(form, "code", "code").setReadonly(true).setHidden(true);
            new StringField(form, "角色代码", "Code_").setHidden(true);
            new OptionField(form, "系统角色", "AdminRole_").copyValues(map);
            new StringField(form, "角色名称", "Name_").setRequired(true).setShowStar(true);
            new StringField(form, "排序", "It_");
            new StringField(form, "备注", "Remark_");

            // readAll returns the submitted button value, which is "append" only when the footer
            // save button posted the form.
            String submit = form.readAll();

            // These values are set after readAll, so the code list, sort value, industry and role
            // code always come from this request's checkboxes and from getMaxCode rather than from
            // posted form fields.
            form.current().setValue("code", String.join(",", roleCodes));
            form.current().setValue("It_", maxIt);
            form.current().setValue("IndustryCode_", getIndustry());
            form.current().setValue("Code_", maxCode);

            // 增加按钮
            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // The search reuses the record kept in the shared "FrmUserRoles" buffer, which is the
            // buffer the list page's search form was given. The selected roles are then looked up
            // in that result.
            ServiceSign svr =
                    AdminServices.SvrUserRolesCorp.searchAll.callRemote(new CenterToken(this), buff.getRecord());
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataSet dataSet = new DataSet();
            // Only the selected roles are copied into the grid, in selection order. A code missing
            // from the search result is skipped, and on the save post the single comma-joined code
            // matches no row.
            for (String code : roleCodes) {
                if (dataOut.locate("Code_", code)) {
                    dataSet.append().copyRecord(dataOut.current());
                }
            }

            // 构建DataGrid
            final DataGrid grid = page.createGrid(page.getContent(), dataSet);

            // 行号列
            ItField it = new ItField(grid);

            StringField col0 = new StringField(grid, "排序", "It_", 2);

            AbstractField col6 = new StringField(grid, "所属行业", "IndustryCode_", 4)
                    .createText((record, html) -> html.print(industryName));
            StringField col1 = new StringField(grid, "角色代码", "Code_", 4);
            StringField col2 = new StringField(grid, "角色名称", "Name_", 6);
            col2.setShortName("");

            BooleanField col3 = new BooleanField(grid, "内置角色", "System_", 4);

            BooleanField col4 = new BooleanField(grid, "新用户默认", "Default_", 4);

            new StringField(grid, "默认模组", "DefModule_", 4);
            new StringField(grid, "默认首页", "DefPage_", 4)
                    .createText((record, html) -> html.println(!Utils.isEmpty(record.getString("DefPage_"))
                            ? "我的菜单" : "系统默认"));
            StringField col5 = new StringField(grid, "备注", "Remark_", 8);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, col2});
                grid.addLine().addItem(new AbstractField[] {col0, col1}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col6, col5}).setTable(true);
            }

            // The role is created before the copy. Each step returns the page with the service
            // message on failure, so a failed copy leaves the new role in place without copied
            // data.
            if ("append".equals(submit)) {
                ServiceSign svr1 = AdminServices.SvrUserRolesCorp.append.callRemote(new CenterToken(this),
                        form.current());
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }

                String newRoleCode = form.current().getString("Code_");
                DataRow headIn = DataRow.of("RoleCodes_", form.current().getString("code"), "NewRoleCode_",
                        newRoleCode);
                ServiceSign svr2 = AdminServices.SvrUserRolesCopy.execute.callRemote(new CenterToken(this), headIn);
                if (svr2.isFail(page::setMessage)) {
                    return page;
                }

                // The message goes into the modifyRole buffer and is closed right away, so
                // modifyRole shows it after the redirect and clears it.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmUserRoles.modifyRole")) {
                    buff1.setValue("msg", "合并成功");
                }

                return new RedirectPage(this, "FrmUserRoles.modifyRole").put("Code_", newRoleCode);
            } else {
                // Without a save, this shows the one-shot message from the "FrmUserRoles" buffer,
                // such as the empty-selection message this method stores before redirecting to the
                // list.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", "");
                    page.setMessage(msg);
                }
            }

            return page;
        } finally {
            buff.close();
        }
    }

    // 增加企业角色
    public IPage appendRole() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);
        // Adds a single enterprise role: the service supplies the default code and sort value and
        // the list of system roles, and a save with opera "append" creates the role and redirects
        // to its read-only view.
        UIHeader header = page.getHeader();
        header.setPageTitle("新增角色");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增企业角色");

        // Both lookups must succeed before the form is built; if either fails, only its message is
        // shown.
        ServiceSign getSystemUserRolesListSvr = AdminServices.SvrUserRolesCorp.getSystemUserRolesList
                .callRemote(new CenterToken(this));
        if (getSystemUserRolesListSvr.isFail(msg -> page.setMessage(msg))) {
            return page;
        }

        ServiceSign getMaxCodeSvr = AdminServices.SvrUserRolesCorp.getMaxCode.callRemote(new CenterToken(this));
        if (getMaxCodeSvr.isFail(msg -> page.setMessage(msg))) {
            return page;
        }

        String maxCode = getMaxCodeSvr.dataOut().head().getString("maxCode");
        String maxIt = getMaxCodeSvr.dataOut().head().getString("maxIt");
        LinkedHashMap<String, String> map = getSystemUserRolesListSvr.dataOut().toMap("Code_", "Name_");

        UIFormVertical form = page.createForm();
        form.setAction("FrmUserRoles.appendRole");

        // Unlike copyRole, the defaults are set before readAll, so a posted It_ or other submitted
        // values replace them. The hidden Code_ carries maxCode into the save request.
        form.current().setValue("It_", maxIt);
        form.current().setValue("IndustryCode_", getIndustry());
        form.current().setValue("Code_", maxCode);
        new StringField(form, "角色代码", "Code_").setHidden(true);
        new OptionField(form, "系统角色", "AdminRole_").copyValues(map);
        new StringField(form, "角色名称", "Name_").setRequired(true).setShowStar(true);
        new StringField(form, "排序", "It_");
        new StringField(form, "备注", "Remark_");

        form.readAll();

        // 增加按钮
        UIFooter footer = page.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
        // The footer button passes 'append', and the code reads it back from the opera parameter;
        // any other value only redraws the form.
        String submit = getRequest().getParameter("opera");
        if ("append".equals(submit)) {
            ServiceSign svr =
                    AdminServices.SvrUserRolesCorp.append.callRemote(new CenterToken(this), form.current());
            // On failure the message is taken from the service's dataOut and the form is redrawn
            // with the entered values.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            } else {
                // The success message is stored under modifyRoleView's buffer name, and the
                // redirect carries the new role's code as roleCode.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmUserRoles.modifyRoleView")) {
                    buff.setValue("msg", "保存成功");
                }

                return new RedirectPage(this, "FrmUserRoles.modifyRoleView").put("roleCode",
                        form.current().getString("Code_"));
            }
        }

        return page;
    }

    // 角色明细 - 管理员
    public IPage modifyRole() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);
        // Edits a role's name, sort value, remark and disabled flag. The role code comes from the
        // Code_ parameter or buffer value, which is how copyRole's redirect and modifyRoleView's
        // edit button reach it. Admin roles are refused before anything is loaded.
        UIHeader header = page.getHeader();
        header.setPageTitle("修改角色信息");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改角色相关栏位");

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.modifyRole");

        try {
            String roleCode = page.getValue(buff, "Code_");
            if (Utils.isEmpty(roleCode)) {
                return page.setMessage("角色代码不允许为空");
            }
            // Admin roles are rejected here, and modifyRoleView hides its edit button for them, so
            // both entry points refuse the same roles.
            if (RolesList.isAdminRole(roleCode)) {
                return page.setMessage("系统用户不允许操作！");
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("设置角色菜单").setSite("FrmUserRoles.setMenu").putParam("roleCode", roleCode)
                    .putParam("industryCode", this.getIndustry());

            // 从服务层获取符合条件的数据
            ServiceSign svr = AdminServices.SvrUserRolesCorp.searchAll.callRemote(new CenterToken(this),
                    DataRow.of("Code_", roleCode));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = page.createForm();
            form.setAction("FrmUserRoles.modifyRole");
            // The standard role's name is resolved only to be shown in a read-only field; saving
            // sends the form row, which keeps the copied service values.
            String standardRoleName = RolesList.getName(dataOut.getString("StandardRole_"));
            form.current().copyValues(dataOut.current());
            form.current().setValue("roleCode", roleCode);
            form.current().setValue("standardRoleName", standardRoleName);

            new StringField(form, "角色代码", "Code_").setHidden(true);
            new StringField(form, "标准角色", "standardRoleName").setReadonly(true);
            new StringField(form, "角色名称", "Name_").setRequired(true).setShowStar(true);
            new StringField(form, "排序", "It_");
            new StringField(form, "角色备注", "Remark_");

            new BooleanField(form, "是否停用", "Disable_");
            // readAll runs after the service values are copied in, so posted edits replace the
            // loaded values before the save below.
            form.readAll();

            // 增加按钮
            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            // The save reads opera 'modify' from the footer button. It returns the same page with
            // a message instead of redirecting, so the form keeps showing the posted values.
            if ("modify".equals(submit)) {
                ServiceSign svr2 =
                        AdminServices.SvrUserRolesCorp.modify.callRemote(new CenterToken(this), form.current());
                if (!svr2.isOk()) {
                    page.setMessage(svr2.dataOut().message());
                } else {
                    page.setMessage("保存成功！");
                }
            }

            // A message stored by copyRole after a merge is shown here once and then cleared.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            buff.close();
        }
    }

    // 角色明细 - 一览
    public IPage modifyRoleView() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("查看角色信息");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看角色相关栏位");

        // 新建缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmUserRoles.modifyRoleView")) {

            // roleCode arrives from appendRole's redirect or the list's content link, and the
            // buffer supplies it when the request does not.
            String roleCode = page.getValue(buff, "roleCode");
            if (Utils.isEmpty(roleCode)) {
                return page.setMessage("角色代码不允许为空");
            }

            // The role is read from the RolesList cache, not from a service, so the view shows
            // what that cache holds for this code.
            Optional<UserRolesInfoEntity> userRoleOp = RolesList.create().get(roleCode);
            if (userRoleOp.isEmpty()) {
                return page.setMessage("未查询到角色信息");
            }
            UserRolesInfoEntity rolesInfoEntity = userRoleOp.get();
            String standardRoleName = RolesList.getName(rolesInfoEntity.getStandardRole_());

            UIFormVertical form = page.createForm();
            form.current().loadFromEntity(rolesInfoEntity);
            boolean notSystemUserRoles = RolesList.isNotAdminRole(roleCode);
            form.current().setValue("roleCode", roleCode);
            form.current().setValue("standardRoleName", standardRoleName);

            new StringField(form, "角色代码", "Code_").setHidden(true);
            new StringField(form, "标准角色", "standardRoleName").setReadonly(true);
            new StringField(form, "角色名称", "Name_").setRequired(true).setReadonly(true)
                    .setShowStar(true);
            new StringField(form, "排序", "It_").setReadonly(true);
            new StringField(form, "角色备注", "Remark_").setReadonly(true);

            new BooleanField(form, "是否停用", "Disable_").setReadonly(true);
            // 默认模组：角色所属行业可用的模组
            DefModuleMapSource defModules = Application.getBean(DefModuleMapSource.class);
            defModules.onMessage(this, 1, getRequest(), null);
            defModules.onMessage(this, 3, this, null);
            defModules.onMessage(this, 600,
                    new DataSet().append().setValue("IndustryCode_", rolesInfoEntity.getIndustryCode_()), null);
            new OptionField(form, "默认模组", "DefModule_").copyValues(defModules.items()).setReadonly(true);
            // Every field is read-only, so readAll here only takes the request into account for
            // display and nothing is saved.
            form.readAll();

            // The edit button is added only for non-admin roles, which matches modifyRole's
            // refusal of admin roles.
            if (notSystemUserRoles) {
                // 增加按钮
                UIFooter footer = page.getFooter();

                UrlRecord url = UrlRecord.builder("FrmUserRoles.modifyRole").put("Code_", roleCode).build();
                footer.addButton("编辑", url.getUrl());
            }

            return page;
        }
    }

    /**
     * Edits one role's available and often-used menus, one module at a time. It loads the
     * industry's menus, marks Available_ from the role's menus and Often_ from its often menus,
     * and builds module links with counts. It then keeps only the chosen module and renders
     * checkboxes. A request with a non-empty opera saves the posted checkboxes and redirects back
     * to the same module.
     */
    public IPage setMenu() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/TFrmUserRoles.js");

        UIHeader header = page.getHeader();
        header.setPageTitle("授权角色菜单");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置角色授权菜单和收藏菜单");

        if (!isPhone()) {
            page.addScriptCode(html -> html.print("blockCheck();"));
        }

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setMenu");
        try {
            String roleCode = page.getValue(buff, "roleCode");
            // The module is read from the request only, not from the buffer, so an empty value is
            // replaced below by the first real module.
            String moduleReq = getRequest().getParameter("moduleCode");

            RolesList rolesList = RolesList.create();
            // An unknown role code raises WorkingException instead of showing a message.
            UserRolesInfoEntity rolesInfo = rolesList.get(roleCode).orElseThrow(
                    () -> new WorkingException("%s 角色代码不存在", roleCode)
            );

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The restore link asks for confirmation and then calls resetDefault with this
            // roleCode, which redirects back here.
            section2.addUrl().setName("恢复默认设置")
                    .setSite("javascript:showHrefConfirm('温馨提示','您确定恢复默认设置吗？','FrmUserRoles.resetDefault?roleCode=%s')", roleCode);
            section2.addUrl().setName("与其他角色对比")
                    .setSite("FrmUserRoles.selectContrastRole").putParam("roleCode", roleCode);

            ServiceSign svr2 = AdminServices.TAppUserRoles.getIndustryMenus.callRemote(new CenterToken(this),
                    DataRow.of("Industry_", getIndustry()));
            if (svr2.isFail(page::setMessage)) {
                return page;
            }
            // 获取行业菜单
            DataSet dataIndustry = svr2.dataOut();
            section.addLine("1、行业可用菜单 %s", dataIndustry.size());
            // 获取角色菜单
            ServiceSign svr1 = AdminServices.SvrUserRolesCorp.getRoleMenus.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataRoles = svr1.dataOut();
            section.addLine("2、角色可用菜单 %s", dataRoles.size());
            // 行业 & 角色可用菜单取交集
            AtomicInteger atomic = new AtomicInteger();
            // Each locate moves dataIndustry's cursor to the matching row, so the setValue that
            // follows marks that row and no other.
            dataRoles.first();
            while (dataRoles.fetch()) {
                if (dataIndustry.locate("Code_", dataRoles.getString("Code_"))) {
                    dataIndustry.setValue("Available_", true);
                    atomic.incrementAndGet();
                }
            }
            // 获取角色常用菜单
            ServiceSign oftenMenuSvr = AdminServices.SvrSystemMenu.searchRoleOftenMenu.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (oftenMenuSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet oftenDataSet = oftenMenuSvr.dataOut();
            while (oftenDataSet.fetch()) {
                if (dataIndustry.locate("Code_", oftenDataSet.getString("MenuCode_"))) {
                    // 有效菜单数量增加
                    if (!dataIndustry.getBoolean("Available_")) {
                        atomic.incrementAndGet();
                    }
                    dataIndustry.setValue("Often_", true);// 经常使用源数据勾选
                } else {
                    oftenDataSet.delete();
                }
            }
            section.addLine("3、角色常用菜单 %s", oftenDataSet.size());

            // 获取模组品牌菜单列表
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            sheetUrl.setCaption("菜单模组");
            Map<String, String> modules = new LinkedHashMap<>();
            // The "MODULEALL" entry is put first in the linked map, so the "全部" link comes before
            // the real modules. The real modules are only those that own at least one industry
            // menu.
            modules.put("MODULEALL", "全部");
            MenuList menuList = MenuList.create();
            Set<String> menuCodes = dataIndustry.records().stream().map(dataRow -> dataRow.getString("Code_"))
                    .collect(Collectors.toSet());
            modules.putAll(menuList.getModules(menuCodes));

            // With no moduleCode requested, the first real module is chosen and the "all" entry is
            // skipped. For modules {MODULEALL, M1, M2} the default is M1, so the read-only "all"
            // view appears only when it is asked for.
            for (String key : modules.keySet()) {
                if (Utils.isEmpty(moduleReq) && !"MODULEALL".equals(key)) {
                    moduleReq = key;
                    break;
                }
            }

            // 查询表单UIHeader
            UIFormHorizontal search = page.createSearch(buff);
            search.current().setValue("Module_", moduleReq);

            new StringField(search, "角色名称", "RoleName_").setValue(rolesInfo.getName_()).setReadonly(true);
            new StringField(search, "角色类型", "RoleType_").setValue(rolesInfo.getRoleType_().name()).setReadonly(true);
            new StringField(search, "菜单模组", "ModuleName").setValue(modules.getOrDefault(moduleReq, "全部")).setReadonly(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            /*
             * 1、查询全部模组显示总勾选总数，当前模组勾选数量
             * 2、查询当前模组时只显示数据
             */
            Map<String, List<DataRow>> modCountMap = dataIndustry.records().stream().collect(Collectors.groupingBy(row -> row.getString("Module_")));
            for (String moduleCode : modules.keySet()) {
                List<DataRow> list = modCountMap.getOrDefault(moduleCode, new ArrayList<>());
                int total = list.size();
                long count = list.stream().filter(row -> row.getBoolean("Available_")).count();

                String text = "";
                if (total > 0) {
                    if (count > 0) {
                        text = String.format("<span style='color:red'>(%s/%s)</span>", count, total);
                    } else {
                        text = String.format("(%s/%s)", count, total);
                    }
                }

                String name = modules.get(moduleCode) + text;

                // The currently selected module's link is coloured green.
                if (Utils.isNotEmpty(moduleReq) && moduleReq.equals(moduleCode)) {
                    name = String.format("<span style='color:#429A60'>%s</span>", name);
                }
                sheetUrl.addUrl().setName(name)
                        .setSite("FrmUserRoles.setMenu").putParam("moduleCode", moduleCode);
            }

            String moduleCode = search.current().getString("Module_");
            // 过滤代码模组代码菜单列表
            dataIndustry.first();
            while (dataIndustry.fetch()) {
                // Rows of other modules are removed unless MODULEALL is selected, so the grid and
                // the posted checkboxes cover only the shown module.
                if (dataIndustry.getString("Module_").equals(moduleCode) || "MODULEALL".equals(moduleCode)) continue;
                dataIndustry.delete();
            }

            UIForm form2 = new UIForm(page.getContent());
            form2.setAction("FrmUserRoles.setMenu");
            form2.setId("form2");
            // The hidden Module_ tells the save which module's menus were on screen.
            form2.addHidden("Module_", moduleCode);

            dataIndustry.setSort("Module_", "Group_", "It_", "Name_");
            final DataGrid grid = page.createGrid(form2, dataIndustry);
            // A page size of 1500 lets a module's menus fit on one page in ordinary cases, so the
            // form posts all of its checkboxes together.
            grid.getPages().setPageSize(1500);


            // 复选栏位
            AbstractField available = null;
            AbstractField often = null;
            // The editable checkbox columns and the save button exist only when a single module is
            // shown; the MODULEALL view has no checkboxes to post.
            if (!"MODULEALL".equals(moduleCode)) {
                available = new StringField(grid, "可用", "Available_", 2).createText((record, html) -> {
                    boolean checked = record.getBoolean("Available_");
                    html.print(
                            "<input id=\"item\" type=\"checkbox\" name=\"Available_\" value=\"%s\" %s />\n",
                            record.getString("Code_"), checked ? "checked" : "");
                }).setAlign("center");

                often = new StringField(grid, "常用", "Often_", 2).createText((record, html) -> {
                    boolean checked = record.getBoolean("Often_");
                    html.print(
                            "<input id=\"item\" type=\"checkbox\" name=\"Often_\" value=\"%s\" %s />\n",
                            record.getString("Code_"), checked ? "checked" : "");
                }).setAlign("center");
                String availableId = available.getId(), oftenId = often.getId();
                // The element ids of the two checkbox columns are passed to initMenusEvent in the
                // page script.
                page.addScriptCode(html -> html.print("initMenusEvent('%s','%s');",
                        availableId, oftenId));
                // 增加按钮
                UIFooter footer = page.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form2.getId()));
            }

            // 行号列
            ItField it = new ItField(grid);

            // 文字列
            StringField col0 = new StringField(grid, "分组", "Group_", 4);

            // 文字列
            AbstractField col_type = new StringField(grid, "类型", "OrderType_", 3).createText((record, html) -> {
                // Menus whose order type is anything other than 标准菜单 are printed in green.
                MenuOrderType orderType = record.getEnum("OrderType_", MenuOrderType.class);
                if (MenuOrderType.标准菜单 != orderType) {
                    html.print("<font color='green'>%s</font>\n", orderType.name());
                } else {
                    html.print(orderType.name());
                }

            }).setAlign("center");

            BooleanField col_element = new BooleanField(grid, "元素", "Element_", 3).setTrueText("✔").setFalseText("");

            AbstractField col_hide = new BooleanField(grid, "隐藏", "Hide_", 3).setTrueText("✔").setFalseText("");

            // The menu name links to the menu's own code as the site, which opens that menu.
            AbstractField col3 = new StringField(grid, "名称", "Name_", 8).setShortName("").createUrl((record, url) -> {
                url.setSite(record.getString("Code_"));
            });

            StringField col2 = new StringField(grid, "代码", "Code_", 8);
            StringField col4 = new StringField(grid, "备注", "Remark_", 10);


            // Any non-empty opera value triggers a save; the footer button sends 'save'.
            String submit = getRequest().getParameter("opera");
            // 保存
            if (submit != null && !submit.isEmpty()) {
                String module = getRequest().getParameter("Module_");
                DataSet roleMenuDataIn = new DataSet();
                roleMenuDataIn.head().setValue("RoleCode_", roleCode);
                roleMenuDataIn.head().setValue("Module_", module);

                DataSet roleOftenMenuDataIn = new DataSet();
                roleOftenMenuDataIn.head().setValue("RoleCode_", roleCode);
                roleOftenMenuDataIn.head().setValue("Module_", module);

                // 常用菜单
                String[] oftenMenus = getRequest().getParameterValues("Often_");
                // Often menus are added to both data sets, so each often menu is also saved as
                // available. Available menus are added only if not already present: Often_=[A]
                // with Available_=[A,B] saves role menus A and B and often menu A.
                if (oftenMenus != null) {
                    for (String code : oftenMenus) {
                        roleMenuDataIn.append().setValue("MenuCode_", code);
                        roleOftenMenuDataIn.append().setValue("MenuCode_", code);
                    }
                }
                // 经常使用的基本都包括可用菜单
                String[] availableMenus = getRequest().getParameterValues("Available_");
                if (availableMenus != null) {
                    for (String code : availableMenus) {
                        if (!roleMenuDataIn.locate("MenuCode_", code))
                            roleMenuDataIn.append().setValue("MenuCode_", code);
                    }
                }
                // 角色菜单保存
                ServiceSign svr3 = AdminServices.SvrUserRolesCorp.appendRoleMenu.callRemote(new CenterToken(this),
                        roleMenuDataIn);
                if (svr3.isFail(page::setMessage)) {
                    return page;
                }
                // 常用菜单保存
                ServiceSign svr4 = AdminServices.SvrSystemMenu.appendRoleOftenMenu.callRemote(new CenterToken(this),
                        roleOftenMenuDataIn);
                if (svr4.isFail(page::setMessage)) {
                    return page;
                }

                // The redirect returns to the same role and module after a save, with a one-shot
                // message.
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmUserRoles.setMenu")//
                        .put("roleCode", roleCode)//
                        .put("moduleCode", module);
            } else {
                // 完成数据表格
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[] {it, col3});
                    grid.addLine().addItem(new AbstractField[] {available, often}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col_element, col_hide}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col_type, col2}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col0}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col4}).setTable(true);
                }

                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        } finally {
            buff.close();
        }
    }

    /**
     * Shows, read-only, the menus a role may use, across all modules. It is reached from the
     * reference-role links of the list. It shares the "FrmUserRoles.setMenu" buffer name with
     * setMenu, resetMenu and resetDefault, so values such as roleCode and msg are kept under that
     * one name.
     */
    public IPage setMenuView() throws WorkingException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("角色菜单一览");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看角色授权菜单和收藏菜单");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setMenu");
        try {
            // 获取当前角色代码
            String roleCode = page.getValue(buff, "roleCode");

            RolesList rolesList = RolesList.create();
            UserRolesInfoEntity rolesInfo = rolesList.get(roleCode).orElseThrow(
                    () -> new WorkingException("%s 角色代码不存在", roleCode)
            );

            // 跳转对比菜单一览
            UrlRecord urlRecord = new UrlRecord()
                    .setSite("FrmUserRoles.selectContrastRole")
                    .putParam("roleCode", roleCode);
            page.getFooter().addButton("与其他角色对比", urlRecord.getUrl());

            ServiceSign svr2 = AdminServices.TAppUserRoles.getIndustryMenus.callRemote(new CenterToken(this),
                    DataRow.of("Industry_", getIndustry()));
            if (svr2.isFail(page::setMessage)) {
                return page;
            }
            // 获取行业菜单
            DataSet dataIndustry = svr2.dataOut();
            section.addLine("1、行业可用菜单 %s", dataIndustry.size());
            // 获取角色菜单
            ServiceSign svr1 = AdminServices.SvrUserRolesCorp.getRoleMenus.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataRoles = svr1.dataOut();
            section.addLine("2、角色可用菜单 %s", dataRoles.size());
            // 行业 & 角色可用菜单取交集
            AtomicInteger atomic = new AtomicInteger();
            dataRoles.first();
            while (dataRoles.fetch()) {
                if (dataIndustry.locate("Code_", dataRoles.getString("Code_"))) {
                    dataIndustry.setValue("Available_", true);
                    atomic.incrementAndGet();
                }
            }
            // 获取角色常用菜单
            ServiceSign oftenMenuSvr = AdminServices.SvrSystemMenu.searchRoleOftenMenu.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (oftenMenuSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet oftenDataSet = oftenMenuSvr.dataOut();
            while (oftenDataSet.fetch()) {
                if (dataIndustry.locate("Code_", oftenDataSet.getString("MenuCode_"))) {
                    // 有效菜单数量增加
                    if (!dataIndustry.getBoolean("Available_")) {
                        atomic.incrementAndGet();
                    }
                    dataIndustry.setValue("Often_", true);// 经常使用源数据勾选
                } else {
                    oftenDataSet.delete();
                }
            }
            section.addLine("3、角色常用菜单 %s", oftenDataSet.size());
            // 只保留可用菜单
            dataIndustry.first();
            // Only rows marked Available_ are kept, so a menu that is often-used but not available
            // is not shown.
            while (dataIndustry.fetch()) {
                if (dataIndustry.getBoolean("Available_")) continue;
                dataIndustry.delete();
            }

            MenuList menuList = MenuList.create();
            dataIndustry.first();
            // Each menu's parent module name and sort value are looked up through MenuList. Menus
            // whose entry or parent module is not found keep ModuleName_ and ModuleIt_ empty.
            while (dataIndustry.fetch()) {
                // 补充父模组名称及排序
                menuList.get(dataIndustry.getString("Code_"))
                        .flatMap(menu -> menuList.get(menu.getModule_()))
                        .ifPresent(module -> {
                            dataIndustry.setValue("ModuleName_", module.getName_());
                            dataIndustry.setValue("ModuleIt_", module.getIt_());
                        });
            }
            // 查询表单UIHeader
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, "角色名称", "RoleName_").setValue(rolesInfo.getName_()).setReadonly(true);
            new StringField(search, "角色类型", "RoleType_").setValue(rolesInfo.getRoleType_().name()).setReadonly(true);
            search.readAll();

            // Sorting by ModuleIt_ orders the modules by their own sort value rather than by code,
            // then by group, menu sort value and name.
            dataIndustry.setSort("ModuleIt_", "Group_", "It_", "Name_");
            final DataGrid grid = page.createGrid(page.getContent(), dataIndustry);
            grid.getPages().setPageSize(1500);

            // 行号列
            ItField it = new ItField(grid);

            // 文字列
            StringField col_module = new StringField(grid, "模组", "ModuleName_", 4);

            StringField col_group = new StringField(grid, "分组", "Group_", 4);

            AbstractField available = new BooleanField(grid, "可用", "Available_", 2).setTrueText("✔").setFalseText("");
            AbstractField often = new BooleanField(grid, "常用", "Often_", 2).setTrueText("✔").setFalseText("");
            BooleanField col_element = new BooleanField(grid, "元素", "Element_", 3).setTrueText("✔").setFalseText("");
            AbstractField col_hide = new BooleanField(grid, "隐藏", "Hide_", 3).setTrueText("✔").setFalseText("");
            AbstractField col3 = new StringField(grid, "名称", "Name_", 8).setShortName("");
            col3.createUrl((record, url) -> url.setSite(record.getString("Code_")));

            StringField col2 = new StringField(grid, "菜单代码", "Code_", 8);
            StringField col4 = new StringField(grid, "备注", "Remark_", 10);

            // 完成数据表格
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, col3});
                grid.addLine().addItem(new AbstractField[] {available, often}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_element, col_hide}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_module, col_group}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col4}).setTable(true);
            }
        } finally {
            buff.close();
        }

        return page;
    }

    /**
     * Lets the user pick a second role to compare with the current one. Its "选择" links open
     * roleMenuContrast with roleCode1 as the current role and roleCode2 as the chosen one.
     */
    public IPage selectContrastRole() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("请选择");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmUserRoles.selectContrastRole");

        try {
            String roleCode = page.getValue(buff, "roleCode");
            Optional<UserRolesInfoEntity> userRoleOp = RolesList.create().get(roleCode);
            if (userRoleOp.isEmpty()) {
                return page.setMessage(String.format("%s 角色不存在", roleCode));
            }

            UIFormHorizontal search = page.createSearch(buff);
            search.current().setValue("RoleName_", userRoleOp.get().getName_());
            // The role type defaults to the current role's type; a search with another type
            // replaces it through readAll.
            search.current().setValue("RoleType_", userRoleOp.get().getRoleType_());
            
            new StringField(search, "当前角色", "RoleName_");
            new OptionField(search, "角色类型", "RoleType_").copyValues(//
                    UserRolesInfoEntity.RoleTypeEnum.系统角色,//
                    UserRolesInfoEntity.RoleTypeEnum.企业角色,//
                    UserRolesInfoEntity.RoleTypeEnum.用户角色);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            
            // 从服务层获取符合条件的数据
            ServiceSign svr = AdminServices.SvrUserRolesCorp.search.callRemote(new CenterToken(this),
                    search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // The current role is removed from the result so it cannot be compared with itself;
            // locate removes only the first matching row.
            if (dataOut.locate("Code_", roleCode)) {
                dataOut.delete();
            }
            // Sorting by "Disable_ desc" places disabled roles first.
            dataOut.setSort("Disable_ desc");

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            new StringField(grid, "角色名称", "Name_", 5);
            new StringField(grid, "角色代码", "Code_", 5);
            new BooleanField(grid, "是否停用", "Disable_", 5);
            new StringField(grid, "备注", "Remark_", 5);

            new OperaField(grid).setShortName("").setName("操作").createText((ds, html) -> {
                html.print("选择");
            }).createUrl((ds, url) -> {
                url.setSite("FrmUserRoles.roleMenuContrast")//
                        .putParam("roleCode1", roleCode).putParam("roleCode2", ds.getString("Code_"));
            });
        } finally {
            buff.close();
        }

        return page;
    }

    // 对比两个角色的可用菜单和常用菜单
    public IPage roleMenuContrast() {
        // 页面元素初始化
        UICustomPage page = new UICustomPage(this);

        // Compares two roles' available and often menus within the industry. Flags are stored in
        // columns suffixed by the role's index: Available_0 and Often_0 for roleCode1, Available_1
        // and Often_1 for roleCode2.
        UIHeader header = page.getHeader();
        header.setPageTitle("角色菜单一览比较");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看角色授权菜单和收藏菜单");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        // These links carry only diffView, so on those requests roleCode1 and roleCode2 come from
        // the buffer passed to getValue below.
        sheetUrl.addUrl().setName("显示所有").setSite("FrmUserRoles.roleMenuContrast?diffView=false");
        sheetUrl.addUrl().setName("只看差异").setSite("FrmUserRoles.roleMenuContrast?diffView=true");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmUserRoles.roleMenuContrast");
        try {
            String roleCode1 = page.getValue(buff, "roleCode1");
            String roleCode2 = page.getValue(buff, "roleCode2");
            String diffView = page.getValue(buff, "diffView");
            List<String> roleCodes = List.of(roleCode1, roleCode2);

            ServiceSign svr = AdminServices.TAppUserRoles.getIndustryMenus.callRemote(new CenterToken(this),
                    DataRow.of("Industry_", getIndustry()));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            // 获取行业菜单
            DataSet dataIndustry = svr.dataOut();
            section.addLine("1、行业可用菜单 %s", dataIndustry.size());
            // The counter starts at 1 because line "1、" is already written. Each addAndGet gives
            // the next number, so role 1's lines are 2 and 3 and role 2's lines are 4 and 5.
            AtomicInteger atomic = new AtomicInteger(1);
            for (int i = 0; i < roleCodes.size(); i++) {
                String roleCode = roleCodes.get(i);
                String available = "Available_" + i;
                String often = "Often_" + i;

                // 获取角色菜单
                ServiceSign svr1 = AdminServices.SvrUserRolesCorp.getRoleMenus.callRemote(new CenterToken(this),
                        DataRow.of("RoleCode_", roleCode, "Industry_", getIndustry()));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }

                DataSet dataRoles = svr1.dataOut();
                section.addLine("%s、%s可用菜单 %s", atomic.addAndGet(1), "角色" + (i + 1), dataRoles.size());
                // 行业 & 角色可用菜单取交集
                dataRoles.first();
                while (dataRoles.fetch()) {
                    if (dataIndustry.locate("Code_", dataRoles.getString("Code_"))) {
                        dataIndustry.setValue(available, true);
                    }
                }

                // 获取角色常用菜单
                ServiceSign oftenMenuSvr = AdminServices.SvrSystemMenu.searchRoleOftenMenu.callRemote(new CenterToken(this),
                        DataRow.of("RoleCode_", roleCode));
                if (oftenMenuSvr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet oftenDataSet = oftenMenuSvr.dataOut();
                while (oftenDataSet.fetch()) {
                    if (dataIndustry.locate("Code_", oftenDataSet.getString("MenuCode_"))) {
                        dataIndustry.setValue(often, true);// 经常使用源数据勾选
                    } else {
                        oftenDataSet.delete();
                    }
                }
                section.addLine("%s、%s常用菜单 %s", atomic.addAndGet(1), "角色" + (i + 1), oftenDataSet.size());
            }

            dataIndustry.first();
            while (dataIndustry.fetch()) {
                boolean available0 = dataIndustry.getBoolean("Available_0");
                boolean available1 = dataIndustry.getBoolean("Available_1");
                boolean often0 = dataIndustry.getBoolean("Often_0");
                boolean often1 = dataIndustry.getBoolean("Often_1");

                // A menu that neither role can use is removed. In diff view, a menu with equal
                // available and often flags is removed too. Any remaining row gets a *_Diff flag
                // when the two roles disagree: Available_0 true with Available_1 false sets
                // Available_Diff and turns both ticks red.
                if (!available0 && !available1) {
                    dataIndustry.delete();
                } else if ("true".equals(diffView) && available0 == available1 && often0 == often1) {
                    // 只看差异时移除可用/常用菜单都一致的记录
                    dataIndustry.delete();
                } else {
                    if (available0 != available1) {
                        dataIndustry.setValue("Available_Diff", true);
                    }
                    if (often0 != often1) {
                        dataIndustry.setValue("Often_Diff", true);
                    }
                }
            }

            MenuList menuList = MenuList.create();
            dataIndustry.first();
            while (dataIndustry.fetch()) {
                // 补充父模组名称及排序
                menuList.get(dataIndustry.getString("Code_"))
                        .flatMap(menu -> menuList.get(menu.getModule_()))
                        .ifPresent(module -> {
                            dataIndustry.setValue("ModuleName_", module.getName_());
                            dataIndustry.setValue("ModuleIt_", module.getIt_());
                        });
            }
            // The sort uses the module sort value filled in just above.
            dataIndustry.setSort("ModuleIt_", "Group_", "It_", "Name_");

            final DataGrid grid = page.createGrid(page.getContent(), dataIndustry);
            grid.getPages().setPageSize(1500);
            // 行号列
            ItField it = new ItField(grid);
            // 文字列
            StringField col_module = new StringField(grid, "模组", "ModuleName_", 4);
            StringField col_group = new StringField(grid, "分组", "Group_", 4);

            AbstractField col_element = new BooleanField(grid, "数据元素", "Element_", 3).setBooleanText("√", "");
            AbstractField col_hide = new BooleanField(grid, "隐藏", "Hide_", 2).setBooleanText("√", "");
            AbstractField col_name = new StringField(grid, "名称", "Name_", 5).createUrl((ds, url) -> url.setSite(ds.getString("Code_")));
            StringField col_code = new StringField(grid, "代码", "Code_", 6);

            // 完成数据表格
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, col_name});
                grid.addLine().addItem(new AbstractField[] {col_code}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_module, col_group}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_element, col_hide}).setTable(true);
            }

            // Each role gets its own pair of columns titled with its name. Each lambda captures
            // its own column name, so role 0's cells read Available_0 and role 1's read
            // Available_1.
            for (int i = 0; i < roleCodes.size(); i++) {
                String roleName = RolesList.getName(roleCodes.get(i));
                String available = "Available_" + i;
                String often = "Often_" + i;
                AbstractField col4 = new StringField(grid, roleName + "</br>可用菜单", available, 3)
                        .createText((ds, html) -> {
                            // The red colour comes from the shared diff flag, so both roles' ticks
                            // in that row are coloured when they differ.
                            String color = ds.getBoolean("Available_Diff") ? "style='color:red'" : "";
                            String mark = String.format("<span %s>√</span>", color);
                            html.print(ds.getBoolean(available) ? mark : "");
                        }).setAlign("center");
                AbstractField col5 = new StringField(grid, roleName + "</br>常用菜单", often, 3)
                        .createText((ds, html) -> {
                            String color = ds.getBoolean("Often_Diff") ? "style='color:red'" : "";
                            String mark = String.format("<span %s>√</span>", color);
                            html.print(ds.getBoolean(often) ? mark : "");
                        }).setAlign("center");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[] {col4, col5}).setTable(true);
                }
            }

            StringField col_remark = new StringField(grid, "备注", "Remark_", 10);
            if (isPhone()) {
                grid.addLine().addItem(col_remark);
            }
        } finally {
            buff.close();
        }

        return page;
    }

    /**
     * Resets a role's menus through resetRoleMenu and redirects to setMenu with a one-shot message
     * in its buffer. The redirect sends no roleCode, so setMenu has to find it in that buffer.
     */
    @Description("重置菜单角色")
    public IPage resetMenu() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setMenu")) {
            String roleCode = getRequest().getParameter("roleCode");
            ServiceSign svr = AdminServices.SvrSystemMenu.resetRoleMenu.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "重置成功");
            }
        }
        return new RedirectPage(this, "FrmUserRoles.setMenu");
    }

    /**
     * Restores a role's menus from its reference role through resetDefault. It is reached from
     * setMenu's confirmed "restore default" link and returns there the same way resetMenu does.
     */
    @Description("根据参考角色恢复默认")
    public IPage resetDefault() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setMenu")) {
            String roleCode = getRequest().getParameter("roleCode");

            ServiceSign svr = AdminServices.SvrUserRolesCorp.resetDefault.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "重置成功");
            }
        }
        return new RedirectPage(this, "FrmUserRoles.setMenu");
    }

    /**
     * Lists the permission codes of one role with their action flags and the number of menus using
     * each code. Every row links to modifyRoleProc. For user roles, the count also opens
     * menusProcDetails in a new tab.
     */
    public IPage setRoleProc() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptCode(html -> html.print("blockCheck();"));
        UIHeader header = page.getHeader();
        header.setPageTitle("角色权限代码");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setRoleProc");
        try {
            // 获取当前角色代码
            String roleCode = page.getValue(buff, "roleCode");
            if (Utils.isEmpty(roleCode)) {
                return page.setMessage("roleCode 角色代码不允许为空");
            }

            // The role type falls back to the enterprise role when the code is not in the
            // RolesList cache, which leaves the count column without links.
            String roleName = RolesList.getName(roleCode);
            RolesList rolesList = RolesList.create();
            UserRolesInfoEntity.RoleTypeEnum roleType = rolesList.get(roleCode)
                    .map(UserRolesInfoEntity::getRoleType_)
                    .orElse(UserRolesInfoEntity.RoleTypeEnum.企业角色);

            // 头部一览
            section.addLine("角色代码 %s", escapeHtml(roleCode));
            section.addLine("角色名称 %s", roleName);
            section.addLine("角色类型 %s", roleType.name());

            ServiceSign svr2 = AdminServices.TAppUserRoles.getRoleProcList.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            // The failure callback ignores its argument and shows svr2.message() instead.
            if (svr2.isFail(msg -> page.setMessage(svr2.message()))) {
                return page;
            }
            DataSet dataSet = svr2.dataOut();

            // The total adds menu_num_ over all rows, so rows with 3, 0 and 5 give 8.
            int menuTotal = dataSet.records().stream().mapToInt(dataRow -> dataRow.getInt("menu_num_")).sum();
            section.addLine("菜单合计 %s", menuTotal);

            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            // postSubmit submits form2 with 'append' when page script calls it.
            page.addScriptFunction(html -> {
                html.println("function postSubmit(){");
                html.println("submitForm('%s','append')", form2.getId());
                html.println("}");
            });

            final DataGrid grid = page.createGrid(form2, dataSet);
            // 行号列
            ItField it = new ItField(grid);

            StringField col_group = new StringField(grid, "分组", "Group_", 6);
            StringField col_proc = new StringField(grid, "代码", "ProcCode_", 10);
            AbstractField col_name = new StringField(grid, "名称", "Name_", 8).setShortName("");
            // A count of zero prints nothing. For user roles the link passes roleCode as both
            // userCode and roleCode to menusProcDetails.
            AbstractField col_menu = new StringField(grid, "数量", "menu_num_", 4).createText((record, html) -> {
                int num = record.getInt("menu_num_");
                if (num > 0) {
                    html.println(String.valueOf(num));
                }
            }).createUrl((ds, url) -> {
                if(roleType == UserRolesInfoEntity.RoleTypeEnum.用户角色) {
                    url.setSite("FrmUserRoles.menusProcDetails")
                            .putParam("userCode", roleCode)
                            .putParam("roleCode", roleCode)
                            .putParam("procCode", ds.getString("ProcCode_"))
                            .setTarget("_blank");
                }
            });
            BooleanField col_exe = new BooleanField(grid, "执行", "Execute_", 2).setTrueText("✔").setFalseText("");
            BooleanField col_append = new BooleanField(grid, "增加", "Append_", 2).setTrueText("✔").setFalseText("");
            BooleanField col_modify = new BooleanField(grid, "修改", "Modify_", 2).setTrueText("✔").setFalseText("");

            BooleanField col_delete = new BooleanField(grid, "删除", "Delete_", 2).setTrueText("✔").setFalseText("");

            BooleanField col_fnl = new BooleanField(grid, "审核", "Final_", 2).setTrueText("✔").setFalseText("");
            BooleanField col_cancel = new BooleanField(grid, "撤销", "Cancel_", 2).setTrueText("✔").setFalseText("");

            BooleanField col_recycle = new BooleanField(grid, "作废", "Recycle_", 2).setTrueText("✔").setFalseText("");

            BooleanField col_print = new BooleanField(grid, "打印", "Print_", 2).setTrueText("✔").setFalseText("");
            BooleanField col_output = new BooleanField(grid, "导出", "Output_", 2).setTrueText("✔").setFalseText("");

            // The operation link hands the role and permission codes to modifyRoleProc under the
            // RoleCode_ and ProcCode_ names it reads.
            AbstractField col_opera = new OperaField(grid).createUrl((ds, url) -> {
               url.setSite("FrmUserRoles.modifyRoleProc")
                       .putParam("RoleCode_", roleCode)
                       .putParam("ProcCode_", ds.getString("ProcCode_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, col_name, col_opera});
                grid.addLine().addItem(new AbstractField[] {col_menu}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_proc, col_group}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_exe, col_append}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_modify}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_delete, col_fnl}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_cancel, col_recycle}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col_print, col_output}).setTable(true);
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }

        return page;
    }

    /**
     * Edits the action flags of one permission code for one role. It uses the
     * "FrmUserRoles.setRoleProc" buffer name, so its codes and messages are kept under the same
     * name as setRoleProc's.
     */
    public IPage modifyRoleProc() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("修改权限代码");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改每个角色对应的菜单权限代码");

        UIFooter footer = page.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setRoleProc")) {
            String roleCode = page.getValue(buff, "RoleCode_");
            String procCode = page.getValue(buff, "ProcCode_");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The details link passes the role code as both userCode and roleCode and opens in a
            // new tab.
            section2.addUrl().setName("角色菜单权限详情").setSite("FrmUserRoles.menusProcDetails")
                    .putParam("userCode", roleCode)
                    .putParam("roleCode", roleCode)
                    .putParam("procCode", procCode)
                    .setTarget("_blank");

            ServiceSign svr = AdminServices.TAppUserRoles.getRoleProc.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode, "ProcCode_", procCode));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = page.createForm();
            form.setAction("FrmUserRoles.modifyRoleProc");
            // The form edits the service's current row directly; Name_ is then set from the
            // ProcList cache for display.
            form.setRecord(dataOut.current());

            new StringField(form, "角色代码", "RoleCode_").setHidden(true);
            new StringField(form, "权限代码", "ProcCode_").setReadonly(true);
            new StringField(form, "权限名称", "Name_").setValue(ProcList.getName(procCode)).setReadonly(true);

            new BooleanField(form, "执行", "Execute_");

            new BooleanField(form, "增加", "Append_");

            new BooleanField(form, "修改", "Modify_");
            new BooleanField(form, "删除", "Delete_");

            new BooleanField(form, "审核", "Final_");
            new BooleanField(form, "撤销", "Cancel_");

            new BooleanField(form, "作废", "Recycle_");
            new BooleanField(form, "打印", "Print_");

            new BooleanField(form, "导出", "Output_");
            form.readAll();
            // 管理员不允许保存
            if(RolesList.isNotAdminRole(roleCode)) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }

            // readAll returns the submitted button value, so a non-empty result means the form was
            // posted and the save should run.
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                ServiceSign svr2 = AdminServices.TAppUserRoles.modifyProc.callRemote(new CenterToken(this),
                        form.current());
                if (!svr2.isOk()) {
                    buff.setValue("msg", svr2.dataOut().message());
                } else {
                    buff.setValue("msg", "保存成功！");
                }

                // The result message is stored and the action redirects to itself without
                // parameters, so RoleCode_ and ProcCode_ are then read from the buffer.
                return new RedirectPage(this, "FrmUserRoles.modifyRoleProc");
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    /**
     * Shows a role's often menus sorted by their stored order, each with an inline sort edit. The
     * "resetIt" link renumbers them 10, 20, 30 in the displayed order and redirects back.
     */
    public IPage setOftenMenu() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/TFrmUserRoles.js");
        UIHeader header = page.getHeader();
        header.setPageTitle("常用菜单排序");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setName("重排当前次序").setSite("FrmUserRoles.setOftenMenu").putParam("opera", "resetIt");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setOftenMenu")) {
            String roleCode = page.getValue(buff, "roleCode");
            // 获取角色名称
            String roleName = RolesList.getName(roleCode);
            // 查询表单UIHeader
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, "角色代码", "RoleCode_").setValue(roleCode).setReadonly(true);
            new StringField(search, "角色名称", "RoleName_").setValue(roleName).setReadonly(true);
            search.readAll();

            DataSet allMenus = new DataSet();
            ServiceSign svr1 = AdminServices.SvrSystemMenu.searchRoleOftenMenu.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));

            if (svr1.isFail()) {
                page.setMessage(svr1.dataOut().message());
                return page;
            }

            // Each often-menu row is copied and then filled with the menu's own fields. sort_ is
            // taken from the source row's It_, because loading the menu entity can replace It_ on
            // the copy with the menu's own value.
            DataSet roleOftenMenus = svr1.dataOut();
            MenuList menuList = MenuList.create();
            while (roleOftenMenus.fetch()) {
                allMenus.append().copyRecord(roleOftenMenus.current());
                menuList.get(roleOftenMenus.getString("MenuCode_")).ifPresent(menu -> {
                    // ModuleName_ is written to allMenus' current row, which is the row just
                    // appended.
                    menuList.get(menu.getModule_()).ifPresent(module -> allMenus.setValue("ModuleName_", module.getName_()));
                    allMenus.current().loadFromEntity(menu);
                });
                allMenus.setValue("sort_", roleOftenMenus.getInt("It_"));
            }
            // The list is ordered by the role's stored sort_ first, then by module, group and the
            // menu's own sort value.
            allMenus.setSort("sort_", "ModuleName_", "Group_", "It_");
            section.addLine("%s 角色已设置常用菜单数量 %s", escapeHtml(roleCode), allMenus.size());

            final DataGrid grid = page.createGrid(page.getContent(), allMenus);
            grid.getPages().setPageSize(1500);

            // 行号列
            ItField it = new ItField(grid);

            // 文字列
            AbstractField sortField = new StringField(grid, "排序", "sort_", 2).createText((ds, html) -> {
                String itValue = ds.getString("sort_");
                // The code sent is "roleCode;menuCode", and modifyOftenIt splits it on the
                // semicolon into its two keys.
                html.print("<a onclick='modifyIt(this,\"%s;%s\",\"FrmUserRoles.modifyOftenIt\")' href='#'>%s</a>",
                        roleCode, ds.getString("Code_"), itValue);
            }).setAlign("center");
            StringField col1 = new StringField(grid, "模组", "ModuleName_", 4);
            StringField col0 = new StringField(grid, "分组", "Group_", 3);
            StringField col3 = new StringField(grid, "名称", "Name_", 5);
            StringField col2 = new StringField(grid, "代码", "Code_", 6);
            col3.setShortName("");

            // 完成数据表格
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] {it, sortField, col3});
                grid.addLine().addItem(new AbstractField[] {col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col0}).setTable(true);
            }

            String opera = getRequest().getParameter("opera");
            // Renumbering follows allMenus' row order at this point, starting at 10 and stepping
            // by 10. A failed call throws through getDataOutElseThrow, which leaves earlier menus
            // already renumbered.
            if ("resetIt".equals(opera)) {
                int _it = 10;
                while (allMenus.fetch()) {
                    String menuCode = allMenus.getString("Code_");
                    AdminServices.SvrSystemMenu.modifyRoleOftenMenu.callRemote(new CenterToken(this),
                            DataRow.of("It_", _it, "RoleCode_", roleCode, "MenuCode_", menuCode)).getDataOutElseThrow();
                    _it += 10;
                }
                buff.setValue("msg", "重排成功");
                return new RedirectPage(this).setUrl("FrmUserRoles.setOftenMenu");
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    /**
     * A JSON endpoint for the inline sort edit of the role list. It sends Code_ and It_ as
     * received and returns a success flag with either the service message or "保存成功".
     */
    public IPage modifyIt() {
        String roleCode = getRequest().getParameter("code");
        String it = getRequest().getParameter("it");
        ServiceSign svr = AdminServices.SvrUserRoleManage.modifyIt.callRemote(new CenterToken(this),
                DataRow.of("Code_", roleCode, "It_", it));

        if (svr.isFail())
            return new JsonPage(this).setResultMessage(false, svr.message());
        return new JsonPage(this).setResultMessage(true, "保存成功");
    }

    /**
     * A JSON endpoint for the inline sort edit of setOftenMenu. The code "R01;M001" yields
     * RoleCode_ R01 and MenuCode_ M001; any other shape sends only It_.
     */
    public IPage modifyOftenIt() {
        String code = getRequest().getParameter("code");
        String it = getRequest().getParameter("it");

        DataRow dataIn = DataRow.of("It_", it);
        String[] arr = code.split(";");
        if (!Utils.isEmpty(arr) && arr.length == 2)
            dataIn.setValue("RoleCode_", arr[0]).setValue("MenuCode_", arr[1]);

        ServiceSign svr = AdminServices.SvrSystemMenu.modifyRoleOftenMenu.callRemote(new CenterToken(this), dataIn);

        if (svr.isFail())
            return new JsonPage(this).setResultMessage(false, svr.message());
        return new JsonPage(this).setResultMessage(true, "保存成功");
    }

    /**
     * Edits one user's menus and per-menu action rights, for one module at a time. The grid marks
     * Available_ only where the role has the execute right on the menu's permission code. Each
     * action column is checked from the user's own setting, else the role's permission row, else
     * the system permission defaults. A save switches the user to a custom setup, stores the
     * per-menu rights, and then saves the menus under the user's code used as a role code.
     */
    @Deprecated
    public IPage setUserMenu() throws WorkingException, UserNotFindException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/TFrmUserRoles.js");
        UIHeader header = page.getHeader();

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置用户角色授权菜单、收藏菜单、菜单权限");
        section.addLine("1，当勾选了菜单为【常用】时则会自动勾选【可用】选项以及后面的相关权限。");
        section.addLine("2，当勾选了菜单为【可用】时则会自动勾选菜单相关权限。（只有当菜单【可用】时才可勾选后续权限）");
        section.addLine("3，当勾选或取消菜单的【执行】权限时会自动勾选或取消其他允许勾选的权限。");
        section.addLine("4，只有当前角色拥有或勾选【执行】权限时才能勾选其他权限。");
        section.addLine("5，【选购菜单】需进行订购才能使用。");

        UISheetHelp menusSheet = new UISheetHelp(toolbar);
        menusSheet.setCaption("菜单信息");
        menusSheet.setHideDocument(true);

        if (!isPhone()) {
            page.addScriptCode(html -> html.print("blockCheck();"));
        }

        // 新建缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.setUserMenu");
        try {
            String userCode = page.getValue(buff, "userCode");
            // The back link defaults to the account settings page. A supplied originUrl is used
            // only when it matches the pattern: word characters and dots, optionally followed by a
            // query without quotes or angle brackets. "FrmUserRoles" passes, while anything
            // containing a colon, such as "javascript:x()", falls back to the default.
            String originUrl = String.format("TFrmSCMAccount.allSet?userCode=%s", userCode);
            String originName = "帐号权限设置";
            if(Utils.isNotEmpty(getRequest().getParameter("originUrl"))
                    && getRequest().getParameter("originUrl").matches("[\\w.]+(\\?[^'\"<>]*)?")) {
                originUrl = getRequest().getParameter("originUrl");
            }
            if(Utils.isNotEmpty(getRequest().getParameter("originName"))) {
                originName = getRequest().getParameter("originName");
            }
            header.addLeftMenu(originUrl, originName);
            header.setPageTitle("用户角色菜单权限设置");

            // 通过获取系统菜单权限判断用户权限
            UserList userList = UserList.build();
            // An unknown user raises UserNotFindException, and the role used below is the one
            // recorded on the user.
            UserInfoEntity.Index_UserCode userInfo = userList.get(userCode)
                    .orElseThrow(() -> new UserNotFindException(userCode));

            RolesList rolesList = RolesList.create();
            String roleCode = userInfo.getRoleCode_();
            UserRolesInfoEntity rolesInfo = rolesList.get(roleCode).orElseThrow(
                    () -> new WorkingException("%s 角色代码不存在", roleCode)
            );

            ServiceSign svr2 = AdminServices.TAppUserRoles.getIndustryMenus.callRemote(new CenterToken(this),
                    DataRow.of("Industry_", getIndustry()));
            if (svr2.isFail(page::setMessage)) {
                return page;
            }
            // 获取行业&角色菜单，取交集为可勾选菜单
            DataSet dataIndustry = svr2.dataOut();

            MenuList menuList = MenuList.create();
            Set<String> menuCodes = dataIndustry.records().stream().map(dataRow -> dataRow.getString("Code_"))
                    .collect(Collectors.toSet());
            // The module options are built only from modules owning industry menus, with no "all"
            // entry.
            Map<String, String> modules = new LinkedHashMap<>(menuList.getModules(menuCodes));

            // 获取行业菜单
            dataIndustry.first();
            menusSheet.addLine("1，行业可用菜单 %s", dataIndustry.size());
            // 获取角色可用菜单
            ServiceSign svr1 = AdminServices.SvrUserRolesCorp.getRoleMenus.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataRoles = svr1.dataOut();
            menusSheet.addLine("2、角色可用菜单 %s", dataRoles.size());
            // 获取角色权限代码
            ServiceSign svr3 = AdminServices.TAppUserRoles.getRoleProcList.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (svr3.isFail(msg -> page.setMessage(svr3.message()))) {
                return page;
            }
            // 角色存在且可执行的权限代码
            Map<String, Boolean> userAccess = new HashMap<>();
            for (DataRow dataRow : svr3.dataOut()) {
                String procCode = dataRow.getString("ProcCode_");
                boolean execute = dataRow.getBoolean("Execute_");
                userAccess.put(procCode, execute);
            }
            // 行业 & 角色可用菜单取交集
            AtomicInteger atomic = new AtomicInteger();
            dataRoles.first();
            while (dataRoles.fetch()) {
                String menuCode = dataRoles.getString("Code_");
                if (dataIndustry.locate("Code_", menuCode)) {
                    // A role menu counts as available only if its permission code has execute
                    // rights. For example, menu M with code P and Execute_ false is shown
                    // unchecked. A menu missing from MenuList is looked up under the "users" code.
                    String procCode = menuList.get(menuCode).map(MenuInfoEntity::getProcCode_).orElse("users");
                    boolean available = userAccess.getOrDefault(procCode, false);
                    dataIndustry.setValue("Available_", available);
                    atomic.incrementAndGet();
                }
            }
            // 获取角色常用菜单
            ServiceSign oftenMenuSvr = AdminServices.SvrSystemMenu.searchRoleOftenMenu.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", roleCode));
            if (oftenMenuSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet oftenDataSet = oftenMenuSvr.dataOut();
            while (oftenDataSet.fetch()) {
                if (dataIndustry.locate("Code_", oftenDataSet.getString("MenuCode_"))) {
                    // 有效菜单数量增加
                    if (!dataIndustry.getBoolean("Available_")) {
                        atomic.incrementAndGet();
                    }
                    dataIndustry.setValue("Often_", true);// 经常使用源数据勾选
                } else {
                    oftenDataSet.delete();
                }
            }
            menusSheet.addLine("3、角色常用菜单 %s", oftenDataSet.size());

            UISheetHelp userSheet = new UISheetHelp(toolbar);
            userSheet.setCaption("用户信息");
            userSheet.setHideDocument(true);

            userSheet.addLine("1、用户代码 %s", userCode);
            userSheet.addLine("2、用户姓名 %s", UserList.getName(userCode));
            userSheet.addLine("3、角色代码 %s", roleCode);
            userSheet.addLine("4、角色名称 %s", RolesList.getName(roleCode));

            // 查询表单UIHeader
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, "用户姓名", "UserName_").setValue(UserList.getName(userCode)).setReadonly(true);
            new StringField(search, "角色类型", "RoleType_").setValue(rolesInfo.getRoleType_().name()).setReadonly(true);
            new StringField(search, "角色名称", "RoleName_").setValue(rolesInfo.getName_()).setReadonly(true);
            new OptionField(search, "菜单模组", "Module_").copyValues(modules);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Only rows of the chosen module stay in the grid and in the save below.
            String moduleCode = search.current().getString("Module_");
            // 过滤模组代码菜单列表
            dataIndustry.first();
            while (dataIndustry.fetch()) {
                if (dataIndustry.getString("Module_").equals(moduleCode)) continue;
                dataIndustry.delete();
            }

            UIForm form2 = new UIForm(page.getContent());
            form2.setAction("FrmUserRoles.setUserMenu");
            form2.setId("form2");
            form2.addHidden("Module_", moduleCode);

            dataIndustry.setSort("Module_", "Group_", "It_", "Name_");
            final DataGrid grid = page.createGrid(form2, dataIndustry);
            grid.getPages().setPageSize(1500);

            // 行号列
            ItField it = new ItField(grid);

            // 文字列
            new StringField(grid, "可用", "Available_", 3).createText((record, html) -> {
                boolean checked = record.getBoolean("Available_");
                html.print(
                        "<input id=\"item\" type=\"checkbox\" name=\"Available_\" value=\"%s\" %s />\n",
                        record.getString("Code_"), checked ? "checked" : "");
            }).setAlign("center");

            new StringField(grid, "常用", "Often_", 3).createText((record, html) -> {
                boolean checked = record.getBoolean("Often_");
                html.print(
                        "<input id=\"item\" type=\"checkbox\" name=\"Often_\" value=\"%s\" %s />\n",
                        record.getString("Code_"), checked ? "checked" : "");
            }).setAlign("center");
            StringField col0 = new StringField(grid, "菜单分组", "Group_", 6);

            // 文字列
            new StringField(grid, "菜单类型", "OrderType_", 6).createText((record, html) -> {
                MenuOrderType orderType = record.getEnum("OrderType_", MenuOrderType.class);
                if (MenuOrderType.标准菜单 != orderType) {
                    html.print("<font color='green'>%s</font>\n", orderType.name());
                } else {
                    html.print(orderType.name());
                }

            }).setAlign("center");
            AbstractField col_element = new BooleanField(grid, "数据", "Element_", 4).setTrueText("✔").setFalseText("");

            AbstractField col_hide = new BooleanField(grid, "隐藏", "Hide_", 4).setTrueText("✔").setFalseText("");

            AbstractField col3 = new StringField(grid, "菜单名称", "Name_", 12).setShortName("")
                    .createUrl((record, url) -> {
                        url.setSite(record.getString("Code_"));
                    });

            ServiceSign userMenusSvr = AdminServices.SvrUserMenuRefusal.search.callRemote(new CenterToken(this),
                    DataRow.of("user_code_", userCode));
            if (userMenusSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet userMenusData = userMenusSvr.dataOut();

            // 获取用户的角色权限确定可用
            ServiceSign userProcSvr = AdminServices.SvrUserMenuRefusal.searchUserRoleProc.callRemote(new CenterToken(this),
                    DataRow.of("RoleCode_", userCode));
            if (userProcSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet userProcData = userProcSvr.dataOut();

            // fieldsMap maps each field to its column caption. upperField capitalises the first
            // letter, so "execute_" becomes "Execute_" and can be looked up in the role permission
            // rows.
            for (String field : UserMenusRefusalEntity.fieldsMap.keySet()) {
                String fieldName = UserMenusRefusalEntity.fieldsMap.get(field);
                String upperField = field.substring(0, 1).toUpperCase() + field.substring(1);

                new StringField(grid, fieldName, "checkbox", 3).createText((record, html) -> {
                    String menuCode = record.getString("Code_");
                    // The user's own row for this menu is copied into the grid record. Later
                    // columns of the same row then find those values through hasValue.
                    if (userMenusData.locate("menu_code_", menuCode)) {
                        record.copyValues(userMenusData.current());
                    }

                    String procCode = record.getString("ProcCode_");
                    DataRow row = new DataRow();
                    if (userProcData.locate("ProcCode_", procCode)) {
                        row.copyValues(userProcData.current());
                    }
                    html.print("<input type='checkbox' name='%s' value='%s' ", field, menuCode);
                    // The user's own value decides the state first. Without one, the role's
                    // permission row or, failing that, the system default from ProcList is used; a
                    // false value there prints the box as disabled.
                    if (record.hasValue(field)) {
                        if (record.getBoolean(field)) {
                            html.println("checked='checked'");
                        }
                    } else {

                        if (row.hasValue(upperField)) {
                            html.println(row.getBoolean(upperField) ? "checked='checked'" : "disabled");
                        } else {
                            // 默认取用户角色关联的系统菜单权限
                            Optional<SysProcEntity> procOpt = ProcList.create().get(procCode);
                            procOpt.ifPresent(row::loadFromEntity);
                            html.println(row.getBoolean(upperField) ? "checked='checked'" : "disabled");
                        }
                    }
                    html.println("/>");
                }).setShortName("").setAlign("center");

            }

            StringField col2 = new StringField(grid, "菜单代码", "Code_", 12);
            AbstractField col_proc = new StringField(grid, "权限代码", "ProcCode_", 12)
                    .setShortName("").createText((record, html) -> {
                        String procCode = record.getString("ProcCode_");
                        UrlRecord url = new UrlRecord()
                                .setSite("FrmUserRoles.modifyRoleProc", procCode)
                                .putParam("RoleCode_", userCode).putParam("ProcCode_", procCode);

                        // The permission code is linked to modifyRoleProc only when the role has
                        // that code and the user's code equals the role code.
                        if (userAccess.containsKey(procCode) && userCode.equals(roleCode)) {
                            html.print("<a href='%s' target='_blank'>%s</a>",
                                    url.getUrl(), procCode);
                        } else {
                            html.print(procCode);
                        }
                    });

            page.addScriptCode(html -> html.print("initUserMenus();"));

            String submit = getRequest().getParameter("opera");
            // 保存
            if (Utils.isNotEmpty(submit)) {

                // Saving first switches the user to a custom setup, then saves the per-menu
                // rights, then the menus and the often menus. Each failure stops the chain and
                // leaves the earlier steps applied.
                ServiceSign svrDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this),
                        DataRow.of("UserCode_", userCode));
                if (svrDiy.isFail(page::setMessage)) {
                    return page;
                }

                String module = getRequest().getParameter("Module_");
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("Module_", module).setValue("user_code_", userCode).setValue("RoleCode_", userCode);
                // Every menu on screen is sent with all action fields false, and then the posted
                // values turn fields true. With menus A and B and posted execute_=[A], A gets
                // execute_ true and B false.
                dataIndustry.first();
                while (dataIndustry.fetch()) {
                    String code = dataIndustry.getString("Code_");
                    dataIn.append().setValue("menu_code_", code).setValue("MenuCode_", code).setValue("ProcCode_", dataIndustry.getString("ProcCode_"));
                    for (String field : UserMenusRefusalEntity.fieldsMap.keySet()) {
                        dataIn.setValue(field, false);
                    }
                }

                for (String field : UserMenusRefusalEntity.fieldsMap.keySet()) {
                    String[] values = getRequest().getParameterValues(field);
                    if (Utils.isEmpty(values)) {
                        continue;
                    }
                    for (String value : values) {
                        if (!Utils.isEmpty(value) && dataIn.locate("menu_code_", value)) {
                            dataIn.setValue(field, true);
                        }
                    }
                }

                ServiceSign userMenuSvr = AdminServices.SvrUserMenuRefusal.save.callRemote(new CenterToken(this), dataIn);
                if (userMenuSvr.isFail(page::setMessage)) {
                    return page;
                }

                DataSet roleMenuDataIn = new DataSet();
                roleMenuDataIn.head().setValue("RoleCode_", userCode);
                roleMenuDataIn.head().setValue("Module_", module);

                DataSet roleOftenMenuDataIn = new DataSet();
                roleOftenMenuDataIn.head().setValue("RoleCode_", userCode);
                roleOftenMenuDataIn.head().setValue("Module_", module);

                // 常用菜单
                String[] oftenMenus = getRequest().getParameterValues("Often_");
                // As in setMenu, often menus are saved as available too, and available codes are
                // added only when missing.
                if (oftenMenus != null) {
                    for (String code : oftenMenus) {
                        roleMenuDataIn.append().setValue("MenuCode_", code);
                        roleOftenMenuDataIn.append().setValue("MenuCode_", code);
                    }
                }
                // 经常使用的基本都包括可用菜单
                String[] availableMenus = getRequest().getParameterValues("Available_");
                if (availableMenus != null) {
                    for (String code : availableMenus) {
                        if (!roleMenuDataIn.locate("MenuCode_", code))
                            roleMenuDataIn.append().setValue("MenuCode_", code);
                    }
                }
                // 角色菜单保存
                ServiceSign roleMenuSvr = AdminServices.SvrUserRolesCorp.appendRoleMenu.callRemote(new CenterToken(this),
                        roleMenuDataIn);
                if (roleMenuSvr.isFail(page::setMessage)) {
                    return page;
                }
                // 常用菜单保存
                ServiceSign OftenMenuSvr = AdminServices.SvrSystemMenu.appendRoleOftenMenu.callRemote(new CenterToken(this),
                        roleOftenMenuDataIn);
                if (OftenMenuSvr.isFail(page::setMessage)) {
                    return page;
                }

                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmUserRoles.setUserMenu")//
                        .put("userCode", userCode);
            } else {
                // 完成数据表格
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{it, col3});
                    grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col_proc}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col0}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col_element, col_hide}).setTable(true);
                }

                UIFooter footer = page.getFooter();

                footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form2.getId()));
                // The reset button is offered only when the user has the "update" right on
                // "base.account.manage".
                boolean hasPermission = SecurityPolice.check(this, "base.account.manage", "update");
                if (hasPermission) {
                    String url = UrlRecord.builder("TFrmSCMAccount.setSysFunctionOpen").put("userCode", userCode).build().getUrl();
                    footer.addButton("重置", url);
                }

                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        } finally {
            buff.close();
        }
    }

    /**
     * The two arrays are paired by index for copyRecord: Execute_ maps to execute_, Append_ to
     * append_, and so on. Both must keep the same order and length.
     */
    private static final String[] sourceFields =
            {"Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_",
                    "Print_", "Output_"},
            targetFields =
                    {"execute_", "append_", "modify_", "delete_", "final_", "cancel_",
                            "recycle_", "print_", "output_"};

    /**
     * Shows, for one permission code, the role's reference rights in the first row and then the
     * user's menus that use that code. Menus that are not ordered or not opened for this
     * corporation are left out.
     */
    public IPage menusProcDetails() {
        UICustomPage page = new UICustomPage(this);
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUserRoles.menusProcDetails");
        try {
            String userCode = page.getValue(buff, "userCode");
            String roleCode = page.getValue(buff, "roleCode");
            String procCode = page.getValue(buff, "procCode");

            UIHeader header = page.getHeader();
            header.addLeftMenu(String.format("FrmUserRoles.setRoleProc?roleCode=%s", roleCode), "角色权限代码");
            header.setPageTitle("角色菜单权限详情");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("角色菜单权限详情");
            section1.addLine("1、用户代码 %s", escapeHtml(userCode));
            section1.addLine("2、用户姓名 %s", UserList.getName(userCode));
            section1.addLine("3、角色代码 %s", escapeHtml(roleCode));
            section1.addLine("4、角色名称 %s", RolesList.getName(roleCode));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("角色菜单权限设置")
                    .setSite("FrmUserRoles.setUserMenu").putParam("userCode", roleCode).setTarget("_blank");

            // 角色菜单权限默认值
            DataSet dataSet = new DataSet();
            ServiceSign procSvr = AdminServices.TAppUserAccesss.downloadByProc.callRemote(new CenterToken(this),
                    DataRow.of("ProcCode_", procCode, "RoleCode_", roleCode));

            if (procSvr.isFail(page::setMessage)) {
                return page;
            } else if (procSvr.dataOut().eof()) {
                page.setMessage("请先返回设置角色权限后再进行高级设置");
                return page;
            }
            // The reference row takes the role's rights through the paired field arrays,
            // converting Execute_ to execute_ and so on, so it matches the column names of the
            // rows below.
            dataSet.append().setValue("module_name_", procCode).setValue("menu_name_", "角色权限参考值").setValue("order_type_", MenuOrderType.标准菜单)
                    .copyRecord(procSvr.dataOut().current(), sourceFields, targetFields);

            ServiceSign svr = AdminServices.SvrUserMenuRefusal.searchWithSameProc.callRemote(new CenterToken(this),
                    DataRow.of("user_code_", userCode, "proc_code_", procCode));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // 排除未订购的选购菜单以及未开通的定制菜单
            MenuList menuList = MenuList.create();
            CorpMenuTool corpTool = new CorpMenuTool(this, getCorpNo());
            dataOut.first();
            while (dataOut.fetch()) {
                String menuCode = dataOut.getString("menu_code_");
                // A menu is dropped when it is an order menu the corporation has not ordered, or a
                // special menu it has not opened.
                if (menuList.isOrderMenu(menuCode) && corpTool.unOrder(menuCode)) {
                    dataOut.delete();
                } else if (menuList.isSpecialMenu(menuCode) && corpTool.unSpecial(menuCode)) {
                    dataOut.delete();
                }
            }
            dataSet.appendDataSet(dataOut);

            // The first row is the reference row. A menu row with no value for a field shows the
            // reference tick, so a row lacking print_ shows the role's Print_ state.
            DataRow firstRow = dataSet.records().get(0);
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            grid.setCssStyle("text-align:center;");
            // 行号
            new ItField(grid);
            // 编号
            new StringField(grid, "编号", "form_no_", 4);
            // 模组
            new StringField(grid, "模组", "module_name_", 8);
            // 菜单
            new StringField(grid, "菜单", "menu_name_", 8);
            // 菜单类型
            new StringField(grid, "类型", "order_type_", 4).createText((ds, html) -> {
                MenuOrderType orderType = ds.getEnum("order_type_", MenuOrderType.class);
                if (MenuOrderType.标准菜单 != orderType) {
                    html.print("<font color='green'>%s</font>\n", orderType.name());
                } else {
                    html.print(orderType.name());
                }

            }).setAlign("center");
            // 其余字段设置
            for (String field : UserMenusRefusalEntity.fieldsMap.keySet()) {
                String fieldName = UserMenusRefusalEntity.fieldsMap.get(field);
                new StringField(grid, fieldName, field, 3).createText((ds, html) -> {
                    if (ds.hasValue(field)) {
                        html.println(ds.getBoolean(field) ? "✔" : "");
                    } else {
                        html.println(firstRow.getBoolean(field) ? "✔" : "");
                    }
                }).setShortName("").setAlign("center");
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }

        return page;
    }

    /**
     * Delegates to the parent's callDefault with the given function id.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Returns null for null input. The ampersand is replaced first so that the entities added
     * afterwards are not escaped again. For example, "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
