/*
 * A web form for managing test programs and the test plans under them. Every method talks to
 * remote services through AdminServices with a CenterToken made from this form. execute lists
 * programs. modify shows one program's header, filters its plan rows by a usage tab and saves
 * header edits. appendPlan and modifyPlan add, edit, renumber or delete a single plan, and total
 * lists execution records. append, modifyIt and copyProgram only call a service, store a message
 * and redirect. Messages cross redirects through per-user MemoryBuffer entries named after the
 * class. A writer and its reader must use the same name, such as the plain class name for the list
 * and the ".modify" suffix for the detail page.
 */
package site.obvoro.admin.testplan.forms;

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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.map.LinkedMap;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.utils.IssueApplyProcVerify;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.TestPlanExecEntity;
import site.obvoro.common.admin.entity.TestProgramEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * @Description: 测试方案管理
 */
@Component
@Webform(module = "Task", name = "测试方案管理", group = MenuGroupEnum.日常操作)
@Description("测试方案管理")
@Permission("issue.ticket.manage")
@Scope("prototype")
public class FrmTestProgram extends CustomForm {

    /**
     * Builds the program list. Search criteria go through a buffer-bound search form to the remote
     * search. The rows come back as a grid, and any message left by append() is shown once.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar(this);
        //数据说明
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("合格率统计数据为近三天测试数据");

        page.addScriptFile("js/FrmTestProgram.js");

        // Add is offered only when IssueApplyProcVerify.hasApplyTotal passes, and its button runs
        // the browser function appendProgram() instead of a server URL.
        if (IssueApplyProcVerify.hasApplyTotal(this)) {
            page.getFooter().addButton("增加", "javascript:appendProgram();");
        }

        //历史记录
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgram.class.getSimpleName());
        // The finally block closes the buffer on every exit, including the early return after a
        // failed search.
        try {
            // 查询
            UIFormHorizontal search = page.createSearch(buffer);
            new StringField(search, "测试编号", "test_no_");
            new StringField(search, "测试方案", "title_");
            new StringField(search, "项目", "group_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 获取数据
            search.readAll();
            // search.current() is the row that readAll just filled with the entered test_no_,
            // title_ and group_ criteria.
            ServiceSign svr = AdminServices.SvrTestProgramBase.search.callRemote(new CenterToken(this), search.current());
            // On failure the service message goes to the page and the page is returned with the
            // search form only and no grid.
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            // 显示数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            it.setWidth(4);

            AbstractField col1 = new StringField(grid, "测试编号", "test_no_", 4);
            AbstractField col2 = new StringField(grid, "测试方案", "title_", 15);
            AbstractField col13 = new RadioField(grid, "使用状态", "used_", 4).add(UsedEnum.values()).setAlign("center");
            AbstractField col3 = new StringField(grid, "项目", "group_", 4);
            StringField col4 = new StringField(grid, "优先级", "level_", 3);
            // The count links to total with only "no", so total gets no returnUrl and its Back
            // link falls back to this list page.
            AbstractField col5 = new StringField(grid, "测试次数", "total_", 4).createUrl((record, url) ->
                            url.setSite(FrmTestProgram.class.getSimpleName() + ".total")
                                    .putParam("no", record.getString("test_no_")))
                    .setAlign("center");
            AbstractField col6 = new StringField(grid, "合格率", "pass_rate_", 4);
            AbstractField col7 = new StringField(grid, "测试版本", "test_version_", 4);
            // new_status_ is rendered by matching the stored value against TestPlanExecStatusEnum.
            AbstractField col8 = new RadioField(grid, "测试结果", "new_status_", 4)
                    .add(TestPlanExecEntity.TestPlanExecStatusEnum.values());
            AbstractField col9 = new StringField(grid, "备注", "remark_", 15);
            AbstractField col10 = new DateTimeField(grid, "测试时间", "test_time_", 6);
            AbstractField col11 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");

            // The operation link opens modify with bodyUsed set to -1, so the detail page starts
            // on the "有效计划" tab, which keeps only unused and in-use plans.
            AbstractField col12 = new OperaField(grid, "操作", 3).createUrl((record, url) ->
                            url.setSite(FrmTestProgram.class.getSimpleName() + ".modify")
                                    .putParam("no", record.getString("test_no_"))
                                    .putParam("bodyUsed", "-1"));

            // Phones get a stacked layout built line by line. Number, test number and operation
            // come first with their captions blanked, then grouped table lines. Other devices keep
            // the columns in creation order.
            if (isPhone()) {
                col1.setShortName("");
                col12.setShortName("");
                grid.addLine().addItem(it, col1, col12);
                grid.addLine().addItem(col3, col4, col13).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5, col6, col8).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }

            // The message is cleared before it is displayed, so it appears once and a reload does
            // not repeat it.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buffer.setValue("msg", "");
                page.setMessage(msg);
            }
            return page;
        } finally {
            buffer.close();
        }
    }

    /**
     * Shows one program as an editable header form plus its plan rows. The plan rows can be
     * narrowed by the bodyUsed tab. A posted "modify" operation saves the header and redirects
     * back here.
     */
    public IPage modify() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar(this);
        //数据说明
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("合格率统计数据为近三天测试数据");

