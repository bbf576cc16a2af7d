/*
 * Admin web form for questions that are waiting for a later reply. A list page is loaded from a
 * remote search service. A detail page shows one record with its candidate answers and lets the
 * operator tick one to send. Further pages add a question, add an answer and edit an answer.
 * Remote calls are made with a CenterToken, while question and answer edits go to local services.
 * Pages pass results to one another through per-user MemoryBuffer entries named "msg": the writer
 * stores text under the target page's buffer key and redirects, and the target shows it once and
 * then blanks it.
 */
package site.obvoro.admin.openai.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.openai.command.IAiCommand;
import site.obvoro.admin.openai.entity.AnswerEntity;
import site.obvoro.admin.openai.entity.QuestionEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the container build a new form object each time the bean is looked up, so
 * per-request state on the form is not shared.
 */
@Component
@Webform(module = "McMenus", name = "事后回复管理", group = MenuGroupEnum.日常操作)
@Description("事后回复管理")
@Permission("platform.document.manage")
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-01-25")
public class FrmLaterResponseManage extends CustomForm {

    /**
     * List page. Fetches every later-reply record from the remote search service, with no filter
     * parameters, and renders them in a grid where each row links to modify by its code_. It also
     * shows, once, any message that another method left under this page's buffer key.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // 定义内容
        UIToolbar toolBar = page.getToolBar();

        UISheetUrl section1 = new UISheetUrl(toolBar);
        section1.addUrl().setName("事后回复管理").setSite("FrmLaterResponseManage");

        // 本地缓存消息
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLaterResponseManage")) {
            // 查询数据
            ServiceSign svr = AdminServices.SvrLaterResponse.search.callRemote(new CenterToken(this));
            // On failure the service message goes to the page and no grid is built; the buffered
            // message is not read, so it is still there for the next visit.
            if (svr.isFail(page::setMessage))
                return page;
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 问题id
            AbstractField col1 = new StringField(grid, "问题ID", "question_id_", 3);
            AbstractField col2 = new StringField(grid, "用户问题", "user_question_", 20);
            // 提问账套名称
            AbstractField col3 = new StringField(grid, "提问账套", "corp_name_", 3);
            // 账套代码
            AbstractField col4 = new StringField(grid, "账套代码", "corp_no_", 3);
            // 提问人名称
            AbstractField col5 = new StringField(grid, "提问人", "asker_name_", 3);
            // 提问创建时间
            AbstractField col6 = new DateTimeField(grid, "提问时间", "create_time_", 3);
            // 上次回复答案id
            AbstractField col7 = new StringField(grid, "上次回复答案ID", "answer_id_", 3);
            // 上次回复时间
            AbstractField col8 = new StringField(grid, "上次回复时间", "response_time_", 3);
            // 操作
            AbstractField col9 = new OperaField(grid, "操作", 3).createUrl((ds, url) -> {
                // The row's code_ travels as the "code" parameter, which modify reads back through
                // page.getValue.
                url.setSite("FrmLaterResponseManage.modify").putParam("code", ds.getString("code_"));
            });

            // Only phone clients get these explicit lines. The ItField and question ID sit on the
            // first line, then the remaining columns are grouped one or two per line. Other
            // clients get no extra lines from this block.
            if (isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            // Reading and then blanking makes the message show exactly once. For example, modify
            // stores "事后回复代码不能为空" here before redirecting; this visit displays it, and a refresh
            // shows nothing.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buffer.setValue("msg", "");
                page.setMessage(msg);
            }
        }
        return page;
    }

    /**
     * Detail page for one later-reply record. Downloads the record by code, lays out the head row
     * as read-only fields, and lists the candidate answers in a checkbox grid inside a form that
     * posts to laterResponse. Any failure to identify or load the record sends the user back to
     * the list with a message.
     */
    public IPage modify() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // 定义表头
        UIHeader header = page.getHeader();
        // When a caller passes sourcePage, the header gets a 返回 link to it; without it there is no
        // back link.
        String sourcePage = getRequest().getParameter("sourcePage");
        if (Utils.isNotEmpty(sourcePage)) {
            header.addLeftMenu(sourcePage, "返回");
        }
        header.setPageTitle("内容");
        // 本地缓存消息
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLaterResponseManage.modify")) {
            // The second buffer uses the list page's key, so errors written here surface on
            // execute after the redirect. The first buffer, under this page's own key, supplies
            // the code and the messages shown on this page.
            try (MemoryBuffer buffer2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmLaterResponseManage")) {
                // 本地缓存取得事后回复代码
                String code = page.getValue(buffer, "code");
                // Without a code nothing can be downloaded, so the error is handed to the list
                // page instead of being shown here.
                if (Utils.isEmpty(code)) {
                    buffer2.setValue("msg", "事后回复代码不能为空");
                    return new RedirectPage(this, "FrmLaterResponseManage");
                }
                // 查询数据
                ServiceSign svr = AdminServices.SvrLaterResponse.download.callRemote(new CenterToken(this),
                        DataRow.of("code_", code));
                if (svr.isFail()) {
                    // The service's own message is embedded after the fixed prefix, so the list
                    // page shows why the lookup failed.
                    buffer2.setValue("msg", String.format("查询事后回复详情失败, %s", svr.message()));
                    return new RedirectPage(this, "FrmLaterResponseManage");
                }
                DataSet dataOut = svr.dataOut();
                // 单独取得头部数据
                DataRow headRow = dataOut.head();
                // The download can succeed yet return an empty head. An empty code_ in the head
                // row is treated as "not found" and reported with the code that was requested.
                if (Utils.isEmpty(headRow.getString("code_"))) {
                    buffer2.setValue("msg", String.format("未查询到代码为%s的事后回复记录", code));
                    return new RedirectPage(this, "FrmLaterResponseManage");
                }
                // 获取问题id
                String questionId = headRow.getString("question_id_");

                // 基本信息
                UIFormVertical form = page.createForm();
                form.addGroup("基本信息");
                // Binding the head row means every read-only field below shows the downloaded
                // values, not user input.
                form.setRecord(headRow);
                new TextAreaField(form, "用户问题", "user_question_").setRequired(true).setReadonly(true);
                new TextAreaField(form, "指向问题", "question_").setRequired(true).setReadonly(true);
                new StringField(form, "问题ID", "question_id_").setReadonly(true);
                new StringField(form, "提问人", "asker_name_").setReadonly(true);
                new StringField(form, "提问账套", "corp_name_").setReadonly(true);
                new StringField(form, "帐套代码", "corp_no_").setReadonly(true);
                new StringField(form, "提问时间", "create_time_").setReadonly(true);
                new StringField(form, "上次回复答案ID", "answer_id_").setReadonly(true);
                new StringField(form, "上次回复时间", "response_time_").setReadonly(true);

                // 选项获取指令代码及其中文描述
                Map<String, String> map = IAiCommand.getCommandMap();

                // 列出答案，勾选一条后提交回复
                UIForm uiform = new UIForm(page.getContent());
                uiform.setId("uiform");
                // The action's query string carries the code and the asker's corp_no_, so
                // laterResponse can read both as request parameters alongside the ticked boxes.
                uiform.setAction(String.format("FrmLaterResponseManage.laterResponse?code=%s&toCorpNo=%s", code,
                        headRow.getString("corp_no_")));
                DataGrid grid = page.createGrid(uiform, dataOut);

                // Every row renders a checkbox with the same name, checkBoxName, and the row's
                // UID_ as its value. A submission therefore yields all ticked answer IDs as one
                // multi-valued parameter.
                StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                    html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                            ds.getString("UID_"));
                });
                ItField it = new ItField(grid);
                StringField col0 = new StringField(grid, "答案ID", "UID_", 3);
                col0.setAlign("center");
                // 答案类型
                RadioField col2 = new RadioField(grid, "答案类型", "answer_type_", 4)
                        .add(AnswerEntity.AnswerTypeEnum.values());
                col2.setAlign("center");
                // 指令
                StringField col3 = new StringField(grid, "指令", "command_class_", 4);
                col3.createText((ds, html) -> {
                    // 指令
                    String commandClass = ds.getString("command_class_");
                    // Shows the command's description from the map; a class missing from the map
                    // falls back to its raw class name.
                    html.println(map.getOrDefault(commandClass, commandClass));
                });
                // 参数
                StringField col1 = new StringField(grid, "参数", "answer_", 20);
                // 权重
                StringField col5 = new StringField(grid, "权重", "weight_", 2);
                col5.setAlign("center");
                // 状态
                RadioField col6 = new RadioField(grid, "状态", "used_", 5).add(UsedEnum.values());
                col6.setAlign("center");
                OperaField operaField = new OperaField(grid, "操作", 4);
                operaField.setShortName("");
                operaField.setValue("内容");
                operaField.createUrl((ds, url) -> {
                    // Passes this page as sourcePage, the same parameter that modify reads to add
                    // a 返回 link, so the answer editor can lead back here.
                    url.setSite("FrmAnswerManager.modify").putParam("id", ds.getString("UID_"))
                            .putParam("sourcePage", "FrmLaterResponseManage.modify");
                });
                // submitForm gets only the form id, with no operation name, so the post goes to
                // the action set above, which is laterResponse.
                page.getFooter().addButton("回复", String.format("javascript:submitForm('%s')", uiform.getId()));
                // 增加答案
                String appendAnswerUrl = UrlRecord.builder("FrmLaterResponseManage.appendAnswer")
                        .put("questionId", questionId).build().getUrl();
                // Opens appendAnswer with this record's question_id_ as questionId, so the new
                // answer is tied to that question.
                page.getFooter().addButton("增加答案", appendAnswerUrl);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col0, operaField);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }

                // 保存提交数据
                String opera = form.readAll();
                // readAll returns the submitted operation name. Only "modify" triggers a save of
                // the head form's current record through the local question service.
                if ("modify".equals(opera)) {
                    // 提交成功或者失败
                    ServiceSign modfiySvr = AdminServices.SvrQuestion.modify.callLocal(this, form.current());
                    // Either the failure message or "保存成功" is stored in this page's own buffer, to
                    // be shown after the redirect back here.
                    if (!modfiySvr.isFail(msg -> buffer.setValue("msg", msg))) {
                        buffer.setValue("msg", "保存成功");
                    }
                    return new RedirectPage(this).setUrl("FrmLaterResponseManage.modify").put("id", "uid");
                }

                // Same show-once handling as the list page. It covers messages left by this
                // method, append, appendAnswer and laterResponse, all of which write under this
                // key.
                String msg = buffer.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    buffer.setValue("msg", "");
                    page.setMessage(msg);
                }
            }
        }
        return page;
    }

    // 增加事后问题
    public IPage append() throws Exception {
        // Creates a new question. The record is prefilled with the current corp and the 公开
        // question type before the fields are bound, and the save button submits with the
        // operation "append".
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("增加");
        // 本地缓存信息
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLaterResponseManage.modify")) {
            UIFormVertical form = page.createForm();
            form.current().setValue("corp_no_", getCorpNo());
            form.current().setValue("question_type_", QuestionEntity.QuestionTypeEnum.公开);
            new OptionField(form, "问题类型", "question_type_")
                    .copyValues(QuestionEntity.QuestionTypeEnum.values()).setRequired(true).setShowStar(true);
            new TextAreaField(form, "问题", "question_").setRequired(true).setShowStar(true);
            new StringField(form, "公司别", "corp_no_").setRequired(true).setShowStar(true);
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // 提交数据
            String opera = form.readAll();
            // On success the new question's UID_ from the service result is passed as "id" to
            // modify, and the success text waits in modify's buffer. On failure the form is
            // redisplayed with the service message.
            if ("append".equals(opera)) {
                ServiceSign svr = AdminServices.SvrQuestion.append.callLocal(this, form.current());
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                // 增加成功提示
                buffer.setValue("msg", "增加成功");
                return new RedirectPage(this).setUrl("FrmLaterResponseManage.modify").put("id",
                        svr.dataOut().getString("UID_"));
            }
        }
        return page;
    }

    // 增加答案
    public IPage appendAnswer() {
        // Builds an answer-creation form for the question received as questionId. The form's
        // action and id both point back to this method, so saving posts here again.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLaterResponseManage.modify", "内容");
        header.setPageTitle("增加");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("操作提示");
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("相关操作").setSite("#");

        // 本地缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLaterResponseManage.modify")) {
            // 获取前端传过来的问题id
            String questionId = page.getValue(buff, "questionId");
            // 过滤掉AiLaterCommand答案指令
            Map<String, String> commandMap = IAiCommand.getCommandMap();
            // AiLaterCommand is removed from the map that feeds the command choices, so a new
            // answer cannot select that command.
            commandMap.remove("AiLaterCommand");
            // 增加答案
            UIFormVertical form = page.createForm();
            form.setCssClass("modify");
            form.setAction("FrmLaterResponseManage.appendAnswer");
            form.setId("FrmLaterResponseManage.appendAnswer");
            form.current().setValue("question_id_", questionId);
            // New answers start with weight 0 and answer type 指令. The operator can change the
            // weight, which is required.
            form.current().setValue("weight_", 0);
            form.current().setValue("answer_type_", AnswerEntity.AnswerTypeEnum.指令);
            // The hidden question_id_ field keeps the question link across the post back, because
            // the form itself is not tied to a record.
            new StringField(form, "问题id", "question_id_").setHidden(true);
            new OptionField(form, "答案类型", "answer_type_").copyValues(AnswerEntity.AnswerTypeEnum.values());
            new OptionField(form, "指令", "command_class_").copyValues(commandMap);
            new StringField(form, "权重", "weight_").setRequired(true).setShowStar(true);
            // 页脚增加按钮
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            // 提交数据
            if ("append".equals(form.readAll())) {
                // On success this writes "增加成功!" for modify and redirects there; the redirect
                // carries no code parameter. On failure the form stays, showing the service
                // message.
                ServiceSign svr = AdminServices.SvrAnswer.append.callLocal(this, form.current());
                if (svr.isFail(page::setMessage))
                    return page;
                buff.setValue("msg", "增加成功!");
                return new RedirectPage(this, "FrmLaterResponseManage.modify");
            }
            return page;
        }
    }

    // 修改答案
    public IPage modifyAnswer() {
        // Edit page for one answer, identified by answerId through page.getValue with this page's
        // own buffer. The answer is loaded with the local answer service and bound to a form where
        // type and command are read-only, and it is saved when the operation is "modify".
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLaterResponseManage.modify", "内容");
        header.setPageTitle("修改");
        // 获取前端返回传来的答案id
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLaterResponseManage.modifyAnswer")) {
            String answerId = page.getValue(buffer, "answerId");
            // If the download fails, only the service message is shown and no form is built.
            ServiceSign svr = AdminServices.SvrAnswer.download.callLocal(this, DataRow.of("UID_", answerId));
            if (svr.isFail(page::setMessage))
                return page;
            DataRow current = svr.dataOut().current();
            // 基本信息
            UIFormVertical form = page.createForm();
            form.addGroup("基本信息");
            form.current().setValue("answer_type_", AnswerEntity.AnswerTypeEnum.通用);
            // 选项获取指令代码及其中文描述
            Map<String, String> commandMap = IAiCommand.getCommandMap();
            new StringField(form, "答案id", "UID_").setHidden(true);
            // Type and command are shown but marked read-only, so this page is meant to change
            // only the parameter, weight and usage state.
            new OptionField(form, "答案类型", "answer_type_").copyValues(AnswerEntity.AnswerTypeEnum.values())
                    .setReadonly(true).setRequired(true).setShowStar(true);
            new OptionField(form, "指令", "command_class_").copyValues(commandMap).setReadonly(true);
            new TextAreaField(form, "参数", "answer_").setRequired(true).setShowStar(true);
            new StringField(form, "权重", "weight_").setRequired(true).setShowStar(true);
            new OptionField(form, "使用状态", "used_").copyValues(UsedEnum.values()).setRequired(true).setShowStar(true);
            form.setRecord(current);
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            String opera = form.readAll();
            if ("modify".equals(opera)) {
                ServiceSign modfiySvr = AdminServices.SvrAnswer.modify.callLocal(this, form.current());
                if (modfiySvr.isFail(page::setMessage))
                    return page;
                // After a successful save the page redirects to itself. No message is buffered, so
                // none is shown.
                return new RedirectPage(this, "FrmLaterResponseManage.modifyAnswer");
            }
            return page;
        }
    }

    // 事后回复
    public IPage laterResponse() {
        // 本地缓存消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLaterResponseManage.modify")) {
            // Handles the post from modify's answer grid. It checks code and toCorpNo from the
            // action's query string, requires exactly one ticked answer, then sends the code, the
            // answer and the target corp to the remote laterAnswer service. Every outcome ends
            // with a message in modify's buffer and a redirect to modify; this method never
            // renders a page of its own.
            String code = getRequest().getParameter("code");
            String toCorpNo = getRequest().getParameter("toCorpNo");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", "事后回复代码不能为空");
                return new RedirectPage(this, "FrmLaterResponseManage.modify");
            }
            if (Utils.isEmpty(toCorpNo)) {
                buff.setValue("msg", "提问者账套不能为空");
                return new RedirectPage(this, "FrmLaterResponseManage.modify");
            }
            // 获取答案id
            String[] answerIds = getRequest().getParameterValues("checkBoxName");
            // No ticked box means the multi-valued parameter is absent or empty, and the operator
            // is asked to pick an answer.
            if (Utils.isEmpty(answerIds)) {
                buff.setValue("msg", "请选择答案回复");
                return new RedirectPage(this, "FrmLaterResponseManage.modify");
            }
            // Ticking two answers, for example A and B, gives a length of 2 and is rejected; each
            // reply carries a single answer_id_.
            if (answerIds.length != 1) {
                buff.setValue("msg", "一次只能回复一条答案");
                return new RedirectPage(this, "FrmLaterResponseManage.modify");
            }
            String answerId = answerIds[0];
            // 远程调用提交数据
            ServiceSign callLocal = AdminServices.SvrLaterResponse.laterAnswer.callRemote(new CenterToken(this),
                    DataRow.of("code_", code, "answer_id_", answerId, "to_corp_no_", toCorpNo));

            // The service message, or 回复成功 on success, replaces whatever msg was stored before.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
            } else {
                buff.setValue("msg", "回复成功");
            }
            return new RedirectPage(this, "FrmLaterResponseManage.modify");
        }
    }

    /**
     * Routes each function id unchanged to the inherited callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
