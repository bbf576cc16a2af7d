/*
 * Serves a signed-in user's personal daily work reports. execute lists the user's reports for a
 * date range through the remote search service. append creates a report, and modify loads one by
 * its code and saves it again. The import hooks send spreadsheet rows through the same append
 * service. Pages pass one-shot notices across redirects through per-user MemoryBuffer entries,
 * each keyed by the user code and a form key. Status_ 0 is a draft and 1 is published, and the
 * value comes from the footer button that submitted the form.
 */
package site.obvoro.admin.work.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.entity.WorkReportInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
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

/**
 * Prototype scope makes the Spring container create a new instance on each lookup, so no instance
 * of this form is shared between lookups.
 */
@Description("个人工作日报登记表")
@Webform(module = "Task", name = "个人工作日报登记表", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmWorkReportMine extends CustomForm implements IimportExcel {

    /**
     * Builds the list page in three steps: toolbar help and an import link, then a search form
     * tied to the user's buffer, then a grid filled from the remote search result.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);

        //帮助信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("用于个人登记每日工作日志");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // Passing form=FrmWorkReportMine lets importExcel point its back link at this list page.
        section2.addUrl().setName("导入工作日报登记").setSite("FrmWorkReportMine.importExcel").putParam("form",
                "FrmWorkReportMine");

        UIFooter footer = page.getFooter();
        footer.addButton("编写", "FrmWorkReportMine.append");

        // The buffer key combines the user code with the form name, so each user keeps separate
        // search values and messages; try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmWorkReportMine" })) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmWorkReportMine");

            Datetime now = new Datetime();
            // The defaults run from 30 days before today up to today. They are set before the
            // fields are declared and before readAll, so any value read afterwards comes after
            // them.
            search.current().setValue("ApplicantDate_From_", now.inc(Datetime.DateType.Day, -30).getDate());
            search.current().setValue("ApplicantDate_To_", now.getDate());

            new OptionField(search, "日报状态", "Status_").put("", "全部")
                    .copyValues(WorkReportInfoEntity.ReportStatusEnum.values());
            new StringField(search, "发布人", "UserName_").setValue(this.getSession().getUserName()).setReadonly(true);
            new DateField(search, "发布起始", "ApplicantDate_From_").setRequired(true);
            new DateField(search, "发布截止", "ApplicantDate_To_").setRequired(true);
            new ButtonField(search.getButtons(), "查询", "opera", "search");

            search.readAll();
            // UserName_ is written again after readAll. The search therefore always filters on the
            // session user, whatever the request or buffer held for that readonly field.
            search.current().setValue("UserName_", this.getSession().getUserName());

            ServiceSign svr = AdminServices.SvrWorkReportMine.search.callRemote(new CenterToken(this),
                    search.current());
            // When the search fails, the page returns with only the service message and no grid is
            // built.
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataOut);
            dataStyle.addFieldIt();

            dataStyle.addField("CompletedWork_").setName("今日完成工作").setWidth(16);
            dataStyle.addField("UnfinishedWork_").setName("未完成工作").setWidth(16);
            dataStyle.addField("CoordinateWork_").setName("需协调工作").setWidth(16);
            dataStyle.addField("DeptName_").setName("部门").setWidth(3).setAlignCenter();
            dataStyle.addField("UserName_").setName("发布人").setWidth(4).setAlignCenter();
            // Status_ holds the numeric enum value and is shown through the ReportStatusEnum text
            // mapping rather than as a raw number.
            dataStyle.addField("Status_").setWidth(4).setAlignCenter().setName("日报状态")
                    .onGetText(dataStyle.getEnum(WorkReportInfoEntity.ReportStatusEnum.class));
            dataStyle.addField("FilingDate_").setName("发布时间").setWidth(6).setAlignCenter();
            // Each row gets a link to modify that carries the row's Code_. modify needs that code
            // parameter to load the report.
            dataStyle.addField("opera").setName("操作").onGetText((data) -> {
                String url = UrlRecord.builder("FrmWorkReportMine.modify") //
                        .put("code", data.source().getString("Code_")) //
                        .build().getUrl();
                return UIUrl.html(url, "内容");
            });

            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // This is a one-shot notice: a message stored under this form's key is shown once and
            // then blanked, so a refresh does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Shows an empty report form, or, when the form was submitted, sends it to the append service
     * and redirects to modify. Throws UserNotFindException if the current user code is missing
     * from the UserList cache.
     */
    public IPage append() throws ServiceExecuteException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.setPageTitle("增加");
        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("编写今日完成的工作");
        section.addLine("点击保存按钮将日志存草稿 点击发布按钮发布日报");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmWorkReportMine.append" })) {
            UIFormVertical form = jspPage.createForm();
            form.setCSSClass("modify");

            UserInfoEntity userinfo = UserList.build().get(this.getUserCode())
                    .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
            Optional<DeptEntity> dept = EntityQuery.findOne(this, DeptEntity.class,
                    userinfo.getDeptCode_());

            // DeptName_ is prefilled from the user's department, or "" when no department row
            // matches. FilingDate_ defaults to the current time.
            form.current().setValue("DeptName_", dept.map(DeptEntity::getName_).orElse(""))
                    .setValue("FilingDate_", new Datetime());

            new TextAreaField(form, "今日完成工作", "CompletedWork_").setRows(10);
            new TextAreaField(form, "未完成工作", "UnfinishedWork_").setRows(10);
            new TextAreaField(form, "需协调工作", "CoordinateWork_").setRows(10);
            new StringField(form, "部门", "DeptName_");
            new DateTimeField(form, "发布时间", "FilingDate_").setRequired(true);

            UIFooter footer = jspPage.getFooter();

            // Both buttons submit the same form with a different second argument. That argument is
            // the value readAll returns below, "append" for publish or "draft" for save.
            footer.addButton("发布", String.format("javascript:submitForm('%s','append')", form.getId()));
            footer.addButton("保存", String.format("javascript:submitForm('%s','draft')", form.getId()));

            // An empty submit means a first display, so the blank form is rendered. Otherwise
            // "draft" maps to Status_ 0 and any other value, such as "append", maps to 1.
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                form.current().setValue("Status_", "draft".equals(submit) ? 0 : 1);
                ServiceSign svr = AdminServices.SvrWorkReportMine.append.callRemote(new CenterToken(this),
                        form.current());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.dataOut().message());
                }
                // The success message goes into the modify page's buffer key, not this page's key.
                // The redirect lands on modify, which reads and clears "msg" under that key. The
                // service's returned Status_ picks the text: 0 gives the saved message, any other
                // value the published one.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { this.getUserCode(), "FrmWorkReportMine.modify" })) {
                    buff1.setValue("msg", svr.dataOut().getInt("Status_") == 0 ? "保存成功" : "发布成功");
                    return new RedirectPage(this, "FrmWorkReportMine.modify")//
                            .put("code", svr.dataOut().getString("Code_"));
                }
            }
            // This path only runs when no submit happened, and it shows any message stored under
            // the append key.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads the report named by the code request parameter through the download service, shows it
     * for editing, and on submit saves it through the modify service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.setPageTitle("修改");
        UIToolbar toolBar = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("用于修改工作日志的内容");
        section.addLine("草稿状态下点击保存按钮将日报存草稿，点击发布按钮发布日报");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmWorkReportMine.modify" })) {
            UIFormVertical form = jspPage.createForm();
            form.setCSSClass("modify");

            String code = getRequest().getParameter("code");

            UIFooter footer = jspPage.getFooter();
            ServiceSign svr = AdminServices.SvrWorkReportMine.download.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            // Status_ of the stored report decides which buttons appear and what the save button
            // sends.
            int status = svr.dataOut().getInt("Status_");

            form.current().copyValues(svr.dataOut().current());

            // For a report that is not published, a publish button is added and FilingDate_ is
            // reset to now, so publishing a draft stamps the time of publishing.
            if (status != 1) {
                footer.addButton("发布", String.format("javascript:submitForm('%s','modify')", form.getId()));
                form.current().setValue("FilingDate_", new Datetime());
            }
            // An unpublished report saves with "draft", which maps to Status_ 0. A published one
            // saves with "modify", which maps to 1. For example, stored status 1 sends "modify"
            // and stays 1, so saving never turns a published report back into a draft.
            footer.addButton("保存", String.format("javascript:submitForm('%s','%s')", form.getId(),
                    status != 1 ? "draft" : "modify"));
            new TextAreaField(form, "今日完成工作", "CompletedWork_").setRows(10);
            new TextAreaField(form, "未完成工作", "UnfinishedWork_").setRows(10);
            new TextAreaField(form, "需协调工作", "CoordinateWork_").setRows(10);
            new StringField(form, "部门", "DeptName_");
            new DateTimeField(form, "发布时间", "FilingDate_").setRequired(true);
            // The red notice reads Status_ from the copied form row, which matches the downloaded
            // value unless readAll later changes it.
            if (form.current().getInt("Status_") == 0) {
                UISheetHelp section2 = new UISheetHelp(toolBar);
                section2.addLine("<p style='color:red'>当前日报为草稿状态</p>");
            }

            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                // The same mapping as in append applies: only "draft" gives 0, and publish or save
                // on a published report gives 1.
                form.current().setValue("Status_", "draft".equals(submit) ? 0 : 1);
                ServiceSign svr2 = AdminServices.SvrWorkReportMine.modify.callRemote(new CenterToken(this),
                        form.current());
                if (svr2.isFail()) {
                    return jspPage.setMessage(svr2.dataOut().message());
                }
                // The message goes into this page's own key before the redirect back to modify.
                // The redirect code is taken from the download result, which identifies the same
                // report that was just saved.
                buff.setValue("msg", svr2.dataOut().getInt("Status_") == 0 ? "修改成功" : "发布成功");
                return new RedirectPage(this, "FrmWorkReportMine.modify")//
                        .put("code", svr.dataOut().getString("Code_"));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Dispatch by function id is left entirely to the base class default.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Sets up the shared import page: menu code, the import function name, help lines, a back
     * link, and the mapping from spreadsheet headers to the field names the append service
     * receives.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);

        // 当前功能编号
        page.setMenuCode(this.getId());
        // 绑定导入方法
        page.setFuncCode("importExcel");
        // 自定义补充说明
        page.addLine("状态仅支持：0.草稿、1.发布");
        page.addLine("发布时间 默认为当前导入时间");
        // 相关的业务查询或维护界面路径
        String form = this.getRequest().getParameter("form");
        // The back link uses the caller's form parameter and falls back to this list page when the
        // parameter is empty.
        page.addUrl().setSite(Utils.isEmpty(form) ? "FrmWorkReportMine" : form).setName("个人工作日报管理");
        // 导入字段
        page.addColumn("CompletedWork_", "今日完成工作");
        page.addColumn("UnfinishedWork_", "未完成工作");
        page.addColumn("CoordinateWork_", "需协调工作");
        page.addColumn("UserName_", "发布人");
        page.addColumn("DeptName_", "部门");
        page.addColumn("Status_", "日报状态");
        return page.show();
    }

    /**
     * 导入前调用，当前无额外处理。
     *
     * @param handle 上下文句柄
     * @throws Exception 异常
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * 执行导入的个性化业务逻辑。
     *
     * @param handle  上下文句柄
     * @param current 单条当前数据
     * @return 处理结果
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        // Each imported row reaches the append service only when Status_ is 0 or 1. Any other
        // value, for example 2, is rejected without a remote call. On success the row's result
        // carries the UID_ the service returned.
        int status = current.getInt("Status_");
        if (status == 0 || status == 1) {
            ServiceSign svr = AdminServices.SvrWorkReportMine.append.callRemote(new CenterToken(handle), current);
            if (svr.isFail()) {
                return new ImportResult(false, 0, svr.dataOut().message());
            }
            return new ImportResult(true, svr.dataOut().getInt("UID_"), "导入成功！");
        }
        return new ImportResult(false, 0, "状态异常，状态仅支持：0.草稿、1.发布");
    }

    /**
     * 导入结束后调用，当前无额外处理。
     *
     * @param handle           上下文句柄
     * @param dataSet          数据详情集合
     * @param importFileEntity 导入文件记录
     * @param result           excel结果回执
     * @throws Exception 异常
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
                            ResultMessage result) throws Exception {
    }
}