        page.addScriptFile("js/FrmTestProgram.js");
        page.getHeader().setPageTitle("内容");
        // The ".modify" buffer is shared with modifyPlan, modifyIt, copyProgram and appendPlan,
        // which leave their result messages in it for this page to show.
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgram.class.getSimpleName() + ".modify");
        try {
            String no = page.getValue(buffer, "no");
            // A missing or non-numeric bodyUsed becomes -1, the valid-plans tab.
            int bodyUsed = Utils.strToIntDef(page.getValue(buffer, "bodyUsed"), -1);

            // 获取主表信息
            ServiceSign svr1 = AdminServices.SvrTestProgramBase.download.callRemote(new CenterToken(this),
                    DataRow.of("test_no_", no));
            // Without the header row there is nothing to edit, so a failed download returns a page
            // carrying only the message.
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            DataRow current = svr1.dataOut().current();

            //建档、更新人员
            UISheetHelp sheetHelp1 = toolBar.getSheetHelp();
            sheetHelp1.addLine(String.format("建档人员：%s", current.getString("create_user_name_")));
            sheetHelp1.addLine(String.format("建档时间：%s", current.getString("create_time_")));
            sheetHelp1.addLine(String.format("更新人员：%s", current.getString("update_user_name_")));
            sheetHelp1.addLine(String.format("更新时间：%s", current.getString("update_time_")));

            //测试执行记录
            UISheetUrl sheetUrl = new UISheetUrl(toolBar);
            // selfUrl carries only "no". An example value is "FrmTestProgram.modify?no=T1", which
            // has no colon before its first '?'. It therefore passes total's isRelativeUrl check,
            // and total's Back link returns here.
            String selfUrl = new UrlRecord().setSite(FrmTestProgram.class.getSimpleName() + ".modify")
                    .putParam("no", no).getUrl();

            sheetUrl.addUrl().setSite(FrmTestProgram.class.getSimpleName() + ".total")
                    .putParam("no", no).putParam("returnUrl", selfUrl).setName("测试执行记录");

            //使用状态切换
            Map<Integer, String> mapUsed = new LinkedMap<>();
            mapUsed.put(-2, "全部");
            mapUsed.put(-1, "有效计划");
            mapUsed.put(UsedEnum.未使用.ordinal(), UsedEnum.未使用.name());
            mapUsed.put(UsedEnum.使用中.ordinal(), UsedEnum.使用中.name());
            mapUsed.put(UsedEnum.已停用.ordinal(), UsedEnum.已停用.name());
            // Putting the current key again replaces its label with a green-wrapped copy while
            // keeping its position. A bodyUsed outside these keys, such as 7, adds an extra entry
            // whose label wraps the text null.
            mapUsed.put(bodyUsed, String.format("<span style='color:%s'>%s</span>", "#429A60", mapUsed.get(bodyUsed)));
            //添加标签
            UISheetUrl sheetUsed = new UISheetUrl(toolBar);
            sheetUsed.setCaption("单身状态");
            // Each tab reloads modify with its key as bodyUsed and no other parameter.
            mapUsed.forEach((k, v) -> sheetUsed.addUrl().setSite(FrmTestProgram.class.getSimpleName() + ".modify")
                    .setName(v).putParam("bodyUsed", k + ""));

            //主
            UIFormVertical form = page.createForm();
            new StringField(form, "测试编号", "test_no_").setReadonly(true);
            new StringField(form, "测试方案", "title_");
            new StringField(form, "项目", "group_");
            new OptionField(form, "优先级", "level_").copyValues(TestProgramEntity.getTestLevelMap());
            new OptionField(form, "使用状态", "used_").copyValues(UsedEnum.values());
            // The record is bound before readAll, so the fields start from the downloaded header.
            form.setRecord(current);
            // readAll returns the posted operation name, such as "modify" sent by the Save
            // button's submitForm call added further down.
            String opera = form.readAll();
            // A save stores the service's message, or 保存成功 on success, in the buffer. It then
            // redirects with only "no", so a browser refresh does not post the form again.
            if ("modify".equals(opera)) {
                ServiceSign svr = AdminServices.SvrTestProgramBase.modify.callRemote(new CenterToken(this), form.current());
                if (!svr.isFail(msg -> buffer.setValue("msg", msg))) {
                    buffer.setValue("msg", "保存成功");
                }
                return new RedirectPage(this).setUrl(FrmTestProgram.class.getSimpleName() + ".modify")
                        .put("no", no);
            }

            //单身
            ServiceSign svr = AdminServices.SvrTestPlanInfoBase.search.callRemote(new CenterToken(this),
                    DataRow.of("test_no_", no));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // bodyUsed -2 skips the loop and keeps every row. -1 keeps rows that are 使用中 or 未使用
            // and deletes the rest. Any other value keeps only rows whose used_ ordinal equals it.
            // For example, 已停用.ordinal() leaves just the stopped plans.
            while (bodyUsed != -2 && dataOut.fetch()) {
                UsedEnum used = (UsedEnum) dataOut.getEnum("used_", UsedEnum.class);
                if ((bodyUsed == -1) && (used == UsedEnum.使用中 || used == UsedEnum.未使用))
                    continue;
                if (bodyUsed == used.ordinal())
                    continue;
                dataOut.delete();
            }
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "测试对象", "test_obj_", 10);
            AbstractField col2 = new StringField(grid, "测试序号", "test_it_", 4).setAlign("center");
            AbstractField col3 = new StringField(grid, "测试计划", "title_", 15);
            AbstractField col13 = new RadioField(grid, "使用状态", "used_", 4).add(UsedEnum.values()).setAlign("center");
            AbstractField col4 = new StringField(grid, "测试次数", "total_", 4);
            AbstractField col5 = new StringField(grid, "合格率", "pass_rate_", 4);
            AbstractField col7 = new StringField(grid, "测试版本", "test_version_", 4);
            AbstractField col8 = new RadioField(grid, "测试结果", "new_status_", 4)
                    .add(TestPlanExecEntity.TestPlanExecStatusEnum.values());
            AbstractField col9 = new StringField(grid, "备注", "remark_", 15);
            AbstractField col10 = new DateTimeField(grid, "测试时间", "test_time_", 6);
            AbstractField col11 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");
            // Each plan row's operation link opens modifyPlan keyed by the program number and the
            // plan's test_it_.
            AbstractField col12 = new OperaField(grid, "操作", 4)
                    .createUrl((record, url) -> url.setSite(FrmTestProgram.class.getSimpleName() + ".modifyPlan")
                            .putParam("no", record.getString("test_no_"))
                            .putParam("it", record.getString("test_it_")));

            // Only users passing hasApplyTotal get the renumber link on test_it_, the copy tab,
            // Save and Add. Without Save no "modify" post is produced, so the header cannot be
            // saved from this page.
            if (IssueApplyProcVerify.hasApplyTotal(this)) {
                // The sequence link runs the browser function modifyIt with program and sequence
                // numbers, and its result is handled by the server method modifyIt.
                col2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:modifyIt('%s','%s');",
                            record.getString("test_no_"), record.getString("test_it_")));
                });
                //复制测试方案
                sheetUrl.addUrl().setSite(String.format("javascript:copyProgram('%s','%s');",
                        current.getString("test_no_"), FrmTestProgramExec.jsText(current.getString("title_")))).setName("复制测试方案");

                //按钮
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

                String url = new UrlRecord().setSite(FrmTestProgram.class.getSimpleName() + ".appendPlan")
                        .putParam("no", no).getUrl();
                // Add opens appendPlan for this program, and appendPlan's plain Save comes back
                // here.
                page.getFooter().addButton("增加", url);
            }

            if (isPhone()) {
                col1.setShortName("");
                col12.setShortName("");
                grid.addLine().addItem(it, col1, col12);
                grid.addLine().addItem(col13, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col4, col5, col8).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }

            // The message is shown once and then cleared from the shared buffer.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buffer.setValue("msg", "");
                page.setMessage(msg);
            }
            return page;
        } finally {
            buffer.close();
        }
    }

    /**
     * @Description: 增加测试计划
     */
    public IPage appendPlan() {
        // Adds one plan to program "no". The sequence number is prefilled from the getIt service.
        // A posted "append" returns to modify with a success message, while "appendNext" reloads
        // this page ready for another plan.
        UICustomPage page = new UICustomPage(this);
        page.addScriptCode((html) -> html.println("widthStyle('title_');"));
        page.getHeader().setPageTitle("增加测试计划");
        // This page keeps its own ".append" buffer, which remembers the last test object and the
        // continue-mode message between saves.
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgram.class.getSimpleName() + ".append");
        try {
            //获取链接参数
            String no = page.getValue(buffer, "no");
            page.getHeader().addLeftMenu(new UrlRecord().setSite(FrmTestProgram.class.getSimpleName() + ".modify")
                    .putParam("no", no).getUrl(), "测试方案详情");

            // The getIt result supplies it_, which prefills the sequence field. Failure stops the
            // page before the form is built.
            ServiceSign svr1 = AdminServices.SvrTestPlanInfoBase.getIt.callRemote(new CenterToken(this),
                    DataRow.of("test_no_", no));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }

            UIFormVertical form = page.createForm();
            new StringField(form, "测试对象", "test_obj_").setRequired(true).setShowStar(true);
            new StringField(form, "测序序号", "test_it_").setRequired(true).setShowStar(true);
            form.current().setValue("test_it_", svr1.dataOut().getString("it_"));
            AbstractField title = new StringField(form, "测试计划", "title_").setRequired(true).setShowStar(true);
            // Buffered values from a previous save, such as test_obj_, are copied in after the
            // defaults and can override them. Focus then goes to the title so the next plan can be
            // typed at once.
            if (!buffer.isNull()) {
                form.current().copyValues(buffer.getRecord());
                title.setAutofocus(true);
            }

            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            page.getFooter().addButton("保存并继续",
                    String.format("javascript:submitForm('%s','appendNext')", form.getId()));
            String opera = form.readAll();
            // Both buttons post a non-empty operation, so either one triggers the append. Only the
            // redirect target differs.
            if (!Utils.isEmpty(opera)) {
                DataRow dataIn = form.current();
                // test_no_ always comes from the link parameter, never from the posted form.
                dataIn.setValue("test_no_", no);
                ServiceSign svr = AdminServices.SvrTestPlanInfoBase.append.callRemote(new CenterToken(this), dataIn);
                if (svr.isFail(page::setMessage)) {
                    return page;
                }

                //传递消息
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        FrmTestProgram.class.getSimpleName() + ".modify")) {
                    buff.setValue("msg", "新增成功");
                }

                buffer.setValue("test_obj_", form.current().getValue("test_obj_"));
                String url = FrmTestProgram.class.getSimpleName() + ".modify";
                // For example, "appendNext" redirects to FrmTestProgram.appendPlan and also shows
                // 新增成功 here. "append" goes to FrmTestProgram.modify, where the message written
                // above is shown.
                if ("appendNext".equals(opera)) {
                    url = FrmTestProgram.class.getSimpleName() + ".appendPlan";
                    buffer.setValue("msg", "新增成功");
                }
                return new RedirectPage(this).setUrl(url).put("no", no);
            }

            // The message is shown once and then cleared.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
            return page;
        } finally {
            buffer.close();
        }
    }

    /**
     * @Description: 修改测试计划
     */
    public IPage modifyPlan() {
        // Edits one plan, identified by no and it, and lists its execution records. A posted
        // "modify" saves and may renumber the plan. "delete" removes it and returns to the program
        // page.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmTestProgram.js");

        page.addScriptCode((html) -> html.println("widthStyle('title_');"));
        UIToolbar toolBar = page.getToolBar(this);
        // This shares modify's ".modify" buffer. The save message is read back by this page after
        // its redirect, while the delete message is left for modify to show.
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgram.class.getSimpleName() + ".modify");
        try {
            //获取链接参数
            String no = page.getValue(buffer, "no");
            String it = page.getValue(buffer, "it");
            page.getHeader().addLeftMenu(new UrlRecord().setSite(FrmTestProgram.class.getSimpleName() + ".modify")
                    .putParam("no", no).getUrl(), "测试方案");
            page.getHeader().setPageTitle("内容");

            //下载单头数据
            ServiceSign svr = AdminServices.SvrTestPlanInfoBase.download
                    .callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_it_", it));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataRow current = svr.dataOut().current();

            //建档、更新人员
            UISheetHelp sheetHelp = toolBar.getSheetHelp();
            sheetHelp.addLine(String.format("建档人员：%s", current.getString("create_user_name_")));
            sheetHelp.addLine(String.format("建档时间：%s", current.getString("create_time_")));
            sheetHelp.addLine(String.format("更新人员：%s", current.getString("update_user_name_")));
            sheetHelp.addLine(String.format("更新时间：%s", current.getString("update_time_")));

            //表单内容
            UIFormVertical form = page.createForm();
            form.setRecord(current);
            new StringField(form, "测试编号", "test_no_").setReadonly(true);
            // The original sequence number rides along hidden as test_it_, and new_test_it_ is an
            // editable copy. The modify service therefore receives both the old key and the
            // requested new one.
            new StringField(form, "测试序号", "test_it_").setHidden(true).setReadonly(true);
            new StringField(form, "测试序号", "new_test_it_").setRequired(true).setShowStar(true);
            form.current().setValue("new_test_it_", current.getValue("test_it_"));
            new StringField(form, "测试次数", "total_").setReadonly(true);
            new StringField(form, "测试对象", "test_obj_").setRequired(true).setShowStar(true);
            new OptionField(form, "使用状态", "used_").copyValues(UsedEnum.values()).setRequired(true).setShowStar(true);
            new StringField(form, "测试计划", "title_").setRequired(true).setShowStar(true);

            //执行内容
            svr = AdminServices.SvrTestPlanExecBase.search
                    .callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_it_", it));
            // A failed execution search only sets the message. The page is still built with
            // whatever dataOut holds.
            svr.isFail(page::setMessage);
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField itField = new ItField(grid);
            AbstractField col1 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");
            AbstractField col2 = new StringField(grid, "执行序", "it_", 3);
            AbstractField col3 = new DateTimeField(grid, "开始时间", "start_time_", 6);
            AbstractField col4 = new DateTimeField(grid, "完成时间", "end_time_", 6);
            // Duration is shown only when end_time_ is set. For example, a start of 10:00:00 and
            // an end of 11:01:05 differ by 3665 seconds, which renders as 1小时1分5秒.
            AbstractField col5 = new StringField(grid, "耗时", "cost_time_", 4).createText((record, html) -> {
                if (record.hasValue("end_time_")) {
                    int second = record.getDatetime("end_time_").subtract(Datetime.DateType.Second,
                            record.getDatetime("start_time_"));
                    html.print(formatTime(second));
                }
            });
            AbstractField col6 = new RadioField(grid, "测试状态", "status_", 4)
                    .add(TestPlanExecEntity.TestPlanExecStatusEnum.values());
            AbstractField col7 = new StringField(grid, "备注", "remark_", 20);

            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            //判断权限显示按钮
            if (IssueApplyProcVerify.hasApplyTotal(this)) {
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
                page.getFooter().addButton("删除", String.format(
                        "javascript:deleteItem('您是否确认要删除该测试计划？', ()=>{submitForm('%s','delete')})", form.getId()));
            }

            String opera = form.readAll();
            if ("modify".equals(opera)) {
                ServiceSign svr1 = AdminServices.SvrTestPlanInfoBase.modify.callRemote(new CenterToken(this), form.current());
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                buffer.setValue("msg", "保存成功");
                // The reload uses new_test_it_, so after a renumber the page loads the plan under
                // its new sequence number.
                return new RedirectPage(this)
                        .setUrl(FrmTestProgram.class.getSimpleName() + ".modifyPlan")
                        .put("no", no)
                        .put("it", form.current().getString("new_test_it_"));
            }
            if ("delete".equals(opera)) {
                // Deletion uses the original "it" from the link rather than any edited sequence
                // number.
                ServiceSign svr1 = AdminServices.SvrTestPlanInfoBase.delete.callRemote(new CenterToken(this),
                        DataRow.of("test_no_", no, "test_it_", it));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                // This message stays in the shared ".modify" buffer and is shown and cleared by
                // modify after the redirect.
                buffer.setValue("msg", "删除成功！");
                return new RedirectPage(this).setUrl(FrmTestProgram.class.getSimpleName() + ".modify")
                        .put("no", no);
            }

            // A message saved before this page's own redirect is shown once and then cleared.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buffer.setValue("msg", "");
                page.setMessage(msg);
            }
            return page;
        } finally {
            buffer.close();
        }
    }

    /**
     * @Description: 查询每次执行记录
     */
    public IPage total() {
        // Lists execution records for program "no", filtered by status. The header shows the
        // program read-only and a Back link to a relative returnUrl.
        UICustomPage page = new UICustomPage(this);
        String returnUrl = Optional.ofNullable(getRequest().getParameter("returnUrl"))
                .filter(item -> !Utils.isEmpty(item) && isRelativeUrl(item))
                .orElse(FrmTestProgram.class.getSimpleName());
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmTestProgram.class.getSimpleName() + ".total");
        try {
            String no = page.getValue(buffer, "no");
            page.getHeader().addLeftMenu(returnUrl, "返回");
            page.getHeader().setPageTitle("测试执行记录");

            //获取主表信息
            ServiceSign svr1 = AdminServices.SvrTestProgramBase.download.callRemote(new CenterToken(this),
                    DataRow.of("test_no_", no));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }

            UIFormHorizontal search = page.createSearch(buffer);
            // Only test_no_ and title_ are copied from the program header, for read-only display
            // in the search bar.
            search.current().copyValues(svr1.dataOut().current(), new String[]{"test_no_", "title_"});
            new StringField(search, "测试编号", "test_no_").setReadonly(true);
            new StringField(search, "测试方案", "title_").setReadonly(true);

            new CodeNameField(search, "测试人员", "create_user_").setDialog(DialogConfig.showUserDialog())
                    .setReadonly(true);
            // The empty key labelled 全部 is put first, so the status choice defaults to no status
            // filter.
            new OptionField(search, "测试状态", "status_").put("", "全部")
                    .copyValues(TestPlanExecEntity.TestPlanExecStatusEnum.values());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // After readAll, test_no_ is reset from the link parameter, so the search always stays
            // scoped to this program whatever was posted.
            search.current().setValue("test_no_", no);
            ServiceSign svr = AdminServices.SvrTestProgramExecBase.search.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField itField = new ItField(grid);
            AbstractField col1 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");
            AbstractField col2 = new StringField(grid, "执行序", "it_", 3);
            AbstractField col3 = new DateTimeField(grid, "开始时间", "start_time_", 6);
            AbstractField col4 = new DateTimeField(grid, "完成时间", "end_time_", 6);
            // The duration is computed the same way as in modifyPlan and uses the same formatTime
            // rules.
            AbstractField col5 = new StringField(grid, "耗时", "cost_time_", 4).createText((record, html) -> {
                if (record.hasValue("end_time_")) {
                    int second = record.getDatetime("end_time_").subtract(Datetime.DateType.Second,
                            record.getDatetime("start_time_"));
                    html.print(formatTime(second));
                }
            });
            AbstractField col6 = new RadioField(grid, "测试状态", "status_", 4)
                    .add(TestPlanExecEntity.TestPlanExecStatusEnum.values());
            AbstractField col7 = new StringField(grid, "备注", "remark_", 20);

            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            return page;
        } finally {
            buffer.close();
        }
    }

    //仅接受站内相对地址
    private static boolean isRelativeUrl(String url) {
        // Backslashes become slashes so "\\host" is judged like "//host", and protocol-relative
        // addresses are refused.
        String value = url.trim().replace('\\', '/');
        if (value.startsWith("//")) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == ':') {
                return false;
            }
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
        }
        return true;
    }

    //秒数转换为时分秒
    private static String formatTime(int seconds) {
        // Zero needs its own case because every part below would be skipped and the result would
        // be empty.
        if (seconds == 0) {
            return "0秒";
        }

        // For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 1小时2分5秒. Zero parts
        // are omitted, so 3600 shows only 1小时. A negative value, where the end is before the
        // start, makes every part non-positive and yields an empty string.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;

        StringBuilder result = new StringBuilder();
        if (hours > 0) {
            result.append(hours).append("小时");
        }
        if (minutes > 0) {
            result.append(minutes).append("分");
        }
        if (remainingSeconds > 0) {
            result.append(remainingSeconds).append("秒");
        }

        return result.toString();
    }

    /**
     * @Description: 增加测试方案
     */
    public IPage append() {
        // The service is called with the request's "title" before the buffer is opened. Its
        // outcome is then recorded in the plain class-name buffer that execute reads.
        ServiceSign svr = AdminServices.SvrTestProgramBase.append
                .callRemote(new CenterToken(this), DataRow.of("title_", getRequest().getParameter("title")));
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgram.class.getSimpleName())) {
            // isFail writes the failure text into the buffer, and on success it is replaced by
            // 保存成功. The list page shows either one once.
            if (!svr.isFail(msg -> buffer.setValue("msg", msg))) {
                buffer.setValue("msg", "保存成功");
            }
        }
        return new RedirectPage(this).setUrl(FrmTestProgram.class.getSimpleName());
    }

    /**
     * Renumbers plan "it" of program "no" to "newIt", all taken straight from request parameters
     * sent by the browser modifyIt link in modify. It leaves the outcome in the ".modify" buffer
     * and redirects back to that program.
     */
    public IPage modifyIt() {
        String no = getRequest().getParameter("no");
        String it = getRequest().getParameter("it");
        String newIt = getRequest().getParameter("newIt");
        ServiceSign svr = AdminServices.SvrTestPlanInfoBase.modifyIt
                .callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_it_", it, "new_test_it_", newIt));
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmTestProgram.class.getSimpleName() + ".modify")) {
            if (!svr.isFail(msg -> buffer.setValue("msg", msg))) {
                buffer.setValue("msg", "保存成功");
            }
        }
        return new RedirectPage(this).setUrl(FrmTestProgram.class.getSimpleName() + ".modify").put("no", no);
    }

    /**
     * @Description: 测试方案复制
     */
    public IPage copyProgram() {
        // Copies program "no" under the given title. On success it redirects to the new copy, and
        // on failure it goes back to the source.
        String no = getRequest().getParameter("no");
        String title = getRequest().getParameter("title");

        ServiceSign svr = AdminServices.SvrTestProgramBase.copy.callRemote(new CenterToken(this),
                DataRow.of("test_no_", no, "title_", title));

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmTestProgram.class.getSimpleName() + ".modify")) {
            if (!svr.isFail(msg -> buffer.setValue("msg", msg))) {
                // On success the number returned by the copy service replaces the source number,
                // so the redirect opens the new program with 复制成功.
                no = svr.dataOut().getString("test_no_");
                buffer.setValue("msg", "复制成功");
            }
        }
        return new RedirectPage(this).setUrl(FrmTestProgram.class.getSimpleName() + ".modify").put("no", no);
    }

    /**
     * Dispatch by function id is left entirely to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
