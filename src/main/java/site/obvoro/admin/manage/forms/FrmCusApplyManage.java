/*
 * Lets an admin review customers' requests to be linked to an enterprise. execute lists requests
 * filtered by status. details shows one request merged with its CRM customer record.
 * updateApplyStatus sends the approve or reject decision to the admin service. The list links to
 * details with corpNo and cusCode; details, when the request carries an opera value, redirects to
 * updateApplyStatus, which redirects on to TFrmOurInfo.modifyCorp. Statuses travel as
 * CusApplyStatus ordinals everywhere, and the filter adds -1 for all, while notices pass between
 * pages as a per-user MemoryBuffer value named msg.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.system.entity.CusApplyEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring's prototype scope gives a new form instance each time the container is asked for one, and
 * access is guarded by the service.book.manage permission.
 */
@Webform(module = "admin", name = "申请接入企业管理", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmCusApplyManage extends CustomForm {

    /**
     * Builds the list page: a search block whose values are kept in a per-user buffer, a remote
     * search, a grid with image thumbnails and per-row customer names, and a one-time notice taken
     * from the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        // The viewer opens the URL in each image's data-original attribute, so the full-size view
        // uses that resolved file address rather than the thumbnail src.
        jspPage.addScriptCode(html -> {
            html.println("$('.content').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: false,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("  zoomRatio : 0.1,");
            html.println("  minZoomRatio : 0.3,");
            html.println("  maxZoomRatio : 2,");
            html.println("});");
        });

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("客户申请接入企业管理");
        section.addLine("如果客户名称不规范,可在通过之后修改客户名称");

        // The buffer is keyed by user code and form name, so each user's search values and pending
        // msg are kept apart and closed when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusApplyManage")) {
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCusApplyManage").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();
            // A LinkedHashMap keeps insertion order, so the dropdown shows 全部 first, then the
            // statuses in enum order, e.g. "-1" → 全部, "0" → the first constant's name, "1" → the
            // second.
            LinkedHashMap<String, String> cusApplyMap = new LinkedHashMap<>();
            cusApplyMap.put("-1", "全部");
            for (var item : CusApplyEntity.CusApplyStatus.values()) {
                cusApplyMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("申请状态", "apply_status_").toMap(cusApplyMap),
                    "MaxRecord_"));
            // 默认值设置
            search.dataRow().setValue("apply_status_", CusApplyEntity.CusApplyStatus.已提交.ordinal());
            // These defaults are set before loadConfig and readAll, so the first visit lists
            // submitted requests capped at 500 rows unless the request or buffer supplies other
            // values.
            search.dataRow().setValue("MaxRecord_", 500);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // The filled search row, including apply_status_ and MaxRecord_, is the service input;
            // on failure the page shows only the service message and no grid.
            var svr = AdminServices.SvrCusApply.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col2 = new StringField(grid, "申请企业", "apply_corp_name_", 8);
            StringField col3 = new StringField(grid, "企业客户", "apply_cus_code_", 8);
            StringField col4 = new StringField(grid, "营业执照", "cus_id_file_", 4);
            // src and data-original both go through ObvoroOss.getCommonFile, for display and for
            // the viewer.
            col4.createText((record, html) -> {
                // The same resolved address is written to both attributes, so the thumbnail and
                // the enlarged view show one file.
                html.println("<img src='%s' data-original='%s'>", ObvoroOss.getCommonFile(record.getString(
                        "cus_id_file_")), ObvoroOss.getCommonFile(record.getString("cus_id_file_")));
            });
            StringField col5 = new StringField(grid, "接入申请单", "cus_contract_file_", 4);
            col5.createText((record, html) -> {
                html.println("<img src='%s' data-original='%s'>", ObvoroOss.getCommonFile(record.getString(
                        "cus_contract_file_")), ObvoroOss.getCommonFile(record.getString("cus_contract_file_")));
            });

            // Replaces the raw customer code with the customer name by asking CRM under a token
            // for the applying corp, one remote call per row; if that call fails the code itself
            // is printed.
            col3.createText((record, html) -> {
                String corpNo = record.getString("apply_corp_"), cusCode = record.getString("apply_cus_code_");
                var svr2 = CrmServices.TAppCusInfo.DownloadSingleByCorpNo.callRemote(new RemoteToken(this, corpNo),
                        DataRow.of("CorpNo_", corpNo, "Code_", cusCode));
                html.println(svr2.isFail() ? cusCode : svr2.dataOut().getString("Name_"));
            });

            StringField col7 = new StringField(grid, "帐套代码", "corp_no_", 3);

            OperaField opera = new OperaField(grid, "操作", 2);
            opera.setValue("内容");
            opera.setShortName("");
            // The details link carries both keys of a request, apply_corp_ and apply_cus_code_,
            // which details needs to load it again.
            opera.createUrl((record, url) -> {
                url.setSite("FrmCusApplyManage.details").setText("内容").putParam("corpNo", record.getString("apply_corp_")).putParam("cusCode", record.getString("apply_cus_code_"));
            });

            // On phones the six columns are regrouped into three two-cell table lines; other
            // clients keep the default one-row layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col7, opera).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            jspPage.add("grid", grid);

            // A notice left in this form's buffer is shown once and then blanked, so a refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads corpNo, cusCode and status from the request and passes them to modifyApplyStatus.
     * status is the ordinal string produced by details.
     */
    public IPage updateApplyStatus() {
        String corp = this.getRequest().getParameter("corpNo");
        String cusCode = this.getRequest().getParameter("cusCode");
        String status = this.getRequest().getParameter("status");
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmCusApplyManage");
                MemoryBuffer ourInfoBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOurInfo")) {
            var svr = AdminServices.SvrCusApply.modifyApplyStatus.callRemote(new CenterToken(this),
                    DataRow.of("apply_corp_", corp, "apply_cus_code_", cusCode, "apply_status_", status));
            // The result text goes into the TFrmOurInfo buffer rather than this form's, because
            // the redirect below lands on TFrmOurInfo.modifyCorp, which is given the applying
            // corp.
            if (svr.isFail())
                ourInfoBuff.setValue("msg", svr.dataOut().message());
            else
                ourInfoBuff.setValue("msg", "操作成功");
            return new RedirectPage(this, "TFrmOurInfo.modifyCorp").put("corpNo", corp);
        }
    }

    /**
     * Shows one request read-only. It adds approve and reject buttons while the status is still
     * 已提交, and turns an opera parameter into a redirect that applies the chosen status.
     */
    public IPage details() {
        var page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addScriptCode(html -> {
            html.println("initTabModel();");
            html.println("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        var header = page.getHeader();
        header.setPageTitle("客户申请详情");

        // 工具栏
        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("1、进行审核通过与拒绝申请操作");
        section.addLine("2、审核通过后，同手机账号需要重新发送验证码");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusApplyManage.details")) {
            // corpNo and cusCode come through getValue with the details buffer, which is where the
            // list link's parameters are read from.
            String corpNo = page.getValue(buff, "corpNo");
            String cusCode = page.getValue(buff, "cusCode");
            // 查询客户申请记录
            var svr = AdminServices.SvrCusApply.download.callRemote(new CenterToken(this), DataRow.of("apply_corp_", corpNo, "apply_cus_code_", cusCode));

            DataRow row = new DataRow();
            // A failed lookup stops here with the message. An empty result only leaves the row
            // blank, and the form is still built.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            if(!svr.dataOut().eof()){
                row.copyValues(svr.dataOut().current());
            }
            // 查询客户信息记录
            var svr1 = CrmServices.TAppCusInfo.DownloadSingleByCorpNo.callRemote(new RemoteToken(this, corpNo),
                    DataRow.of("CorpNo_", corpNo, "Code_", cusCode));
            if (svr1.isFail()) {
                page.setMessage(svr1.dataOut().message());
                return page;
            }
            if(!svr1.dataOut().eof()){
                row.copyValues(svr1.dataOut().current());
            }

            var form = page.createForm();
            // The form's own submit button is hidden; the status change is started only by the
            // footer buttons or the opera parameter.
            form.getButton("", "").setCssStyle("display:none");
            if (this.getClient().isPhone())
                form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setAction("FrmCusApplyManage.details");
            form.setRecord(row);

            form.addGroup("新增帐套信息");
            new StringField(form, "新增帐套", "corp_no_").setReadonly(true);
            new StringField(form, "客户简称", "ShortName_").setReadonly(true);
            new StringField(form, "客户全称", "Name_").setReadonly(true);
            new StringField(form, "主要联系人", "Contact_").setReadonly(true);
            new StringField(form, "手机号码", "Mobile_").setReadonly(true);
            new StringField(form, "省份", "Area1_").setReadonly(true);
            new StringField(form, "城市", "Area2_").setReadonly(true);
            new StringField(form, "县区", "Area3_").setReadonly(true);
            new StringField(form, "街道", "Area4_").setReadonly(true);
            new TextAreaField(form, "详细地址", "Area5_").setReadonly(true);

            form.addGroup("申请企业信息");
            new StringField(form, "申请企业", "apply_corp_name_").setReadonly(true);
            new StringField(form, "申请方帐套", "apply_corp_").setReadonly(true);
            new StringField(form, "申请方客户代码", "apply_cus_code_").setReadonly(true);
            new OptionField(form, "申请状态", "apply_status_").copyValues(CusApplyEntity.CusApplyStatus.values())
                    .setReadonly(true);

            // 图片展示
            UIGroupBox group = new UIGroupBox(page.getContent());
            group.setCssClass("scrollArea image_block");
            UIImageList iconFiles = new UIImageList(group, "营业执照");
            // Image paths are read from form.current(), the row set just above, so they show the
            // request's licence and application sheet.
            iconFiles.add(form.current().getString("cus_id_file_"), "", false);
            UIImageList productFiles = new UIImageList(group, "接入申请单");
            productFiles.add(form.current().getString("cus_contract_file_"), "", false);

            // readAll runs before the status check, so the check and the redirect below both use
            // the row as readAll leaves it.
            form.readAll();
            // Only a request still in 已提交 gets the buttons. Each button passes the form id and a
            // target status ordinal, e.g. 审核通过's ordinal for approval, to submitForm.
            if (form.current().getEnum("apply_status_", CusApplyEntity.CusApplyStatus.class) == CusApplyEntity.CusApplyStatus.已提交) {
                page.getFooter().addButton("审核通过",
                        String.format("javascript:submitForm('%s','%s')", form.getId(),
                                CusApplyEntity.CusApplyStatus.审核通过.ordinal()));
                page.getFooter().addButton("拒绝审核",
                        String.format("javascript:submitForm('%s','%s')", form.getId(),
                                CusApplyEntity.CusApplyStatus.拒绝申请.ordinal()));
            }

            // 提交审核
            if (Utils.isEmpty(this.getRequest().getParameter("opera")))
                return page;
            // opera must be an integer string; anything else makes Integer.valueOf throw
            // NumberFormatException. The value is sent on unchanged as status, together with the
            // request's two keys.
            int cusApplyStatus = Integer.valueOf(this.getRequest().getParameter("opera"));
            DataRow current = form.current();
            return new RedirectPage(this, "FrmCusApplyManage.updateApplyStatus")
                    .put("corpNo", current.getString("apply_corp_")).put("cusCode", current.getString("apply_cus_code_"))
                    .put("status", String.valueOf(cusApplyStatus));
        }
    }

    /**
     * Dispatches the requested function id, such as details or updateApplyStatus, to the matching
     * method through the base class default.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
