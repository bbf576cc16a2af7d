/*
 * Shows which CRM customers are authorized to one user and lets an administrator change that
 * authorization in bulk. execute finds the target user code through a memory buffer, builds the
 * status tabs and hands off to buildForm. buildForm draws a search form, a checkbox list of
 * customers and a change button. getCusAuthDataSet merges the user's customer-sales authorization
 * records with the CRM customers to make the listed rows. The list posts the ticked customer codes
 * to cusAuth, which appends one authorization record per customer, stores a result message in the
 * buffer and redirects back; execute then shows that message once and clears it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.fpl.CommonResourceAuthUtils;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each request its own form instance, and opening the form requires the
 * base.account.manage permission.
 */
@LastModified(name = "张三", date = "2024-01-03")
@Webform(module = "it", name = "客户资源授权", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@Description("客户资源授权")
public class FrmCusResourceAuth extends CustomForm {

    /**
     * The buffer is keyed by the user-form type, the signed-in operator and this class name, so it
     * keeps this form's state per operator, apart from the target user being edited.
     */
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptCode(html -> html.println("blockCheck();"));
        page.addScriptFile("js/FrmCusResourceAuth.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmCusResourceAuth.class.getSimpleName())) {
            // 取出真正使用者
            var userCode = page.getValue(buff, "userCode");
            buff.setValue("user_code_", userCode);

            var header = page.getHeader();
            // The left menu links back to the account permission page of the same target user.
            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            // 提示信息
            var msg = buff.getString("msg");
            // The message is left by cusAuth before its redirect. It is blanked after display so
            // it does not show again on the next load. The two share it only when cusAuth opened
            // the buffer under this class name.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                // 清除消息
                buff.setValue("msg", "");
            }

            var tabs = new SsrFormStyleExtends().getTabs("status_");
            // LinkedHashMap keeps insertion order, so the empty key for all statuses comes first.
            // It is followed by one tab per CusSalesStatus, keyed by its ordinal as text; the
            // first constant, for example, is keyed "0". getCusAuthDataSet compares these keys
            // with each row's status.
            Map<String, String> tabMap = new LinkedHashMap<>();
            tabMap.put("", "全部");
            for (var item : Cussales.CusSalesStatus.values()) {
                tabMap.put(String.valueOf(item.ordinal()), item.name());
            }
            var status = page.getValue(buff, "status_");
            // The row carries the filter values into buildForm, where it is bound to the search
            // form and then read by getCusAuthDataSet.
            var row = new DataRow();
            row.setValue("status_", status);
            row.setValue("user_code_", userCode);
            buildForm(this, page, buff, tabs, tabMap, row);
        }
        return page;
    }

    /**
     * Static so that other forms can reuse this layout with their own tabs, status map and row. A
     * "url" value in the row becomes the search form's action and is posted to cusAuth as its
     * redirect target; without it, the handle's own class name is used. If the data query fails,
     * only a message is shown.
     */
    public static IPage buildForm(CustomForm handle, UICustomPage page, MemoryBuffer buff, ISupplierBlock tabs,
                                  Map<String, String> tabMap, DataRow row) {
        var url = row.hasValue("url") ? row.getString("url") : handle.getClass().getSimpleName();

        VuiForm search = new VuiForm(page.getContent());
        search.templateId(FrmCusResourceAuth.class.getSimpleName() + "_execute_search");
        search.dataRow(row);
        search.action(url);
        search.buffer(buff);
        var style = search.defaultStyle();
        search.addBlock(tabs).toMap(tabMap);
        search.addBlock(style.getString("用户代码", "user_code_").readonly(true));
        search.addBlock(style.getString("客户名称", "name_"));
        search.loadConfig(handle);
        search.strict(false);
        // The search form reads the request before the query is built from the same row.
        search.readAll(handle.getRequest(), "submit");
        var dataOut = new DataSet();
        try {
            dataOut.appendDataSet(getCusAuthDataSet(handle, row));
        } catch (DataQueryException e) {
            return page.setMessage(e.getMessage());
        }

        var gridForm = new UIForm(page.getContent());
        gridForm.setId("gridForm");
        // The list form posts to cusAuth. The hidden url field is added only when the row supplied
        // one, because cusAuth falls back to this class name when it is absent.
        gridForm.setAction("FrmCusResourceAuth.cusAuth");
        if (row.hasValue("url")) {
            gridForm.addHidden("url", url);
        }

        // Phones get a card layout of chunks and other devices a configurable grid. Both render
        // the same rows with one checkbox per customer.
        if (handle.isPhone()) {
            var chunk = new VuiChunk(gridForm);
            chunk.dataSet(dataOut);
            var blockStyle = chunk.defaultStyle();
            var chunkStyle = new SsrChunkStyleCommon();

            var headBlock = new VuiBlock310101(chunk);
            // Each checkbox is named checkBoxName and carries the customer code as its value.
            // cusAuth reads the ticked codes by that name, and the footer's check-all targets it.
            headBlock.slot0(chunkStyle.getCustomString("", "hidden_",
                    () -> String.format("<input type='checkbox' name='checkBoxName' value='%s' />",
                            dataOut.getString("cus_code_"))));
            headBlock.slot1(blockStyle.getIt());
            headBlock.slot2(blockStyle.getString2("", "Name_"));

            var block2 = new VuiBlock2101(chunk);
            block2.slot0(blockStyle.getString2("联系人：", "Contact_"));
            block2.slot1(blockStyle.getString2("联系电话：", "Mobile_"));

            var block3 = new VuiBlock2101(chunk);
            // Authorized status is drawn in green and disabled status in red; any other status
            // gets no styling. The lambda reads dataOut's current record while each row renders.
            block3.slot0(chunkStyle.getCustomRowString("状态", "status_", () -> {
                var cusStatus = dataOut.getEnum("status_", Cussales.CusSalesStatus.class);
                var cssStyle = "";
                if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                    cssStyle = "color: green;display: inline-block;";
                } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                    cssStyle = "color: red;display: inline-block;";
                }
                var span = new UISpan();
                span.setText(cusStatus.name());
                span.setCssStyle(cssStyle);
                return span.toString();
            }));
            // source_ holds an ordinal that is shown as the matching CusSalesSource name.
            // Customers without an authorization record have a null source.
            block3.slot1(blockStyle.getNumber("", "source_")
                    .toList(Cussales.CusSalesSource.values()));
        } else {
            var grid = new VuiGrid(gridForm);
            grid.templateId(FrmCusResourceAuth.class.getSimpleName() + "_execute_grid_pc");
            grid.dataSet(dataOut);
            var defaultStyle = grid.defaultStyle();
            var gridStyle = new SsrGridStyleCommon();
            grid.addBlock(gridStyle.getCustomString("选择", "hidden_",
                    () -> String.format("<input type='checkbox' name='checkBoxName' value='%s' />",
                            dataOut.getString("cus_code_")), 2));
            grid.addBlock(defaultStyle.getIt());
            grid.addBlock(defaultStyle.getString("客户名称", "Name_", 18));
            grid.addBlock(defaultStyle.getString("联系人", "Contact_", 5));
            grid.addBlock(defaultStyle.getString("联系电话", "Mobile_", 8));
            grid.addBlock(gridStyle.getCustomString("状态", "status_", () -> {
                var cusStatus = dataOut.getEnum("status_", Cussales.CusSalesStatus.class);
                var cssStyle = "";
                if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                    // The grid marks the same two statuses with white text on a green or red
                    // background.
                    cssStyle = "color: white;background-color: green;display: inline-block;";
                } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                    cssStyle = "color: white;background-color: red;display: inline-block;";
                }
                var span = new UISpan();
                span.setText(cusStatus.name());
                span.setCssStyle(cssStyle);
                return span.toString();
            }, 5));
            grid.addBlock(defaultStyle.getNumber("类型", "source_", 5)
                    .toList(Cussales.CusSalesSource.values()));
            grid.addBlock(defaultStyle.getString("企业所在地址", "Address_", 20));
            grid.loadConfig(handle);
        }

        var footer = page.getFooter();
        // Check-all toggles every checkBoxName box, and the change button calls batchAuth from the
        // script file loaded in execute.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("变更", "javascript:batchAuth('客户')");
        return page;
    }

    /**
     * Builds the listed rows from CRM customers searched with Disable_ false and, when given, the
     * name filter. Each row takes its status and source from the user's authorization record for
     * that customer, or status 0 and no source when there is none. Throws DataQueryException with
     * the service message if either call fails.
     */
    private static DataSet getCusAuthDataSet(IHandle handle, DataRow headIn) throws DataQueryException {
        var authDataIn = DataRow.of("SalesCode_", headIn.getString("user_code_"));
        // The status filter is sent to the authorization query only when the row holds one.
        if (headIn.hasValue("status_")) {
            authDataIn.setValue("status_", headIn.getInt("status_"));
        }
        // 获取该用户的客户授权信息
        var svr = PdmServices.SvrCusSales.getCusBySalesCode.callLocal(handle, authDataIn);
        if (svr.isFail()) {
            throw new DataQueryException(svr.message());
        }
        var cusAuth = svr.dataOut();

        var searchHeadIn = new DataRow();
        searchHeadIn.setValue("Disable_", false);
        if (headIn.hasValue("name_")) {
            searchHeadIn.setValue("Name_", headIn.getString("name_"));
        }
        var cusInfoSvr = CrmServices.TAppCusInfo.search.callLocal(handle, searchHeadIn);
        if (cusInfoSvr.isFail()) {
            throw new DataQueryException(cusInfoSvr.message());
        }
        // 获取CRM中的客户信息
        var cusInfo = cusInfoSvr.dataOut();

        var dataOut = new DataSet();
        while (cusInfo.fetch()) {
            // Customers whose Accredit_ is -1 are left out of the list.
            if (cusInfo.getInt("Accredit_") == -1)
                continue;
            var cusRow = new DataRow();
            cusRow.setValue("Name_", cusInfo.getString("Name_"));
            cusRow.setValue("cus_code_", cusInfo.getString("Code_"));
            cusRow.setValue("user_code_", headIn.getString("user_code_"));
            cusRow.setValue("Address_", cusInfo.getString("Address_"));
            cusRow.setValue("Contact_", cusInfo.getString("Contact_"));
            cusRow.setValue("Mobile_", cusInfo.getString("Mobile_"));
            // locate moves cusAuth's cursor to the record with that customer code, so the next two
            // reads come from that record.
            if (cusAuth.locate("cus_code_", cusInfo.getString("Code_"))) {
                cusRow.setValue("status_", cusAuth.getInt("Status_"));
                cusRow.setValue("source_", cusAuth.getInt("Source_"));
            } else {
                cusRow.setValue("status_", 0);
                cusRow.setValue("source_", null);
            }
            // The status is checked again on the merged row because customers without a record get
            // status 0 here. With filter "0" they appear; with filter "2" only customers whose
            // record has Status_ 2 do. The comparison is on text, so the stored int 2 read back as
            // "2" matches.
            if (headIn.hasValue("status_")) {
                if (headIn.getString("status_").equals(cusRow.getString("status_"))) {
                    dataOut.append().copyRecord(cusRow);
                }
            } else {
                dataOut.append().copyRecord(cusRow);
            }
        }
        // Sorting by status groups customers that share a status.
        dataOut.setSort("status_");
        return dataOut;
    }

    /*
     * 要授权的客户会从页面上获取
     */
    public IPage cusAuth() {
        // Handles the list submission. Without a url parameter it falls back to this class name,
        // which is also execute's buffer key, so the user code and the message are shared with
        // execute in that case.
        var url = Utils.isEmpty(getRequest().getParameter("url")) ? FrmCusResourceAuth.class.getSimpleName()
                : getRequest().getParameter("url");
        /*
         * 用户代码从缓存中获取。
         */
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            var userCode = buff.getString("userCode");
            // opera is the new status for all ticked customers; a missing or non-numeric value
            // becomes -1.
            var status = Utils.strToIntDef(getRequest().getParameter("opera"), -1);
            var cusCodes = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, no service is called; the message is stored and the user is
            // sent back.
            if (Utils.isEmpty(cusCodes)) {
                buff.setValue("msg", "请选择客户在进行资源授权");
                return new RedirectPage(this, url).put("userCode", userCode);
            }

            var cusSales = PdmServices.SvrCusSales.getCusSalesMaxLevel.callLocal(this,
                    DataRow.of("SalesCode_", userCode));
            if (cusSales.isFail()) {
                buff.setValue("msg", cusSales.message());
                return new RedirectPage(this, url).put("userCode", userCode);
            }
            // Maps each customer code to the user's highest current level for it. Collectors.toMap
            // throws IllegalStateException if the service returns the same CusCode_ twice.
            var map = cusSales.dataOut().records().stream().collect(Collectors.toMap(cusSalesRow -> cusSalesRow.getString("CusCode_"), cusSalesRow -> cusSalesRow.getInt("level_")));
            DataSet ds = new DataSet();
            DataRow head = ds.head();
            head.setValue("status_", status);
            // Adds one record per ticked customer, one level above its current maximum: a customer
            // at level 2 gets 3, and one without a record gets 1. The status goes once in the head
            // for all records, and every source is the CusSalesSource.使用人员 ordinal.
            for (var cusCode : cusCodes) {
                ds.append()
                        .setValue("CusCode_", cusCode)
                        .setValue("SalesCode_", userCode)
                        .setValue("Level_", map.getOrDefault(cusCode, 0) + 1)
                        .setValue("Source_", Cussales.CusSalesSource.使用人员.ordinal());
            }
            var batchSave = PdmServices.SvrCusSales.append.callLocal(this, ds);
            if (batchSave.isFail()) {
                buff.setValue("msg", batchSave.message());
                return new RedirectPage(this, url).put("userCode", userCode);
            } else {
                buff.setValue("msg", "客户资源变更成功");
            }
            // After a successful save, the user's customer-assignment flag is switched on if it is
            // off. The user's cached ResourceAuthUtils buffer is deleted first, then the flag is
            // saved through the central admin service with a center token.
            var userOpenAuth = CommonResourceAuthUtils.getUserOpenAuth(this, userCode);
            if (!userOpenAuth.getCusAssignAuth_()) {
                MemoryBuffer.delete(BufferType.getUserForm, userCode, "ResourceAuthUtils");
                AdminServices.SvrUserInfoOpenAuthBase.save.callRemote(new CenterToken(this), DataRow.of("user_code_", userCode, "cus_assign_auth_", true));
            }

            return new RedirectPage(this, url).put("userCode", userCode);
        }

    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are dispatched by CustomForm's default handler.
        return super.callDefault(funcId);
    }
}
